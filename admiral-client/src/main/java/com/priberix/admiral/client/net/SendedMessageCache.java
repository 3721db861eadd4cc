/*
 * Keeps recently sent messages in one shared, size-bounded map keyed by request ID, so a later
 * reply can look up its request with get or drop it with remove. generateRequestId supplies random
 * UUID keys, and put stores only messages whose header carries a request ID.
 */
package com.priberix.admiral.client.net;

import com.priberix.admiral.client.transport.protocol.AdmiralMessage;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 缓存已发送的Request信息
 * 以RequestId做key
 */
public class SendedMessageCache {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SendedMessageCache.class);
    
    private static final int CACHE_SIZE = 1024;//缓存条目数为1024条
    
    /**
     * 线程安全的LinkedHashMap，超出容量时淘汰最旧的条目
     */
    private static final Map<String, AdmiralMessage> SEND_MESSAGE_CACHE =
            Collections.synchronizedMap(new LinkedHashMap<String, AdmiralMessage>() {
                // LinkedHashMap calls this after each insert, and returning true once size reaches
                // 1025 drops the oldest-inserted entry, so at most 1024 remain. Because the map
                // keeps insertion order, get does not refresh an entry's age.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, AdmiralMessage> eldest) {
                    // 只要size()不大于CACHE_SIZE就返回false，不去除旧的元素，
                    // 从而只保存最近的CACHE_SIZE个元素。
                    return size() > CACHE_SIZE;
                }
            });
    
    /**
     * 生成Request的uuid
     */
    public static String generateRequestId() {
        
        return UUID.randomUUID().toString();
    }
    
    /**
     * 放入缓存
     */
    public static void put(AdmiralMessage value) {
        
        // Messages without a header or request ID are only logged and never cached; a repeated ID
        // replaces the earlier message.
        if (value != null && value.getHeader() != null && value.getHeader().getRequestId() != null) {
            SEND_MESSAGE_CACHE.put(value.getHeader().getRequestId(), value);
            
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cached a sending massage {}", value);
            }
            
        } else {
            
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Message {} can not be cache", value);
            }
        }
    }
    
    public static AdmiralMessage get(String key) {
        return SEND_MESSAGE_CACHE.get(key);
    }
    
    public static AdmiralMessage remove(String key) {
        return SEND_MESSAGE_CACHE.remove(key);
    }
}
