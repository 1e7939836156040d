/*
 * Client for a binary request/response protocol over one TCP socket. It logs in with an MD5
 * digest, sends text and push submissions, and turns incoming frames into response, report,
 * deliver and balance objects. Every frame starts with three big-endian 32-bit fields (length,
 * command and sequence), built by SSPHeaderMaker and parsed by readSocketHeader. A successful
 * initConnect stores the socket in con and starts a keepalive thread and a receive thread. The
 * receiver queues parsed messages in recvQueue for getServerMessage; on a read error it clears con
 * and starts a thread that repeats initConnect. Writes on the shared socket go through
 * socketMutex, so frames from callers and from the threads never mix.
 */
package com.ld.mas.sspApi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Semaphore;

import javax.imageio.IIOException;

public class SmsProxy{
	/**
	 * Shared by caller threads and the inner threads. It is volatile so that a reconnect setting
	 * or clearing it is seen by the others; null means no logged-in connection.
	 */
	private volatile Socket con = null;
	String userName, passWord;
	int port;
	private String ip;
	/**
	 * Held around each write so two frames can't mix their bytes on the socket.
	 */
	private Semaphore socketMutex = new Semaphore(1);
	private Semaphore activeMutex = new Semaphore(1);
	/**
	 * Counts keepalive probes sent minus replies received, and activeMutex guards its updates. The
	 * keepalive thread closes the socket once it passes 3.
	 */
	private int activeFlag = 0;
	/**
	 * Filled only by RecvThread and drained by getServerMessage.
	 */
	private SSPQueue recvQueue = new SSPQueue();
	
	/**
	 * Stores the settings that later reconnects reuse, then connects and logs in. Returns 0 on
	 * success and throws otherwise.
	 */
	public int initSSPServer(String inIP, int port, String userName, String password) throws Exception{
		ip =  inIP;
		this.port = port;
		this.userName = userName;
		passWord = password;
		
		return initConnect();
	}
	
	/**
	 * Gives a pending reconnect one 5-second grace period before reporting -1. Returns 0 as soon
	 * as any socket is present, without checking that it still works.
	 */
	public int isConnected(){
		if(con == null){
			try{
				Thread.sleep(5000);
			}catch(Exception e){
				System.out.println(e);
			}
		
			if(con == null){
				return -1;
			}
		}
		
		return 0;
	}
	
	private int initConnect() throws Exception {
		int connectResult = 0;
		System.out.println("Init Connecting");
		
		// Drops any previous socket first, so a reconnect doesn't leave two connections open.
		if(con != null){
			con.close();
			con = null;
		}
		
		// The new socket is not published in con until login succeeds, so waiting senders keep
		// waiting in the meantime.
		Socket connection = new Socket(ip, port);
		
		
		connectResult = login(connection, userName, passWord);
		System.out.println("connect to ssp,ret ========"+connectResult);
		
		// con must be set before the threads start, because RecvThread reads con once at startup
		// and would start another reconnect if it found null.
		if(connectResult == 0){
			con = connection;
			
			new ConActiveTestThread().start();
			new RecvThread().start();
		}else{
			connection.close();
			throw new Exception("SSP server connect result="+connectResult);
		}
		
		return connectResult;
	}
	
