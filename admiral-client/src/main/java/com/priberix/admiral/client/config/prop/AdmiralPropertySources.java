/*
 * Keeps property sources in priority order, with index 0 the highest. Sources can be inserted at
 * either end, or before, after or in place of a source found by name.
 */
package com.priberix.admiral.client.config.prop;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 有序的配置来源列表，排在前面的优先
 *
 */
public class AdmiralPropertySources {

    /**
     * The copy-on-write list lets resolvers iterate over a snapshot while sources are added or
     * replaced.
     */
    private final List<AdmiralPropertySource> sources = new CopyOnWriteArrayList<>();

    public void addFirst(AdmiralPropertySource source) {
        sources.add(0, source);
    }

    public void addLast(AdmiralPropertySource source) {
        sources.add(source);
    }

    public void addBefore(String relativeName, AdmiralPropertySource source) {
        // Throws IllegalArgumentException if no source has that name.
        sources.add(indexOf(relativeName), source);
    }

    public void addAfter(String relativeName, AdmiralPropertySource source) {
        // With sources [a, b], addAfter("a", x) gives [a, x, b].
        sources.add(indexOf(relativeName) + 1, source);
    }

    public void replace(String name, AdmiralPropertySource source) {
        sources.set(indexOf(name), source);
    }

    public List<AdmiralPropertySource> getSources() {
        // Returns the live list, not a copy.
        return sources;
    }

    private int indexOf(String name) {
        for (int i = 0; i < sources.size(); i++) {
            // If several sources share a name, the first one wins.
            if (sources.get(i).getName().equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Property source named " + name + " does not exist");
    }
}
