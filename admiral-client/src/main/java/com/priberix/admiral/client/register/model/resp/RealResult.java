/*
 * Immutable outcome of a registry request: a success flag, a data string and a numeric code.
 */
package com.priberix.admiral.client.register.model.resp;

/**
 * 注册中心请求的真实结果
 *
 */
public class RealResult {

    private final boolean success;

    private final String data;

    private final int code;

    public RealResult(boolean success, String data) {
        // The two-argument form sets code to 0.
        this(success, data, 0);
    }

    public RealResult(boolean success, String data, int code) {
        this.success = success;
        this.data = data;
        this.code = code;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getData() {
        return data;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "RealResult [success=" + success + ", data=" + data + ", code=" + code + "]";
    }
}