	public void sendSm(byte[] smsContent, String[] destAddr, long seqId,
			int smsLevel) throws Exception{

		// seqId must fit the unsigned 32-bit sequence field; for example, 0x100000000 is rejected.
		if(seqId > 0xffffffffL){
			throw new Exception("seqId is  too large");
		}
		
		// Content must be 1 to 255 bytes.
		if(smsContent == null || smsContent.length == 0 || smsContent.length >= 256){
			throw new Exception("smContent is empty or content too large");
		}
		int smsContentLen = smsContent.length;
		
		// Takes 1 to 200 recipients, each exactly 11 ASCII digits.
		if(destAddr == null || destAddr.length == 0 || destAddr.length > 200){
			throw new Exception("destAddr is empty or number too large!");
		}
		int destAddrLen = destAddr.length;
		
		String addr = null;
		for(int i=0; i < destAddrLen; i++){
			addr = destAddr[i];
			
			int addrLen = (addr == null) ? 0 : addr.length();
			
			if(addr == null || addrLen != 11){
				throw new Exception("destAddr formate err!");
			}
			for(int j=0; j < 11; j++){
				if(!Character.isDigit(addr.charAt(j))){
					throw new Exception("destAddr formate err!");
				}
			}
		}
		
		// Example: 2 recipients and 10 content bytes give a length field of 13 + 22 + 2 + 10 = 47
		// and a packet of HEADER_LEN + 1 + 22 + 2 + 10 bytes.
		int bodyLen = 13 + 11*destAddrLen + 2 + smsContentLen;
		byte[] header = SSPHeaderMaker(bodyLen, ConstantDefine.SSP_SUBMIT, seqId);
		
		int sizePerSubmit = ConstantDefine.HEADER_LEN + 1 + 11*destAddrLen + 2 + smsContentLen;
		byte[] smsPacket = new byte[sizePerSubmit];
		
		int i = 0;
		System.arraycopy(header, 0, smsPacket, i, ConstantDefine.HEADER_LEN);
		i = i+ConstantDefine.HEADER_LEN;
		
		// The count goes in one byte: 200 is stored as 0xC8, which reads as -56 signed but 200
		// unsigned.
		smsPacket[i] = (byte)destAddrLen;
		i++;
		for(int k=0; k < destAddrLen; k++){
			String per = destAddr[k];
			// getBytes yields one byte per checked digit, so each address fills exactly 11 bytes.
			System.arraycopy(per.getBytes(), 0, smsPacket, i, 11);
			i = i+11;
		}
		
		// The content length is written as two big-endian bytes.
		System.arraycopy(tosHH((short)smsContentLen), 0, smsPacket, i, 2);
		i=i+2;
		
		System.arraycopy(smsContent, 0, smsPacket, i, smsContentLen);
		i=i+smsContentLen;
		
		// The packet is built before waiting, so a dropped connection only delays sending. This
		// polls every 5 seconds, with no limit, while a reconnect is in progress.
		while(con == null){
			System.out.println("wait for connect when sending");
			Thread.sleep(5000);
		}
	
		sendContent(smsPacket);
	}

	/**
	 * Push variant with the same checks, plus an optional digits-only longNum of at most 5
	 * characters written after the content.
	 */
	public void sendWappush(byte[] smsContent, String[] destAddr,String longNum, long seqId,
			int smsLevel) throws Exception{
		if(seqId > 0xffffffffL){
			throw new Exception("seqId is  too large");
		}
		if(smsContent == null || smsContent.length == 0 || smsContent.length >= 256){
			throw new Exception("smContent is empty or content too large");
		}
		System.out.println("smsContentLen="+smsContent.length);
		int smsContentLen = smsContent.length;
		
		if(destAddr == null || destAddr.length == 0 || destAddr.length > 200){
			throw new Exception("destAddr is empty or number too large!");
		}
		int destAddrLen = 0;
		int longNumLen = 0;
		if(longNum != null){
			longNumLen = longNum.length();
			if(longNumLen > 5){
				throw new Exception("longNum length is more than 5!");
			}
			for(int i = 0; i < longNum.length();i++){
				if(!Character.isDigit(longNum.charAt(i))){
					throw new Exception("longNum formate err!");
				}
			}
		}
		destAddrLen = destAddr.length;
		
		String addr = null;
		for(int i=0; i < destAddrLen; i++){
			addr = destAddr[i];
			
			int addrLen = (addr == null) ? 0 : addr.length();
			
			if(addr == null || addrLen != 11){
				throw new Exception("destAddr formate err!");
			}
			for(int j=0; j < 11; j++){
				if(!Character.isDigit(addr.charAt(j))){
					throw new Exception("destAddr formate err!");
				}
			}
		}
		
		// Content length takes one byte here instead of two, hence the +1. The longNum slot always
		// adds 5, so a shorter longNum leaves trailing zero bytes; for example, 1 recipient, 20
		// bytes and longNum "123" give 13 + 11 + 1 + 20 + 5 = 50.
		int bodyLen = 13 + 11*destAddrLen + 1 + smsContentLen;
		if(longNumLen > 0){
			bodyLen += 5;
		}
		
		byte[] header = SSPHeaderMaker(bodyLen, ConstantDefine.SSP_WAPOUSH_SUBMIT, seqId);
		
		// Unlike the first sendSm, the array size equals the length field.
		byte[] smsPacket = new byte[bodyLen];
		
		int i = 0;
		System.arraycopy(header, 0, smsPacket, i, ConstantDefine.HEADER_LEN);
		i = i+ConstantDefine.HEADER_LEN;
		
		smsPacket[i] = (byte)destAddrLen;
		i++;
		for(int k=0; k < destAddrLen; k++){
			String per = destAddr[k];
			System.arraycopy(per.getBytes(), 0, smsPacket, i, 11);
			i = i+11;
		}
		smsPacket[i] = (byte)smsContentLen;
		i++;
		System.arraycopy(smsContent, 0, smsPacket, i, smsContentLen);
		i=i+smsContentLen;
		if(longNumLen > 0){
			System.arraycopy(longNum.getBytes(), 0, smsPacket, i, longNumLen);
		}
		System.out.println("send wappush content="+bytesToHEX(smsPacket));
	
		// Unlike sendSm there is no wait for a connection: sendContent throws "connection closed!"
		// when con is null.
		sendContent(smsPacket);
	}
	
