/*
 * Lists the runtime environments a client can run in, each carrying a lowercase string value.
 */
package com.priberix.admiral.client;

/**
 * description: 运行时环境
 *
 */
public enum ClientEnvironment {
    /**
     * 开发环境
     */
    DEV("dev"),
    /**
     * 测试环境
     */
    TEST("test"),
    /**
     * 预发环境
     */
    PREPUB("prepub"),
    /**
     * 生产环境
     */
    PROD("prod");

    private String value;

    ClientEnvironment(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Uppercases the input and matches constant names, so "prepub" yields PREPUB; unknown names
     * throw IllegalArgumentException.
     */
    public static ClientEnvironment parse(String value) {
        return valueOf(value.toUpperCase());
    }

}
