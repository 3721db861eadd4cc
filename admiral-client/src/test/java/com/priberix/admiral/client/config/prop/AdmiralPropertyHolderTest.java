/*
 * Drives AdmiralPropertyHolder with hand-built config-item maps: one test writes values and
 * reloads them into fresh holders with local properties last or first, one reads dynamic versions
 * grouped by range key, and one filters a view query by range. Each holder gets a LOCAL context
 * for app holder-app in group g1, the names the range keys below refer to.
 */
package com.priberix.admiral.client.config.prop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.priberix.admiral.client.AdmiralClientContext;
import com.priberix.admiral.client.ClientEnvironment;
import com.priberix.admiral.client.ClientLaunchMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The holder's rules: range-key priority, source order, persistence, versions and view queries.
 */
public class AdmiralPropertyHolderTest {

    private static AdmiralPropertyHolder holder(boolean localPropsFirst) {
        return new AdmiralPropertyHolder(new AdmiralClientContext("holder-app", "key", "secret", ClientEnvironment.TEST, "zone1",
                "g1", ClientLaunchMode.LOCAL, localPropsFirst));
    }

    /**
     * Builds an item as the holder reads it; dynamicVersion is 'v-' plus the value, so a version
     * in an assertion points back to the item it came from.
     */
    private static Map<String, Object> item(String key, String value, String rangeKey) {
        Map<String, Object> item = new HashMap<>();
        item.put("configKey", key);
        item.put("configValue", value);
        item.put("configRangeKey", rangeKey);
        item.put("dynamicVersion", "v-" + value);
        item.put("unusable", false);
        return item;
    }

    @Test
    public void persistedItemsReloadWithRangePriorityAndLocalOrder() {
        AdmiralPropertyHolder writer = holder(false);
        writer.setStaticConfigItems(new ArrayList<>(Arrays.asList(item("k", "static", "{@group}#g1"), item("only.static", "static", "{@group}#g1"))));
        writer.insertOrUpdateValue("k", "application", "1", "{@application}#holder-app", "properties", false);
        writer.insertOrUpdateValue("k", "group", "1", "{@group}#g1", "properties", false);
        writer.insertOrUpdateValue("k", "namespace", "1", "{@namespace}#ns", "properties", false);
        // Four values for k: the static one and the dynamic application, group and namespace ones;
        // the group one wins.
        assertEquals("group", writer.getValue("k"));

        AdmiralPropertyHolder localLast = holder(false);
        // A fresh holder finds what the writer left behind, so its k resolves to group too.
        assertTrue(localLast.loadFromLocal());
        assertEquals("group", localLast.getValue("k"));
        localLast.appendToReplace(Collections.singletonMap("only.static", "local"));
        // With local properties last, the local value 'local' for only.static loses to the static
        // item.
        assertEquals("static", localLast.getValue("only.static"));

        AdmiralPropertyHolder localFirst = holder(true);
        localFirst.loadFromLocal();
        localFirst.appendToReplace(Collections.singletonMap("only.static", "local"));
        // With local properties first the same map wins, while k, which the map lacks, keeps its
        // group value.
        assertEquals("local", localFirst.getValue("only.static"));
        assertEquals("group", localFirst.getValue("k"));
    }

    @Test
    public void dynamicVersionSkipsUnusableAndIgnoredItems() {
        AdmiralPropertyHolder holder = holder(false);
        Map<String, Object> unusable = item("b", "2", "{@application}#holder-app");
        unusable.put("unusable", true);
        Map<String, Object> ignored = item("c", "3", "{@application}#holder-app");
        ignored.put("ignoreSendVersion", true);
        // Key a appears under two range keys; b is unusable and c asks to be left out of the
        // versions.
        holder.setDynamicConfigItems(Arrays.asList(item("a", "1", "{@application}#holder-app"), unusable, ignored, item("a", "4", "{@group}#g1")));

        Map<String, Map<String, String>> versions = holder.getDynamicVersion();
        // Expected: the application range maps only a to v-1 and the group range maps a to v-4,
        // with b and c absent.
        assertEquals(Collections.singletonMap("a", "v-1"), versions.get("{@application}#holder-app"));
        assertEquals(Collections.singletonMap("a", "v-4"), versions.get("{@group}#g1"));
        assertEquals(2, versions.size());
    }

    @Test
    public void queryResultKeepsItemsAtOrAboveTheRange() {
        AdmiralPropertyHolder holder = holder(false);
        holder.setDynamicConfigItems(Arrays.asList(item("a", "group", "{@group}#g1"), item("a", "application", "{@application}#holder-app"),
                item("a", "project", "{@project}#p"), item("b", "other", "{@group}#g1")));

        // Asking for key a at the application range: the project item is dropped, the group and
        // application ones stay, and b is dropped because it was not asked for.
        List<Map<String, String>> result = holder.buildQueryResult(Arrays.<Object>asList("a"), "{@application}#holder-app");
        assertEquals(2, result.size());
        for (Map<String, String> entry : result) {
            assertEquals("a", entry.get("configKey"));
            assertFalse("project".equals(entry.get("configValue")));
        }
    }
}