	/**
	 * Text variant with an optional longNum of up to 8 digits. The content has no 255-byte cap
	 * here; only the short cast bounds its length field.
	 */
	public void sendSm(byte[] smsContent, String[] destAddr,String longNum, long seqId,
			int smsLevel) throws Exception{
		System.out.println("seqId="+seqId);
		if(seqId > 0xffffffffL){
			throw new Exception("seqId is  too large");
		}
		if(smsContent == null || smsContent.length == 0){
			throw new Exception("smContent is empty or content too large");
		}
		int smsContentLen = smsContent.length;
		
		if(destAddr == null || destAddr.length == 0 || destAddr.length > 200){
			throw new Exception("destAddr is empty or number too large!");
		}
		int destAddrLen = 0;
		int longNumLen = 0;
		if(longNum != null){
			longNumLen = longNum.length();
			if(longNumLen > 8){
				throw new Exception("longNum length is more than 8!");
			}
			for(int i = 0; i < longNum.length();i++){
				if(!Character.isDigit(longNum.charAt(i))){
					throw new Exception("longNum formate err!");
				}
			}
		}
		destAddrLen = destAddr.length;
		
		String addr = null;
		for(int i=0; i < destAddrLen; i++){
			addr = destAddr[i];
			
			int addrLen = (addr == null) ? 0 : addr.length();
			
			if(addr == null || addrLen != 11){
				throw new Exception("destAddr formate err!");
			}
			for(int j=0; j < 11; j++){
				if(!Character.isDigit(addr.charAt(j))){
					throw new Exception("destAddr formate err!");
				}
			}
		}
		
		// longNum adds its actual length; for example, 1 recipient, 30 content bytes and longNum
		// "1234" give 13 + 11 + 2 + 30 + 4 = 60, which is also the array size.
		int bodyLen = 13 + 11*destAddrLen + 2 + smsContentLen;
		if(longNumLen > 0){
			bodyLen = bodyLen + longNumLen;
		}
		byte[] header = SSPHeaderMaker(bodyLen, ConstantDefine.SSP_SUBMIT, seqId);
		
		byte[] smsPacket = new byte[bodyLen];
		
		int i = 0;
		System.arraycopy(header, 0, smsPacket, i, ConstantDefine.HEADER_LEN);
		i = i+ConstantDefine.HEADER_LEN;
		
		smsPacket[i] = (byte)destAddrLen;
		i++;
		for(int k=0; k < destAddrLen; k++){
			String per = destAddr[k];
			System.arraycopy(per.getBytes(), 0, smsPacket, i, 11);
			i = i+11;
		}
		
		System.arraycopy(tosHH((short)smsContentLen), 0, smsPacket, i, 2);
		i=i+2;
		
		System.arraycopy(smsContent, 0, smsPacket, i, smsContentLen);
		i=i+smsContentLen;
		if(longNumLen > 0){
		System.arraycopy(longNum.getBytes(), 0, smsPacket, i, longNumLen);
		}
		// Waits silently, polling every 5 seconds, until a connection exists.
		while(con == null){
			Thread.sleep(5000);
		}
	
		sendContent(smsPacket);
	}
	
	
	
	/**
	 * Writes to whatever socket con holds at that moment. Any write failure is rethrown as
	 * "connection closed!"; this method does not itself start a reconnect.
	 */
	private void sendContent(byte[] content) throws Exception{
		if(con == null){
			throw new Exception("connection closed!");
		}
		
		socketMutex.acquire();
		
		try{
			con.getOutputStream().write(content);
		}catch(Exception e){
			System.out.println(e);
			throw new Exception("connection closed!");
		}finally{
			socketMutex.release();
		}
		
	}
	
	/**
	 * Same as above but against an explicit socket, so ConActiveTestThread can probe the socket it
	 * captured even while con changes.
	 */
	private void sendContent(Socket connection, byte[] content) throws Exception{
		if(connection == null){
			throw new Exception("connection closed!");
		}
		
		socketMutex.acquire();
		
		try{
			connection.getOutputStream().write(content);
		}catch(Exception e){
			System.out.println(e);
			throw new Exception("connection closed!");
		}finally{
			socketMutex.release();
		}
	}
	
