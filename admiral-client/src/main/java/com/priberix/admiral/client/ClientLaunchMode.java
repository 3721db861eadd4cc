/*
 * Lists whether a client keeps its configuration locally or fetches it from the management service
 * after start.
 */
package com.priberix.admiral.client;

/**
 * description: 启动方式
 *
 */
public enum ClientLaunchMode {

    /**
     * 启动后由本地保存配置信息
     */
    LOCAL("local"),
    /**
     * 启动后从管理端服务获取配置信息
     */
    REMOTE("remote");

    private String value;

    ClientLaunchMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Case-insensitive by uppercasing, so "remote" gives REMOTE; other strings throw
     * IllegalArgumentException.
     */
    public static ClientLaunchMode parse(String value) {
        return valueOf(value.toUpperCase());
    }
}
