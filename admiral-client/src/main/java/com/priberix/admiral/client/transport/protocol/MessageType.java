/*
 * Lists the message kinds exchanged between client and server, each with a lowercase value equal
 * to its lowercased constant name. Constants whose value starts with "reg_" are registry types,
 * and those starting with "reg_notification_" are registry notifications.
 */
package com.priberix.admiral.client.transport.protocol;

/**
 * Admiral消息类型
 * 通过消息头定义
 *
 */
public enum MessageType {
    /** Server与Client心跳消息 */
    HEARTBEAT("heartbeat"),

    /** Client向Server注册 */
    REGISTER_TO_SERVER("register_to_server"),

    /** Client获取初始化(动态/静态)配置项 */
    GET_INIT_CONFIG_DATA("get_init_config_data"),

    /** Client获取Server高可用节点对列表 */
    GET_SERVER_NODES("get_server_nodes"),

    /** Server通知Client配置项数据刷新 */
    CONFIG_DATA_CHANGE("config_data_change"),

    /** 客户端请求错误消息 */
    ERROR_MESSAGE("error_message"),

    /** 请求响应 */
    REQUEST_RESPONSE("request_response"),
    
    /** client与server心跳检测 */
    CLIENT_HEARTBEAT("client_heartbeat"),
    
    VIEW_CLIENT_CONFIG_DATA("view_client_config_data"),
    
    /**
     * Because these names start with REG_, the case-insensitive prefix check in AdmiralMessage
     * classes them as registry messages.
     */
    REG_DELETE_TOPIC("reg_delete_topic"),

    REG_LOOKUP("reg_lookup"),

    REG_GET_CHILDREN("reg_get_children"),

    REG_PUBLISH("reg_publish"),

    REG_SUBSCRIBE("reg_subscribe"),

    REG_UNSUBSCRIBE("reg_unsubscribe"),
    
    /**
     * These four names also match the longer notification prefix checked by
     * isRegistryNotifyMessage.
     */
    REG_NOTIFICATION_DATA_CHANGED("reg_notification_data_changed"),
    
    REG_NOTIFICATION_CHILDREN_CHANGED("reg_notification_children_changed"),
    
    REG_NOTIFICATION_TOPIC_CREATED("reg_notification_topic_created"),
    
    REG_NOTIFICATION_TOPIC_DELETED("reg_notification_topic_deleted");

    private String value;

    private MessageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Upper-cases the text and looks the constant up by name, so "reg_lookup" and "REG_LOOKUP"
     * both give REG_LOOKUP. A null value throws NullPointerException, and an unknown one throws
     * IllegalArgumentException from valueOf.
     */
    public static MessageType parse(String value) {
        return MessageType.valueOf(value.toUpperCase());
    }
}
