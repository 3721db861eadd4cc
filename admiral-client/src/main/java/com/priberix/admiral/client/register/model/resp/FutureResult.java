/*
 * Bridges a request thread and the response handler with a one-shot latch. get() blocks until
 * setRealResult() runs or the timeout passes.
 */
package com.priberix.admiral.client.register.model.resp;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 注册中心请求的异步结果，服务端响应后设置真实结果
 *
 */
public class FutureResult {

    private final CountDownLatch latch = new CountDownLatch(1);

    private volatile RealResult realResult;

    public void setRealResult(RealResult realResult) {
        // The result is written before the countdown, so a waiter released by the latch sees it.
        this.realResult = realResult;
        latch.countDown();
    }

    /**
     * 等待真实结果，超时返回null
     */
    public RealResult get(long timeout, TimeUnit unit) throws InterruptedException {
        // The boolean from await is ignored, so on timeout this returns whatever is stored, which
        // is null if no response came.
        latch.await(timeout, unit);
        return realResult;
    }

    @Override
    public String toString() {
        return "FutureResult [realResult=" + realResult + "]";
    }
}
