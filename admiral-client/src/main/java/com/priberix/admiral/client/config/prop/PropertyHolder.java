/*
 * Declares what a configuration holder must offer: loading from a remote source or from given
 * local locations, each reporting success as a boolean. It takes separate dynamic and static item
 * lists, and reads and writes single values with a version. It builds key/value maps, query rows
 * and Properties views, and can persist or clear what it holds.
 */
package com.priberix.admiral.client.config.prop;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 配置项持有者
 *
 */
public interface PropertyHolder {

    boolean loadFromRemote();

    boolean loadFromLocal(String... locations);

    void setDynamicConfigItems(List<Map<String, Object>> dynamicConfigItems);

    void setStaticConfigItems(List<Map<String, Object>> staticConfigItems);

    String getValue(String key);

    Map<String, String> buildKeyValueMap();

    Map<String, String> buildAllKeyValueMap();

    Map<String, String> buildKeyValueMap(List<Object> keys);

    List<Map<String, String>> buildQueryResult();

    List<Map<String, String>> buildQueryResult(List<Object> keys, String configRangeKey);

    void setValue(String key, String value, String version);

    /**
     * Unlike setValue, this also takes the item's range key, its type and an unusable flag.
     */
    void insertOrUpdateValue(String key, String value, String version, String configRangeKey, String confType, boolean unusable);

    Map<String, Map<String, String>> getDynamicVersion();

    void persist();

    boolean isSupportRemoteLoad();

    void appendToReplace(Map prop);

    Properties buildProperties();

    Properties buildLocalProperties();

    Properties buildDynamicProperties();

    Properties buildStaticProperties();

    void clear();
}
