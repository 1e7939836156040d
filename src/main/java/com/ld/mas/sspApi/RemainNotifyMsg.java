/*
 * Carries a remaining-message-count warning, adding one count to the fields of ServerAnswer.
 */
package com.ld.mas.sspApi;

/**
 * 预警消息
 */
public class RemainNotifyMsg extends ServerAnswer {
    private int remainCount;

    public RemainNotifyMsg() {
        super();
    }

    public int getRemainCount() {
        return remainCount;
    }

    public void setRemainCount(int remainCount) {
        this.remainCount = remainCount;
    }
}
