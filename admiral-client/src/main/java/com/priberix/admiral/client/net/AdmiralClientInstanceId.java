/*
 * Holds one instance code per JVM, computed once when the class initializes and logged at info
 * level; both getters return it, one with the application name appended.
 */
package com.priberix.admiral.client.net;

import com.priberix.admiral.client.utils.InstanceInfoUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admiral客户端连接实例ID
 * 为每一个JVM生成的实例ID
 */
public class AdmiralClientInstanceId {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(AdmiralClientInstanceId.class);
    
    /**
     * JVM Admiral client实例ID
     */
    private static String CLIENT_INSTANCE_ID = InstanceInfoUtils.getJvmInstanceCode();

    static {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("##### Admiral client instanceID: {}", CLIENT_INSTANCE_ID);
        }
    }
    
    /**
     * 不需要new对象 
     * 必须使用static来访问
     */
    private AdmiralClientInstanceId() {
    
    }
    
    /**
     * 获取Admiral的客户端实例ID
     */
    public static String getClientInstanceId() {
        return CLIENT_INSTANCE_ID;
    }
    
    /**
     * 返回客户端实例ID + 应用名
     */
    public static String getClientInstanceId(String appName) {
        // No separator is added, so an ID "abc" with appName "demo" gives "abcdemo".
        return CLIENT_INSTANCE_ID + appName;
    }
    
}
