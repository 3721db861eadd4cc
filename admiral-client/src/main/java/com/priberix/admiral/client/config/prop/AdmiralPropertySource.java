/*
 * Wraps a Properties object under a name; AdmiralPropertySources uses that name to find the
 * source.
 */
package com.priberix.admiral.client.config.prop;

import java.util.Properties;

/**
 * 具名的配置来源
 *
 */
public class AdmiralPropertySource {

    private final String name;

    private final Properties source;

    public AdmiralPropertySource(String name, Properties source) {
        this.name = name;
        this.source = source;
    }

    public String getName() {
        return name;
    }

    public String getProperty(String key) {
        // Properties.getProperty returns null for a missing key, which resolvers treat as "not
        // here".
        return source.getProperty(key);
    }
}
