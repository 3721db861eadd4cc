/*
 * Fixes the JSON key that every protocol field uses on the wire, so message builders and parsers
 * share one spelling, and parse maps a key back to its constant.
 */
package com.priberix.admiral.client.transport.protocol;

/**
 * Admiral消息字段名称
 *
 */
public enum AdmiralMessageFieldName {
    /** 应用名称 */
    APP_NAME("appName"),

    /** auth key: 用于校验app身份 */
    AUTHORIZATION_KEY("authorizationKey"),

    /** 环境：环境 */
    ENVIRONMENT("env"),

    /** 组名称 */
    GROUP_NAME("group"),

    /** 动态配置项Key */
    CONFIG_KEY("configKey"),

    /** 动态配置项范围标识 */
    CONFIG_RANGE_KEY("configRangeKey"),

    /** 动态配置项值 */
    CONFIG_VALUE("configValue"),

    /** 配置项版本号 */
    VERSION("dynamicVersion"),

    /** 配置项退订标识 */
    UNUSABLE("unusable"),

    /** 通知客户端View配置项忽略版本号 */
    IGNORE_SEND_VERSION("ignoreSendVersion"),

    /** 是否静态配置项 */
    STATIC("static"),

    /** 动态配置项列表 */
    DYNAMIC_CONFIG_ITEMS("dynamicConfigItems"),

    /** 静态配置项列表 */
    STATIC_CONFIG_ITEMS("staticConfigItems"),

    /** 最优连接节点列表 */
    OPTIMAL_CONNECT_NODES("optimalConnectNodes"),

    /** 集群节点列表 */
    CLUSTER_NODES("clusterNodes"),

    /**
     * 获取View配置项：请求参数名
     */
    VIEW_CONFIG_KEYS_PARAM("keys"),

    /**
     * Key of the payload object; JsonParser reads app nodes and node lists beneath it.
     */
    BODY("body"),

    IP("ip"),

    PORT("port"),

    DATA_CENTER("dataCenter"),
    
    CODE("code"),
    
    /** 配置类型 */
    CONFIG_TYPE("configType");

    /**
     * Wire key, set only by the constructor.
     */
    private String value;

    private AdmiralMessageFieldName(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches the wire key first and then falls back to the constant name. parse("env") gives
     * ENVIRONMENT through the key. parse("environment") misses every key and resolves to
     * ENVIRONMENT after upper-casing. An unknown word makes valueOf throw
     * IllegalArgumentException.
     */
    public static AdmiralMessageFieldName parse(String value) {
        for (AdmiralMessageFieldName fieldName : values()) {
            if (fieldName.value.equals(value)) {
                return fieldName;
            }
        }
        return AdmiralMessageFieldName.valueOf(value.toUpperCase());
    }
}
