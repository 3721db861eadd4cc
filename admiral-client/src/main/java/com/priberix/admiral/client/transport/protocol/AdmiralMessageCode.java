/*
 * Groups integer response codes as constants, reusing HTTP status numbers: 200 for success, 400,
 * 401, 405 and 408 for request problems, and 500 for a system error.
 */
package com.priberix.admiral.client.transport.protocol;

public class AdmiralMessageCode {

    public static final int OK = 200;

    /**
     * 错误请求
     */
    public static final int BAD_REQUEST = 400;

    /**
     * 未认证
     */
    public static final int UNAUTHORIZED = 401;

    /**
     * 不支持的路径
     */
    public static final int NOT_ALLOWED = 405;

    /**
     * 请求超时
     */
    public static final int REQUEST_TIMEOUT = 408;

    /**
     * 系统错误
     */
    public static final int SERVER_ERROR = 500;

}