	/**
	 * Two-byte big-endian encoding; for example, 300 gives {0x01, 0x2C}.
	 */
	public static byte[] tosHH(short value) 
    { 
        byte[] src = new byte[2]; 

        src[1] = (byte) (value & 0xFF); 
        src[0] = (byte) ((value>>8) & 0xFF);
        return src; 
    }
	/**
	 * Produces two uppercase hex digits per byte; for example, {0x0A, (byte)0xFF} gives "0AFF". It
	 * is used here only for logging.
	 */
	public static String bytesToHEX(byte[] bytes) {
        char[] chars = { 
            '0', '1', '2', '3', '4', '5', '6', '7' , '8', '9', 
            'A', 'B', 'C', 'D', 'E', 'F' };
        char[] buf = new char[2];
        StringBuffer strbuf = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            buf[0] = chars[(bytes[i] >>> 4) & 0X0F];
            buf[1] = chars[bytes[i] & 0X0F];
            strbuf.append(new String(buf));
        }
        return strbuf.toString();
	}
	
	/**
	 * Polls recvQueue in a loop until a non-null message arrives. The result is a parsed submit
	 * response, report, deliver or remain-notify object, so callers cast by checking its type.
	 */
	public ServerAnswer getServerMessage() throws Exception {
		ServerAnswer serverMsg = null;
		
		while(serverMsg == null){
			serverMsg = (ServerAnswer)recvQueue.getObj();
		}
		
		return serverMsg;
		
	}
	
	/**
	 * Header-only reply that echoes the request's sequence; respStatus is written into the command
	 * field.
	 */
	private void SSPHeaderResp(SSPHeader sspHeader, long respStatus) throws Exception {
		byte[] headerResp = SSPHeaderMaker(ConstantDefine.HEADER_LEN, respStatus,
				sspHeader.getSeq());
		
		sendContent(headerResp);
	}
	
	/**
	 * Reads exactly one header and splits it into three big-endian unsigned fields. The length
	 * field counts the whole frame, header included, which is why the body readers subtract
	 * HEADER_LEN.
	 */
	private SSPHeader readSocketHeader(InputStream socketInputStream) throws Exception{
		SSPHeader sspHeader = null;
		byte[] bSspHeader = readSocketByByte(ConstantDefine.HEADER_LEN, socketInputStream);
		
		if(bSspHeader == null){
			return null;
		}else{
			sspHeader = new SSPHeader();
		}
		
		byte[] bBodyLen = new byte[4];
		System.arraycopy(bSspHeader, 0, bBodyLen, 0, 4);
		// A length above 2^31-1 turns negative in this cast, and readSocketByByte then rejects it.
		int bodyLen = (int)hBytesToUnsignedInt(bBodyLen);
		
		byte[] bCmd = new byte[4];
		System.arraycopy(bSspHeader, 4, bCmd, 0, 4);
		long cmd = hBytesToUnsignedInt(bCmd);
		
		byte[] bSequence = new byte[4];
		System.arraycopy(bSspHeader, 8, bSequence, 0, 4);
		long seq = hBytesToUnsignedInt(bSequence);
		
		sspHeader.setBodyLen(bodyLen);
		sspHeader.setCmd(cmd);
		sspHeader.setSeq(seq);
		
		return sspHeader;
	}
	
	/**
	 * Reads a fixed-size body: an 8-byte message id, then a 4-byte status. The header's length
	 * field is not consulted.
	 */
	private SubmitResponse getSendSmResp(SSPHeader sspHeader) throws Exception{
		SubmitResponse submitResp = null;
		byte[] bSmResp = readSocketByByte(ConstantDefine.SSP_SUBMIT_RESP_LEN, con.getInputStream());
		
		byte[] bMsgId = new byte[8];
		byte[] bStatus = new byte[4];		
		System.out.println(bytesToHEX(bSmResp));
		System.arraycopy(bSmResp, 0, bMsgId, 0, 8);
		System.arraycopy(bSmResp, 8, bStatus, 0, 4);
		
		submitResp = new SubmitResponse();
		submitResp.setMsgId(hBytesToLong(bMsgId));
		submitResp.setStatus((int)hBytesToUnsignedInt(bStatus));
		submitResp.setSeq(sspHeader.getSeq());
		submitResp.setCmd(sspHeader.getCmd());
		
		return submitResp;
	}
	
	/**
	 * Reads a fixed-size body: an 8-byte message id, 7-byte status text at offset 8, and 11-byte
	 * mobile at offset 15. The numeric status is always 0; the text goes into stat.
	 */
	private SubmitReport getReport(SSPHeader sspHeader) throws Exception{
		SubmitReport report = null;
		
		byte[] bSmReport = readSocketByByte(ConstantDefine.SSP_REPORT_LEN, con.getInputStream());

		byte[] bMsgId = new byte[8];
		byte[] bStat = new byte[7];
		byte[] bMobile = new byte[11];
		
		
		System.arraycopy(bSmReport, 0, bMsgId, 0, 8);
		System.arraycopy(bSmReport, 8, bStat, 0, 7);
		System.arraycopy(bSmReport, 15, bMobile, 0, 11);
		
		
		report = new SubmitReport();
		report.setMsgId(hBytesToLong(bMsgId));
		report.setStatus(0);
		report.setStat(new String(bStat));
		report.setSeq(sspHeader.getSeq());
		report.setMobile(new String(bMobile));
		report.setCmd(sspHeader.getCmd());
		
		return report;
	}
	
	private RemainNotifyMsg getRemainNotify(SSPHeader sspHeader) throws Exception{
		RemainNotifyMsg remainNotify = null;
		// Body size comes from the header; only its first 4 bytes are decoded, as the remaining
		// count.
		byte[] bRemain = readSocketByByte(sspHeader.getBodyLen() - ConstantDefine.HEADER_LEN, con.getInputStream());

		if(bRemain == null){
			return null;
		}
		
		remainNotify = new RemainNotifyMsg();
		remainNotify.setRemainCount((int)hBytesToUnsignedInt(bRemain));
		remainNotify.setSeq(sspHeader.getSeq());
		remainNotify.setStatus(0);
		remainNotify.setCmd(sspHeader.getCmd());
		remainNotify.setBodyLen(sspHeader.getBodyLen());
		
		return remainNotify;
	}
	
	private DeliverMsg getDeliver(SSPHeader sspHeader) throws Exception{
		DeliverMsg deliverMsg = null;
		
		// Layout: 8-byte id, 21-byte destination, 11-byte source, one skipped byte, then the
		// content.
		byte[] bDeliver = readSocketByByte(sspHeader.getBodyLen() - ConstantDefine.HEADER_LEN, con.getInputStream());
		

		byte[] bMsgId = new byte[8];
		byte[] bDestAddr = new byte[21];
		byte[] bSrcAddr = new byte[11];
		// For example, a length field of HEADER_LEN + 46 leaves 46 - 41 = 5 content bytes.
		int smsContentLen = sspHeader.getBodyLen()-ConstantDefine.HEADER_LEN-8-21-11-1;
		
		
		byte[] bSmsContents = new byte[smsContentLen];
		
		int i = 0;
		
		System.arraycopy(bDeliver, 0, bMsgId, 0, 8);
		i=i+8;
		
		System.arraycopy(bDeliver, i, bDestAddr, 0, 21);
		i=i+21;
		
		System.arraycopy(bDeliver, i, bSrcAddr, 0, 11);
		i=i+11;
		
		i++;
		System.arraycopy(bDeliver, i, bSmsContents, 0, smsContentLen);
		String smsContent = new String(bSmsContents,"UTF-8");
		
		deliverMsg = new DeliverMsg();
		deliverMsg.setCmd(sspHeader.getCmd());
		int len = 0;
		// The destination is zero-padded, so only bytes before the first zero are kept; "12345"
		// followed by 16 zeros becomes "12345".
		for(int k=0;k<bDestAddr.length;k++){
			if(bDestAddr[k]!=0){
				len++;
			}else{
				break;
			}
		}
		byte[] bTrimmedDestAddr = new byte[len];
		System.arraycopy(bDestAddr, 0, bTrimmedDestAddr, 0, len);
		deliverMsg.setDestAddr(new String(bTrimmedDestAddr));
		deliverMsg.setMsgId(hBytesToLong(bMsgId));
		deliverMsg.setSeq(sspHeader.getSeq());
		deliverMsg.setSmContent(smsContent);
		deliverMsg.setSrcAddr(new String(bSrcAddr));
		deliverMsg.setStatus(0);
		
		return deliverMsg;
	}

	/**
	 * Acknowledges a deliver with a header plus the 8-byte message id, echoing its sequence. Any
	 * bytes of SSP_DELIVER_RESP_LEN past the id stay zero.
	 */
	private void deliverResponse(DeliverMsg deliverMsg) throws Exception{
		byte[] sspResponse = new byte[ConstantDefine.HEADER_LEN+ConstantDefine.SSP_DELIVER_RESP_LEN];
		
		byte[] header = SSPHeaderMaker(ConstantDefine.HEADER_LEN+ConstantDefine.SSP_DELIVER_RESP_LEN, ConstantDefine.SSP_DELIVER_RESP,
				deliverMsg.getSeq());
		
		byte[] bMsgId = to8HH(deliverMsg.getMsgId());
		
		System.arraycopy(header, 0, sspResponse, 0, ConstantDefine.HEADER_LEN);
		System.arraycopy(bMsgId, 0, sspResponse, ConstantDefine.HEADER_LEN, 8);
		
		sendContent(sspResponse);
	}

	/**
	 * The acknowledgement is the header followed by 4 zero bytes, echoing the notify's sequence.
	 */
	private void notifyResponse(RemainNotifyMsg remainMsg) throws Exception{
		byte[] resp = new byte[ConstantDefine.HEADER_LEN+4];
		
		byte[] bHeader = SSPHeaderMaker(ConstantDefine.HEADER_LEN+4, ConstantDefine.SSP_REMAIN_NOTIFY_RESP,
				remainMsg.getSeq());
		
		System.arraycopy(bHeader, 0, resp, 0, ConstantDefine.HEADER_LEN);

		sendContent(resp);
	}

	/**
	 * Returns 5 for a user name over 6 characters, 9 if MD5 is unavailable, 6 if the write or read
	 * fails, and otherwise the server's status. initConnect treats only 0 as success.
	 */
	private int login(Socket connection, String user, String password){
		int result = 9;
		
		if(user.length() > 6){
			return 5;
		}
		
		long seqId = SessionIdGenerator.getInstance().getSeqId();

		byte[] sspRequest = SSPHeaderMaker(ConstantDefine.HEADER_LEN+ConstantDefine.SSP_CONNECT_REQ_LEN, ConstantDefine.SSP_CONNECT,
				seqId);
		
		// Digest input is the user bytes, 9 zero bytes, the password, then the 10-digit timestamp
		// text; for example, user "abc" and password "pw" give 3 + 9 + 2 + 10 = 24 bytes.
		byte[] authSource = new byte[user.getBytes().length+9+password.length()+10];
		int i = 0;
		byte[] bUser = new byte[user.getBytes().length];
		System.arraycopy(user.getBytes(), 0, bUser, 0, user.getBytes().length);
		
		System.arraycopy(bUser, 0, authSource, i, bUser.length);
		i=i+bUser.length+9;
		System.arraycopy(password.getBytes(), 0, authSource, i, password.length());
		i=i+password.length();
		// The same timestamp is hashed as text and sent as a 4-byte binary int, so both must come
		// from this one call.
		int timeStamp = SSPDateOfCurrentTime();
		
		String timeString = SSPMonthString(timeStamp);
		System.out.println(timeString);
		
		System.arraycopy(timeString.getBytes(), 0, authSource, i, timeString.length());
		
		byte[] sspSecret = null;
		
		try{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			sspSecret = digest.digest(authSource);
		}catch(Exception e){
			return 9;
		}
		byte[] loginPacket = new byte[ConstantDefine.HEADER_LEN
		                     				+ConstantDefine.SSP_CONNECT_REQ_LEN];
	
		// Uses fixed offsets: header, user name right after it, 16-byte digest at 18, byte 0x20 at
		// 34, timestamp at 35. Bytes not written stay zero.
		System.arraycopy(sspRequest, 0, loginPacket, 0, ConstantDefine.HEADER_LEN);
		System.arraycopy(user.getBytes(), 0, loginPacket, ConstantDefine.HEADER_LEN, user.length());
		System.arraycopy(sspSecret, 0, loginPacket, 18, 16);
		loginPacket[34] = 0x20;
		System.arraycopy(toHH(timeStamp), 0, loginPacket, 35, 4);
		
		try{
			OutputStream out=connection.getOutputStream();
			System.out.println(bytesToHEX(loginPacket));
			out.write(loginPacket);
			out=null;
		}catch(Exception e){
			try{
				connection.close();
				connection = null;
			}catch(Exception ee){
				System.out.println(ee);
			}
			
			return 6;
		}
		
		byte[] sspRespMsg = null;
		try{
			// Blocks until the full reply arrives; the status is the 4 bytes right after the
			// header.
			sspRespMsg = readSocketByByte(ConstantDefine.HEADER_LEN + ConstantDefine.SSP_CONNECT_REQ_RESP_LEN
					, connection.getInputStream());
		}catch(Exception e){
			System.out.println(e);
			return 6;
		}
		
		byte[] status = new byte[4];
		System.arraycopy(sspRespMsg, ConstantDefine.HEADER_LEN, status, 0, 4);
		long uStatus = hBytesToUnsignedInt(status);
		result = (int)uStatus;
		
		return result;
		
		
	}
	
	/**
	 * Packs length, command and sequence as big-endian 32-bit values into the first 12 bytes of a
	 * HEADER_LEN array.
	 */
	private byte[] SSPHeaderMaker(int bodyLen, long cmd, long sequence){
		byte[] sspHeader = new byte[ConstantDefine.HEADER_LEN];
		int i = 0;
		byte[] bodyLength = toHH(bodyLen);
		System.arraycopy(bodyLength, 0, sspHeader, i, 4);
		i=i+4;
		
		byte[] sspCommand = toHH(cmd);
		System.arraycopy(sspCommand, 0, sspHeader, i, 4);
		i=i+4;
		
		byte[] sspSequence = toHH(sequence);
		System.arraycopy(sspSequence, 0, sspHeader, i, 4);
		return sspHeader;
	}
	
	/**
	 * Keeps the low 32 bits in big-endian order; for example, 258 gives 00 00 01 02, and higher
	 * bits are dropped.
	 */
	private byte[] toHH(long value){
		byte[] src = new byte[4];
		
		src[3] = (byte)(value & 0xFF);
		src[2] = (byte)((value >> 8) & 0xFF);
		src[1] = (byte)((value >> 16) & 0xFF);
		src[0] = (byte)((value >> 24) & 0xFF);
		
		return src;
	}
	
	/**
	 * Eight-byte big-endian form used for message ids; it is the inverse of hBytesToLong.
	 */
	private byte[] to8HH(long value){
		byte[] src = new byte[8];
		
		src[7] = (byte)(value & 0xFF);
		src[6] = (byte)((value >> 8) & 0xFF);
		src[5] = (byte)((value >> 16) & 0xFF);
		src[4] = (byte)((value >> 24) & 0xFF);
		src[3] = (byte)((value >> 32) & 0xFF);
		src[2] = (byte)((value >> 40) & 0xFF);
		src[1] = (byte)((value >> 48) & 0xFF);
        src[0] = (byte)((value >> 56) & 0xFF);
		
		return src;
	}

	/**
	 * Reads 4 big-endian bytes as unsigned, so FF FF FF FF gives 4294967295 rather than -1.
	 */
	public long hBytesToUnsignedInt(byte[] src){
		 long value;
		 value = (( (long)(src[0] & 0XFF)<<24))
		 |((long)(src[1] & 0XFF) << 16)
		 | ((long)(src[2] & 0XFF) << 8)
		 |((long) (src[3] & 0XFF));
		 
		 return value;
	}
	
	public long hBytesToLong(byte[] src){
		 long value;
		 value = (((long) (src[0]&0xFF))<<56)
		 |((long) (src[1]&0xFF))<<48
		 |((long) (src[2]&0xFF))<<40
		 |((long) (src[3]&0xFF))<<32
		 |((long) (src[4]&0xFF))<<24
		 | ((long)(src[5]&0xFF) << 16)
		 | ((long)(src[6]&0xFF) << 8)
		 |((long) (src[7]&0xFF));
		 
		 return value;
	}
	
	/**
	 * Returns the current local time as MMddHHmmss digits parsed to an int. The largest value,
	 * 1231235959, fits in an int.
	 */
	private int SSPDateOfCurrentTime(){
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
		return Integer.parseInt(format.format(new Date()));
	} 
	
	/**
	 * Restores leading zeros lost by parsing: 105080307 (from "0105080307") becomes "0105080307"
	 * again.
	 */
	public String SSPMonthString(int intValue){
		DecimalFormat format = new DecimalFormat("0000000000");
		
		return format.format(intValue);
	} 
	
	
	/**
	 * Loops until exactly readLen bytes arrive, reading at most 4096 at a time. A return of -1
	 * from a closed peer throws, and so does a readLen of 0, since read is then asked for 0 bytes
	 * and returns 0.
	 */
	private byte[] readSocketByByte(int readLen, InputStream in) throws Exception{

		if(readLen < 0){
			throw new IIOException("invalid read length " + readLen);
		}
		
		int hasRead = 0;
		int chunkLen = Math.min(readLen, 4096);
		byte[] buf = new byte[chunkLen];
		ByteArrayOutputStream msg = new ByteArrayOutputStream(chunkLen);
		while(true){
			int res = in.read(buf, 0, Math.min(chunkLen, readLen-hasRead));
			if(res <=0){
				throw new IIOException("reade return -1");
			}
			msg.write(buf, 0, res);
			hasRead += res;
			
			if(hasRead == readLen){
				break;
			}
		}
		
		return msg.toByteArray();
	}
	
	 /**
	  * Retries initConnect every 10 seconds until it succeeds; initConnect itself starts the new
	  * keepalive and receive threads.
	  */
	 private class ConnectThread extends Thread{
		 @Override
		 public void run(){
			 int connectResult = 0;
			while(true){
				try{
					connectResult = initConnect();
					
					if(connectResult == 0){
						break;
					}else{
						con = null;
						try{
							Thread.sleep(10000);
						}catch(Exception e){
							
						}
					}
				}catch(Exception e){
					System.out.println(e);
					con = null;
					
					try{
						Thread.sleep(10000);
					}catch(Exception ee){
						
					}
				}
			}
			
			// Clears probe counts left over from the dropped connection.
			try{
				activeMutex.acquire();
				activeFlag = 0;
				activeMutex.release();
			}catch(Exception e){
				System.out.println(e);
			}
			
		
			System.out.println("Connect success!");
		 }
	 }
	 
	/**
	 * Sends a keepalive probe every 60 seconds; each send adds 1 to activeFlag and each reply seen
	 * by RecvThread subtracts 1. With no replies the flag goes 1, 2, 3, 4, and the loop ends after
	 * the fourth probe, closing con so that RecvThread's read fails and a reconnect starts.
	 */
	private class ConActiveTestThread extends Thread{
		@Override
		public void run(){
			Socket localCon = con;
			
			while(activeFlag <= 3){
				byte[] activePacket = SSPHeaderMaker(ConstantDefine.HEADER_LEN, ConstantDefine.SSP_ACTIVE_TEST, 
						SessionIdGenerator.getInstance().getSeqId());
				
				try{
					sendContent(localCon, activePacket);
					
					activeMutex.acquire();
					activeFlag++;
					activeMutex.release();
				}catch(Exception e){
					System.out.println(e);
					// A failed send ends this thread without touching con.
					return;
				}
						
				// Follows con after each probe; if con was cleared, the next sendContent throws
				// and the thread ends.
				localCon = con;
				try{
					Thread.sleep(60000);
				}catch(Exception e){
					
				}
			}
			
			if(con != null){
				try{
					System.out.println("flag1");
					con.close();
					con = null;
				}catch(Exception e){
					
				}
			}
		}
	}
	
	/**
	 * Runs once per connection: it reads frames in order, answers those that need an
	 * acknowledgement and queues the parsed ones. On an unexpected failure it closes the stream
	 * and socket, hands over to a new ConnectThread and returns.
	 */
	private class RecvThread extends Thread{
		@Override
		public void run(){
			Object smsRespObj = null;
			Object sspReport = null;
			DeliverMsg sspDeliver = null;
			RemainNotifyMsg remainNotify = null;
			
			InputStream con2Client = null;
			
			try{
				if(con == null){
					new ConnectThread().start();
					return;
				}else{
					con2Client = con.getInputStream();
				}
			}catch(Exception e){
				try{
					con.close();
				}catch(Exception e2){
					
				}
				
				con = null;
				new ConnectThread().start();
				return;
			}
			
			while(true){
				try{
					// Reading the header and then its body in this one thread keeps frames
					// aligned; a body left unread would be parsed as the next header.
					SSPHeader sspHeader = readSocketHeader(con2Client);
					
					if(sspHeader == null){
						continue;
					}
					
					if(sspHeader.getCmd() == ConstantDefine.SSP_SUBMIT_RESP){
						smsRespObj = getSendSmResp(sspHeader);
					
						recvQueue.putObj(smsRespObj);
						
					}else if(sspHeader.getCmd() == ConstantDefine.SSP_ACTIVE_TEST){
						// Server probes are answered at once and not queued.
						SSPHeaderResp(sspHeader, ConstantDefine.SSP_ACTIVE_TEST_RESP);
						continue;
					}else if(sspHeader.getCmd() == ConstantDefine.SSP_REPORT){
						sspReport = getReport(sspHeader);
						 
						recvQueue.putObj(sspReport);
						
					}else if(sspHeader.getCmd() == ConstantDefine.SSP_DELIVER){
						sspDeliver = getDeliver(sspHeader);
						
						// The acknowledgement is sent before the message is queued.
						deliverResponse(sspDeliver);
						
						recvQueue.putObj(sspDeliver);
						continue;
					}else if(sspHeader.getCmd() == ConstantDefine.SSP_ACTIVE_TEST_RESP){
						activeMutex.acquire();
						// Each probe reply cancels one probe sent by ConActiveTestThread.
						activeFlag--;
						activeMutex.release();
						continue;
					}else if(sspHeader.getCmd() == ConstantDefine.SSP_REMAIN_NOTIFY){
						remainNotify = getRemainNotify(sspHeader);
						
						notifyResponse(remainNotify);
						
						recvQueue.putObj(remainNotify);
						continue;
					}else if(sspHeader.getCmd() == ConstantDefine.SSP_WAPPUSH_SUBMIT_RESP){
						
						smsRespObj = getSendSmResp(sspHeader);
						
						recvQueue.putObj(smsRespObj);
						
						continue;
					}
					else if(sspHeader.getCmd() == ConstantDefine.SSP_TERMINATE || sspHeader.getCmd() == ConstantDefine.SSP_TERMINATE_RESP ){
						continue;
					}
					else{
						// An unknown command is treated as a broken stream and handled by the
						// catch below.
						throw new Exception("cmd err , close connect");
					}		
				}catch(InterruptedIOException e){
					continue;
				}
				
				catch(Exception e){
					try{
						con2Client.close();
						con.close();
					}catch(Exception e2){
						
					}
					
					con = null;
					new ConnectThread().start();
					return;
				}
			}
		}
		
	}
	
	
}
