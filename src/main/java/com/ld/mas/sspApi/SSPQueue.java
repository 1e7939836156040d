/*
 * Wraps an unbounded LinkedBlockingQueue as a FIFO hand-off: putObj adds without blocking, and
 * getObj blocks until an object arrives.
 */
package com.ld.mas.sspApi;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 接收消息队列(先进先出, 线程安全)
 */
public class SSPQueue {
    private LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();

    public void putObj(Object obj) {
        queue.add(obj);
    }

    /** 队列为空时等待 */
    public Object getObj() throws InterruptedException {
        return queue.take();
    }
}
