/*
 * Holds one inbound short message: its source and destination addresses, its text and an internal
 * message id, on top of the fields inherited from ServerAnswer. Setters fill it, and toString
 * prints the parent's text followed by these fields.
 */
package com.ld.mas.sspApi;

/**
 * 上行短信类
 */
public class DeliverMsg extends ServerAnswer {
    /** 源地址 */
    private String srcAddr;
    /**
     * Message text, which stays null until setSmContent is called.
     */
    private String smContent;
    /** 目的地址(单个服务代码) */
    private String destAddr;
    /** 消息内部id */
    private long msgId;

    public DeliverMsg() {
        super();
    }

    public String getDestAddr() {
        return destAddr;
    }

    public void setDestAddr(String destAddr) {
        this.destAddr = destAddr;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public String getSmContent() {
        return this.smContent;
    }

    public void setSmContent(String smContent) {
        this.smContent = smContent;
    }

    public String getSrcAddr() {
        return srcAddr;
    }

    public void setSrcAddr(String srcAddr) {
        this.srcAddr = srcAddr;
    }

    /**
     * Unset string fields print as "null".
     */
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(super.toString());
        buffer.append(",DeliverMsg:srcAddr=");
        buffer.append(this.srcAddr);
        buffer.append(",smContent=");
        buffer.append(this.smContent);
        buffer.append(",destAddr=");
        buffer.append(this.destAddr);
        buffer.append(",msgId=");
        buffer.append(this.msgId);

        return buffer.toString();
    }
}
