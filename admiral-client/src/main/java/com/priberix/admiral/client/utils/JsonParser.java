/*
 * Static helpers that turn JSON replies into client data: configuration item lists taken from an
 * app's entry under the body key, and server node lists built from a reply whose code must be OK.
 * Config items come back as the maps fastjson produced, and entries that are not objects are
 * dropped. convertToConfigItems and convertToAddressList log malformed input and answer with a
 * possibly empty list, and with null or empty text they return null.
 */
package com.priberix.admiral.client.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.priberix.admiral.client.net.AdmiralNode;
import com.priberix.admiral.client.transport.protocol.AdmiralMessage;
import com.priberix.admiral.client.transport.protocol.AdmiralMessageCode;
import com.priberix.admiral.client.transport.protocol.AdmiralMessageFieldName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Json解析器
 *
 */
public class JsonParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonParser.class);

    /**
     * 转换为List<配置项>
     *
     * @param jsonStr
     * @return List<Map<配置项KEY, 配置项值>>
     */
    public static List<Map<String, Object>> convertToConfigItems(String jsonStr, boolean isDynamic, String appName) {
        // Reads body.<appName>.dynamicConfigItems or staticConfigItems, depending on isDynamic.
        // Null or empty text returns null, so callers can tell it apart from an empty list.
        if (jsonStr != null && jsonStr.length() > 0) {
            List<Map<String, Object>> result = new ArrayList<>();
            JSONObject initConfigDataJson = null;

            try {
                initConfigDataJson = JSONObject.parseObject(jsonStr);
            } catch (Exception e) {
                LOGGER.error(String.format("Parse the configuration items [%s] json error : ", isDynamic), e);
                return result;
            }

            // Any failure while walking the body, the app and its item array is logged and yields
            // the empty list. An app that is absent from the body also yields the empty list.
            try {
                JSONObject appNode = initConfigDataJson.getJSONObject(AdmiralMessageFieldName.BODY.getValue())
                    .getJSONObject(appName);

                if (appNode == null) {
                    return result;
                }

                if (isDynamic) {
                    return convert(appNode.getJSONArray(AdmiralMessageFieldName.DYNAMIC_CONFIG_ITEMS.getValue()));
                }
                return convert(appNode.getJSONArray(AdmiralMessageFieldName.STATIC_CONFIG_ITEMS.getValue()));
            } catch (Exception e) {
                LOGGER.error(String.format("Parse the configuration items [%s] app node error : ", isDynamic), e);
                return result;
            }
        }

        return null;
    }

    /**
     * Unlike convertToConfigItems, this method ignores appName and merges the chosen item array of
     * every app under the body into one list. Nothing here is caught, so bad JSON or a missing
     * body throws to the caller.
     */
    public static List<Map<String, Object>> convertToConfigItem(String jsonStr, boolean isDynamic, String appName) {
        List<Map<String, Object>> result = new ArrayList<>();

        JSONObject initConfigDataJson = JSONObject.parseObject(jsonStr);
        JSONObject jsonObject = initConfigDataJson.getJSONObject(AdmiralMessageFieldName.BODY.getValue());
        Iterator<Map.Entry<String, Object>> iterator = jsonObject.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            // Each body entry must be a JSON object; otherwise the cast throws ClassCastException.
            JSONObject value = (JSONObject) next.getValue();

            JSONArray configItems = null;
            if (isDynamic) {
                configItems = value.getJSONArray(AdmiralMessageFieldName.DYNAMIC_CONFIG_ITEMS.getValue());
            } else {
                configItems = value.getJSONArray(AdmiralMessageFieldName.STATIC_CONFIG_ITEMS.getValue());
            }

            // Apps without the requested array are skipped.
            if (configItems == null) {
                continue;
            }
            for (Object object : configItems) {
                if (object instanceof Map) {
                    result.add((Map)object);
                }
            }
        }
        return result;
    }

    /**
     * Keeps only elements that are maps, which fastjson's JSONObject is: [{"key":"a"}, "x", 3]
     * yields one map.
     */
    private static List<Map<String, Object>> convert(JSONArray configItems) {
        List<Map<String, Object>> result = new ArrayList<>();

        for (Object object : configItems) {
            if (object instanceof Map) {
                result.add((Map)object);
            }
        }
        return result;
    }

    /**
     * 转换为List<Address>
     *
     * @param jsonStr
     * @param isOptimal
     * @return List<Address>
     */
    public static List<AdmiralNode> convertToAddressList(String jsonStr, boolean isOptimal) {
        // Parses the whole reply as an AdmiralMessage and reads optimalConnectNodes when isOptimal
        // is true, else clusterNodes. Null or empty text returns null.
        if (jsonStr != null && jsonStr.length() > 0) {
            AdmiralMessage result = JSON.parseObject(jsonStr, AdmiralMessage.class);

            // A non-OK code is not logged here; it is thrown as IllegalStateException to the
            // caller.
            if (result.getCode() != AdmiralMessageCode.OK) {
                throw new IllegalStateException("Error code :" + result.getCode());
            }

            JSONObject body = (JSONObject)result.getBody();

            List<AdmiralNode> nodes = new ArrayList<>();
            // Errors inside the loop are logged, and the nodes gathered so far are returned. If
            // the third entry is not an object, the cast fails and the first two nodes come back.
            try {
                JSONArray connectNodes;
                if (isOptimal) {
                    connectNodes = body.getJSONArray(AdmiralMessageFieldName.OPTIMAL_CONNECT_NODES.getValue());
                } else {
                    connectNodes = body.getJSONArray(AdmiralMessageFieldName.CLUSTER_NODES.getValue());
                }
                for (Object object : connectNodes) {
                    // Null array slots are skipped rather than turned into nodes.
                    if (object == null) {
                        continue;
                    }

                    JSONObject jsonObject = (JSONObject)object;

                    // getIntValue returns 0 when the port key is absent, so such a node carries
                    // port 0.
                    nodes.add(new AdmiralNode(jsonObject.getString(AdmiralMessageFieldName.IP.getValue()),
                        jsonObject.getIntValue(AdmiralMessageFieldName.PORT.getValue())));
                }
            } catch (Exception e) {
                LOGGER.error("Parse the "
                             + (isOptimal ? AdmiralMessageFieldName.OPTIMAL_CONNECT_NODES.getValue()
                                 : AdmiralMessageFieldName.CLUSTER_NODES.getValue()) + " list error : ",
                    e);
            }
            return nodes;
        }
        return null;
    }

}
