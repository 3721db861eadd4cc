/*
 * Static registry of notification callbacks, keyed by path and then by event type. Each pair holds
 * at most one callback, and a later put replaces the earlier one. Both map levels are concurrent
 * maps.
 */
package com.priberix.admiral.client.register;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SubscribeTable {

    private static Map<String, Map<RegistryEventType, NotifyCallback>> SUBSCRIBED_MAP = new ConcurrentHashMap<String, Map<RegistryEventType, NotifyCallback>>();

    public static void put(String path, RegistryEventType registryEventType, NotifyCallback callback) {
        // The inner map is created with putIfAbsent and then read back, so threads racing on a new
        // path share one map.
        if (SUBSCRIBED_MAP.get(path) == null) {
            SUBSCRIBED_MAP.putIfAbsent(path, new ConcurrentHashMap<RegistryEventType, NotifyCallback>());
        }

        Map<RegistryEventType, NotifyCallback> callbacksOfPath = SUBSCRIBED_MAP.get(path);
        callbacksOfPath.put(registryEventType, callback);
    }

    public static NotifyCallback get(String path, RegistryEventType registryEventType) {
        // A lookup on an unknown path also creates an empty inner map for it before returning
        // null.
        if (SUBSCRIBED_MAP.get(path) == null) {
            SUBSCRIBED_MAP.putIfAbsent(path, new ConcurrentHashMap<RegistryEventType, NotifyCallback>());
            return null;
        }

        return SUBSCRIBED_MAP.get(path).get(registryEventType);
    }

    public static NotifyCallback remove(String path, RegistryEventType registryEventType) {
        // The inner map is kept even when its last callback is removed.
        if (SUBSCRIBED_MAP.get(path) == null) {
            return null;
        }

        return SUBSCRIBED_MAP.get(path).remove(registryEventType);
    }
}
