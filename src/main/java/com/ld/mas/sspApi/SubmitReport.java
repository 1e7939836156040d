/*
 * Holds a message id, a stat string and a mobile number on top of ServerAnswer's status. The
 * setters store values as given, with no checks.
 */
package com.ld.mas.sspApi;

/**
 * 状态报告类
 */
public class SubmitReport extends ServerAnswer {
    /** 消息内部id */
    private long msgId;
    /** 状态报告 */
    private String stat;
    /** 手机号码 */
    private String mobile;

    public SubmitReport() {
        super();
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public String getStat() {
        return stat;
    }

    public void setStat(String stat) {
        this.stat = stat;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * Chains onto ServerAnswer's text, so the tail reads like
     * ",status=0,SubmitReport:msgId=7,stat=DELIVRD,mobile=13800138000"; a stat or mobile that was
     * never set prints as null.
     */
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(super.toString());
        buffer.append(",SubmitReport:msgId=");
        buffer.append(this.msgId);
        buffer.append(",stat=");
        buffer.append(this.stat);
        buffer.append(",mobile=");
        buffer.append(this.mobile);

        return buffer.toString();
    }
}
