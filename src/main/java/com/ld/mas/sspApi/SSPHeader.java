package com.ld.mas.sspApi;

/**
 * Fields are held in long where the value is an unsigned 32-bit number, such as a response cmd of
 * 0x80000001.
 */
public class SSPHeader {

	 // 数据包总长度
	private int bodyLen;

	 // 序列号（序号采用自增长方式，由发送方维护）
	private long seq;

	 // 消息类型
	private long cmd;

	/**
	 * 获取数据包总长度
	 *
	 * @return
	 */
	public int getBodyLen() {
		return bodyLen;
	}

	/**
	 * 设置数据包总长度
	 *
	 * @param bodyLen
	 *            int
	 */
	public void setBodyLen(int bodyLen) {
		this.bodyLen = bodyLen;
	}

	/**
	 * 获取消息类型
	 *
	 * @return
	 */
	public long getCmd() {
		return cmd;
	}

	/**
	 * 设置消息类型
	 *
	 * @param cmd
	 *            long
	 */
	public void setCmd(long cmd) {
		this.cmd = cmd;
	}


	/**
	 * 获取序列号
	 *
	 * @return
	 */
	public long getSeq() {
		return seq;
	}

	/**
	 * 设置序列号
	 *
	 * @param seq
	 */
	public void setSeq(long seq) {
		this.seq = seq;
	}

	/**
	 * Prints the numbers in decimal, so cmd 0x80000001 appears as 2147483649.
	 */
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("HEADER:seqid=");
		buffer.append(this.seq);
		buffer.append(",cmd=");
		buffer.append(this.cmd);
		buffer.append(",bodyLen=");
		buffer.append(this.bodyLen);

		return buffer.toString();
	}
}
