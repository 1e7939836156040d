/*
 * Adds a numeric status to what SSPHeader carries. toString appends ",status=N" to the parent's
 * text, so subclasses can chain their own fields after it.
 */
package com.ld.mas.sspApi;

/**
 * 服务器消息基类
 */
public class ServerAnswer extends SSPHeader {
    /** 状态 */
    private int status;

    public ServerAnswer() {
        super();
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(super.toString());
        buffer.append(",status=");
        buffer.append(this.status);

        return buffer.toString();
    }
}
