/*
 * Wraps a map from string keys to integer values, with checks for emptiness, key presence and
 * size.
 */
package com.rennebex.netbox.vperf.result.model;

import java.util.HashMap;
import java.util.Map;

public class Expected {
    private Map<String, Integer> data = new HashMap<>();

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public boolean hasKey(String key) {
        // A key stored with a null value counts as absent.
        return data.get(key) != null;
    }

    public void put(String key, Integer value) {
        data.put(key, value);
    }

    public int count() {
        return data.size();
    }

    public void clear() {
        data.clear();
    }
}
