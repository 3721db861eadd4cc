/*
 * Mutable message header with client id, request id, send time and a string parameter map. The map
 * is never null.
 */
package com.priberix.admiral.client.transport.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * Admiral消息头
 *
 */
public class Header {

    /**
     * 客户端实例ID
     */
    private String clientId;

    /**
     * 请求ID，响应消息携带相同的请求ID
     */
    private String requestId;

    /**
     * 发送消息的时间
     */
    private Long sendMessageTime;

    /**
     * 头参数：appName、authorizationKey、group、env
     */
    private Map<String, String> params = new HashMap<>();

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Long getSendMessageTime() {
        return sendMessageTime;
    }

    public void setSendMessageTime(Long sendMessageTime) {
        this.sendMessageTime = sendMessageTime;
    }

    public Map<String, String> getParams() {
        // Returns the live map, so callers may add parameters to it directly.
        return params;
    }

    public void setParams(Map<String, String> params) {
        // Null becomes an empty map; a non-null map is stored as given, so the caller's later
        // changes show up here.
        this.params = params == null ? new HashMap<String, String>() : params;
    }

    @Override
    public String toString() {
        return "Header [clientId=" + clientId + ", requestId=" + requestId + ", sendMessageTime=" + sendMessageTime
               + ", params=" + params + "]";
    }
}
