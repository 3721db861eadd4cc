/*
 * Holds pending registry task events by request id so that the reply handler can remove and
 * complete the matching one. The map is synchronized and bounded. Once a put makes it exceed 1024
 * entries, the entry inserted earliest is evicted, so the oldest unanswered request is dropped
 * when the 1025th arrives.
 */
package com.priberix.admiral.client.register;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 注册中心TaskEvent对象缓存
 */
public class RegistryTaskEventCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegistryTaskEventCache.class);

    private static final int CACHE_SIZE = 1024;

    private static final Map<String, TaskEvent> TASK_EVENT_CACHE = Collections.synchronizedMap(
            new LinkedHashMap<String, TaskEvent>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, TaskEvent> eldest) {
                    return size() > CACHE_SIZE;
                }
            });

    public static void put(String requestId, TaskEvent taskEvent) {
        // Null events are refused, so a null from remove always means there was no entry.
        if (taskEvent == null) {
            LOGGER.warn("TaskEvent with request id {} is null, can not be cache", requestId);
            return;
        }

        TASK_EVENT_CACHE.put(requestId, taskEvent);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Cache a task event {} with request id {}", taskEvent, requestId);
        }
    }

    public static TaskEvent get(String key) {
        return TASK_EVENT_CACHE.get(key);
    }

    public static TaskEvent remove(String key) {
        return TASK_EVENT_CACHE.remove(key);
    }
}
