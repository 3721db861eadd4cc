/*
 * Orders configuration items and builds the "rangeKey#value" strings that carry their scope. The
 * part of a range key before the first '#' is parsed into a ConfigType, whose declaration order
 * NAMESPACE < PROJECT < APPLICATION < GROUP sets its rank. orderByConfigKeyAndRangeKey sorts items
 * by config key and, within one key, puts the higher-ranked range first.
 */
package com.priberix.admiral.client.utils;

import com.priberix.admiral.client.transport.protocol.AdmiralMessageFieldName;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PropertiesUtils {
    
    private static String CONNECTOR_KEY = "#";

    public static int compareTo(String rangeKey1, String rangeKey2) {
        String[] split1 = rangeKey1.split(CONNECTOR_KEY);
        String[] split2 = rangeKey2.split(CONNECTOR_KEY);
        
        ConfigType configType1 = ConfigType.parse(split1[0]);
        ConfigType configType2 = ConfigType.parse(split2[0]);
        
        return configType1.compareTo(configType2);
    }
    
    /**
     * 构造唯一标识
     * 优先级：前者优先级低于后者作为唯一标识时。
     * group > application > project > namespace
     * 
     * 格式『配置范围Key#配置值』
     * 
     *
     * @param configRangeKey
     * @param configValue
     * @return
     */
    public static String buildConfigRangeUnique(String configRangeKey, String configValue) {
        // For example, ("{@project}", "demo") gives "{@project}#demo"; compareTo later reads only
        // the segment before the first '#'.
        StringBuilder configRangeUnique = new StringBuilder();
        return configRangeUnique.append(configRangeKey).append(CONNECTOR_KEY).append(configValue).toString();
    }

    /**
     * 动态配置项默认压顺序
     * Group、Application、Project、Namespace
     *
     */
    public static void orderByConfigKeyAndRangeKey(List<Map<String, Object>> configItems) {
        // A null list is left as it is; an item without a config key makes the comparator throw
        // NullPointerException.
        if (configItems == null) {
            return;
        }

        // 默认最低优先级（值大的优先级高）
        Collections.sort(configItems, new Comparator<Map<String, Object>>() {

            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                String configKey1 = (String)o1.get(AdmiralMessageFieldName.CONFIG_KEY.getValue());
                String configKey2 = (String)o2.get(AdmiralMessageFieldName.CONFIG_KEY.getValue());

                // Config keys sort ascending in natural string order, and ties fall through to the
                // range comparison.
                int result = configKey1.compareTo(configKey2);

                if (result == 0) {
                    String configRangeKey1 = (String)o1.get(AdmiralMessageFieldName.CONFIG_RANGE_KEY.getValue());
                    String configRangeKey2 = (String)o2.get(AdmiralMessageFieldName.CONFIG_RANGE_KEY.getValue());
                    // The arguments are swapped so the higher-ranked range sorts first; for the
                    // same key, a {@group} item comes before a {@namespace} item.
                    return compareTo(configRangeKey2, configRangeKey1);
                }
                return result;
            }
        });
    }
    
    
    /**
     * 配置范围
     *
     */
    public enum ConfigType {
        /** 公共 */
        NAMESPACE((byte)0),
        /** 项目 */
        PROJECT((byte)1),
        /** 应用 */
        APPLICATION((byte)2),
        /** 组 */
        GROUP((byte)3);

        private final byte id;

        ConfigType(byte id) {
            this.id = id;
        }

        public byte getId() {
            return id;
        }

        /**
         * Maps a stored id back to its constant; the ids follow declaration order, but the ranking
         * in compareTo uses the ordinal, not this id.
         */
        public static ConfigType read(byte id) {
            switch (id) {
                case 0:
                    return NAMESPACE;
                case 1:
                    return PROJECT;
                case 2:
                    return APPLICATION;
                case 3:
                    return GROUP;
                default:
                    throw new IllegalArgumentException("Unknown config type [" + id + "]");
            }
        }

        public static ConfigType parse(String value) {
            // Lowercasing with Locale.ROOT makes the match case-insensitive, so "{@GROUP}" parses
            // to GROUP; an error message shows the lowercased text.
            value = value.toLowerCase(Locale.ROOT);
            if ("{@namespace}".equalsIgnoreCase(value)) {
                return NAMESPACE;
            } else if ("{@project}".equalsIgnoreCase(value)) {
                return PROJECT;
            } else if ("{@application}".equalsIgnoreCase(value)) {
                return APPLICATION;
            } else if ("{@group}".equalsIgnoreCase(value)) {
                return GROUP;
            } else {
                throw new IllegalArgumentException("Unknown config type [" + value + "]");
            }
        }
    }
}
