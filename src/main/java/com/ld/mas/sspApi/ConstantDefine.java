/*
 * Shared protocol constants: fixed packet lengths for sizing packets, the protocol version byte,
 * and the command codes that identify each packet type in a header. The fields are static, so
 * every class reads the same values.
 */
package com.ld.mas.sspApi;

public class ConstantDefine {

	//************************************************************************************
	//协议包相关长度定义
	//************************************************************************************

	public static int HEADER_LEN = 12;		// 包头长度

	public static int SSP_CONNECT_REQ_LEN = 27;		// 连接请求包长度

	public static int SSP_CONNECT_REQ_RESP_LEN = 21;	// 连接请求响应包长度

	/**
	 * This length, like the deliver and report response lengths, equals HEADER_LEN (12), so these
	 * responses have the same size as a bare header.
	 */
	public static int SSP_SUBMIT_RESP_LEN = 12;		// 提交请求响应包长度
	
	public static int SSP_DELIVER_RESP_LEN = 12;		// 上行响应包长度

	public static int SSP_REPORT_LEN = 26;		// 状态报告包长度

	public static int SSP_REPORT_RESP_LEN = 12;		// 状态报告响应包长度

	//************************************************************************************
	//协议包内常量定义
	//************************************************************************************

	public static byte VERSION = 0x10;	// 协议版本号

	/**
	 * Each response code is its request code with bit 0x80000000 set, for example SSP_SUBMIT
	 * 0x00000003 and SSP_SUBMIT_RESP 0x80000003. The response literals need the L suffix; as an
	 * int, 0x80000003 would be negative and would sign-extend to a negative long.
	 */
	public static long SSP_CONNECT = 0x00000001;		// 连接请求包

	public static long SSP_CONNECT_RESP = 0x80000001L;	// 连接请求响应包

	public static long SSP_TERMINATE = 0x00000002;		// 连接关闭包

	public static long SSP_TERMINATE_RESP = 0x80000002L;	// 连接关闭响应包

	public static long SSP_SUBMIT = 0x00000003;			// 提交请求包

	public static long SSP_SUBMIT_RESP = 0x80000003L;	// 提交请求响应包

	public static long SSP_ACTIVE_TEST = 0x00000004;	// 激活链路包

	public static long SSP_ACTIVE_TEST_RESP = 0x80000004L;		// 激活链路响应包

	public static long SSP_REPORT = 0x00000005;			// 发送者提交信息状态报告包

	public static long SSP_REPORT_RESP = 0x80000005L;	// 发送者提交信息状态报告响应包

	public static long SSP_DELIVER = 0x00000006;		// 短消息上行包

	public static long SSP_DELIVER_RESP = 0x80000006L;		// 短消息上行响应包

	public static long SSP_REMAIN_NOTIFY = 0x00000007;			// 剩余短信条数预警包

	public static long SSP_REMAIN_NOTIFY_RESP = 0x80000007L;		// 剩余短信条数预警响应包

	public static long SSP_WAPOUSH_SUBMIT = 0x00000008;			// WAP PUSH信息提交请求包

	public static long SSP_WAPPUSH_SUBMIT_RESP = 0x80000008L;	// WAP PUSH信息提交请求响应包
}
