/*
 * Carries a message id on top of ServerAnswer's status. toString appends ",SubmitResponse:msgId=N"
 * after the parent's text, e.g. ",status=0,SubmitResponse:msgId=3".
 */
package com.ld.mas.sspApi;

/**
 * 提交请求响应类
 */
public class SubmitResponse extends ServerAnswer {
    /** 消息内部id */
    private long msgId;

    public SubmitResponse() {
        super();
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(super.toString());
        buffer.append(",SubmitResponse:msgId=");
        buffer.append(this.msgId);

        return buffer.toString();
    }
}
