/*
 * Holds one protocol message: a Header, an arbitrary body, a numeric response code and a
 * message-type string. The chained build methods each create a Header if none is set and return
 * the same instance. The factories start with a fresh Header, and one of them fills in the app
 * name and encrypted auth key from an AuthPair. The message type decides routing: a type that
 * starts with "reg_", in any case, marks a registry message. Anything else, including a null type,
 * counts as a config-center message.
 */
package com.priberix.admiral.client.transport.protocol;

import com.priberix.admiral.client.auth.AuthPair;

import java.util.HashMap;

/**
 * 传输协议类
 *
 */
public class AdmiralMessage {

    // 注册中心消息头固定的类型前缀
    private static final String REGISTR_MESSAGE_PREFIX = "reg_";

    /**
     * Resolves to "reg_notification_", so every notify type also starts with the plain registry
     * prefix and isRegistryMessage is true for it as well.
     */
    private static final String REGISTR_NOTIFY_MESSAGE_PREFIX = REGISTR_MESSAGE_PREFIX + "notification_";

    /**
     * Admiral消息头
     */
    private Header header;

    /**
     * Admiral消息体
     */
    private Object body;

    /**
     * 响应码
     */
    private int code;

    /**
     * 请求消息类型
     */
    private String messageType;

    /**
     * Writes into getParams() directly, so it depends on a fresh Header's params map being
     * non-null, unlike buildHeaderGroup, which creates the map when it is missing.
     */
    public static AdmiralMessage create(AuthPair authPair) {
        AdmiralMessage msg = new AdmiralMessage();
        msg.setHeader(new Header());
        msg.getHeader().getParams().put(AdmiralMessageFieldName.APP_NAME.getValue(), authPair.getAppName());
        msg.getHeader().getParams().put(AdmiralMessageFieldName.AUTHORIZATION_KEY.getValue(),
            authPair.getAuthKeyByEncryped());
        return msg;
    }

    public static AdmiralMessage create() {
        AdmiralMessage msg = new AdmiralMessage();
        msg.setHeader(new Header());
        return msg;
    }

    /**
     * Stores the enum constant's name, for example REG_LOOKUP, not its lowercase value; the prefix
     * checks still match because they ignore case.
     */
    public AdmiralMessage buildHeaderType(MessageType messageType) {
        if (getHeader() == null) {
            setHeader(new Header());
        }
        setMessageType(messageType.name());
        return this;
    }

    public AdmiralMessage buildHeaderClientId(String clientInstanceId) {
        if (getHeader() == null) {
            setHeader(new Header());
        }
        header.setClientId(clientInstanceId);
        return this;
    }

    public AdmiralMessage buildHeaderRequestId(String requestId) {
        if (getHeader() == null) {
            setHeader(new Header());
        }
        header.setRequestId(requestId);
        return this;
    }

    /**
     * Group, app name and environment are kept in the header's params map, which is created here
     * if absent. A later call with the same key overwrites the earlier value, so
     * buildHeaderAppName replaces the name set by create(AuthPair).
     */
    public AdmiralMessage buildHeaderGroup(String group) {
        if (getHeader() == null) {
            setHeader(new Header());
        }

        if (getHeader().getParams() == null) {
            getHeader().setParams(new HashMap<>());
        }

        getHeader().getParams().put(AdmiralMessageFieldName.GROUP_NAME.getValue(), group);
        return this;
    }

    public AdmiralMessage buildHeaderAppName(String appName) {
        if (getHeader() == null) {
            setHeader(new Header());
        }

        if (getHeader().getParams() == null) {
            getHeader().setParams(new HashMap<>());
        }

        getHeader().getParams().put(AdmiralMessageFieldName.APP_NAME.getValue(), appName);
        return this;
    }

    public AdmiralMessage buildHeaderEnvironment(String env) {
        if (getHeader() == null) {
            setHeader(new Header());
        }

        if (getHeader().getParams() == null) {
            getHeader().setParams(new HashMap<>());
        }

        getHeader().getParams().put(AdmiralMessageFieldName.ENVIRONMENT.getValue(), env);
        return this;
    }

    public AdmiralMessage buildHeaderSendMessageTime(Long sendMessageTime) {
        if (getHeader() == null) {
            setHeader(new Header());
        }
        header.setSendMessageTime(sendMessageTime);
        return this;
    }

    /**
     * The body is kept as given; AdmiralClientEncoder later replaces it with its JSON string when
     * the message is sent.
     */
    public AdmiralMessage buildBody(Object body) {
        this.body = body;
        return this;
    }

    public AdmiralMessage buildCode(int code) {
        this.code = code;
        return this;
    }

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    /**
     * Unlike both create methods, this returns a message with no header; the buildHeader methods
     * add one on first use.
     */
    public static AdmiralMessage joinClusterMessage() {

        return new AdmiralMessage();
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    /**
     * True for a null type, because the prefix test returns false on null.
     */
    public boolean isConfigCenterMessage() {
        return !startsWithIgnoreCase(messageType, REGISTR_MESSAGE_PREFIX);
    }

    /**
     * 以指定字符串开头，大小写不敏感
     *
     * @param str
     * @param prefix
     * @return
     */
    private boolean startsWithIgnoreCase(String str, String prefix) {
        // A null type or prefix never matches, so a message without a type is neither a registry
        // message nor a notify message.
        if (str == null || prefix == null) {
            return false;
        }
        // This is the exact-case fast path. Otherwise only the first prefix.length() characters
        // are lowercased and compared, so "REG_LOOKUP" yields "reg_", which equals the prefix.
        if (str.startsWith(prefix)) {
            return true;
        }
        // Keeps substring from throwing when the type is shorter than the prefix, for example
        // "reg" against "reg_".
        if (str.length() < prefix.length()) {
            return false;
        }
        String lcStr = str.substring(0, prefix.length()).toLowerCase();
        String lcPrefix = prefix.toLowerCase();
        return lcStr.equals(lcPrefix);
    }

    public boolean isRegistryMessage() {
        return startsWithIgnoreCase(messageType, REGISTR_MESSAGE_PREFIX);
    }

    public boolean isRegistryNotifyMessage() {
        return startsWithIgnoreCase(messageType, REGISTR_NOTIFY_MESSAGE_PREFIX);
    }

    @Override
    public String toString() {
        return "AdmiralMessage [header=" + header + ", body=" + body + ", code=" + code + ", messageType="
               + messageType + "]";
    }

}
