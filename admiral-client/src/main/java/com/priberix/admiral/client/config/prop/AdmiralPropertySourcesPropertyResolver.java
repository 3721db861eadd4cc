/*
 * Resolves a key by scanning the sources in list order and returning the first non-null value.
 * Priority therefore comes entirely from the order AdmiralPropertySources keeps.
 */
package com.priberix.admiral.client.config.prop;

/**
 * 依次在配置来源中查找，返回第一个来源中的值
 *
 */
public class AdmiralPropertySourcesPropertyResolver {

    private final AdmiralPropertySources propertySources;

    public AdmiralPropertySourcesPropertyResolver(AdmiralPropertySources propertySources) {
        this.propertySources = propertySources;
    }

    public String getProperty(String key) {
        for (AdmiralPropertySource source : propertySources.getSources()) {
            String value = source.getProperty(key);
            // Only null means "absent", so an empty string in a higher source still wins; with [s1
            // lacking the key, s2 holding "x"] the result is "x".
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
