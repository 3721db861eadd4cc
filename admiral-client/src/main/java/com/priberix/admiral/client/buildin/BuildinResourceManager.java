/*
 * Holds built-in resources in a static map, filled once at class load with a Logback listener, and
 * hands each one to an ObjectManager when init runs.
 */
package com.priberix.admiral.client.buildin;

import com.priberix.admiral.client.buildin.logger.LogbackListener;
import com.priberix.admiral.client.config.manage.ObjectManager;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * description: 管理内置的管理资源，如：logger
 *
 */
public class BuildinResourceManager {


    private static final Logger LOGGER = LoggerFactory.getLogger(BuildinResourceManager.class);

    /**
     * Keys only name entries; init passes just the values.
     */
    private static final Map<String, Object> BUILD_IN_RESOURCES_MAP = new HashMap<>();

    static {

        BUILD_IN_RESOURCES_MAP.put("logger", new LogbackListener());

    }

    /**
     * Each call to init calls registerBuildin again for every entry, since the static map is
     * shared.
     */
    public static void init(ObjectManager objectManager) {
        for (Object buildinResource : BUILD_IN_RESOURCES_MAP.values()) {
            objectManager.registerBuildin(buildinResource);
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Intialized build-in resources manager.");
        }

    }
}
