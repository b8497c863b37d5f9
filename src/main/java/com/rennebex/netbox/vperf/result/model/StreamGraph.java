/*
 * Keeps lists of GraphData under string keys in a HashMap, with helpers to read, create, merge and
 * remove those lists. Because the map is a HashMap, "first" in firstKey and popFirst means first
 * in hash iteration order, not insertion order.
 */
package com.rennebex.netbox.vperf.result.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StreamGraph implements Serializable {
    private Map<String, List<GraphData>> data = new HashMap<>();

    public List<GraphData> get(String key) {
        // Returns null for a missing key, unlike getOrEmpty and getOrCreate.
        return data.get(key);
    }

    public List<GraphData> getOrEmpty(String key) {
        List<GraphData> graphData = data.get(key);
        // The empty list given for a missing key is not stored, so adding to it leaves the map
        // unchanged; use getOrCreate to keep it.
        return graphData == null ? new ArrayList<>() : graphData;
    }

    public void put(String key, List<GraphData> graphData) {
        data.put(key, graphData);
    }

    public List<GraphData> getOrCreate(String key) {
        List<GraphData> graphData = data.get(key);
        if (graphData == null) {
            graphData = new ArrayList<>();
            data.put(key, graphData);
        }

        return graphData;
    }

    public List<GraphData> getAllData() {

        // Concatenates every key's list, in map iteration order, into a new list; the GraphData
        // objects are the same references, not copies.
        Iterator<List<GraphData>> iterator = data.values().iterator();
        List<GraphData> list = new ArrayList<>();
        while (iterator.hasNext()) {

            list.addAll(iterator.next());
        }

        return list;
    }

    public int size() {
        return data.size();
    }

    public Set<String> keys() {
        return data.keySet();
    }

    public String firstKey() {
        Set<String> set = keys();
        if (set.isEmpty()) {
            return null;
        }

        return set.iterator().next();
    }

    /**
     * Returns the live map, so changes made through it change this graph.
     */
    public Map<String, List<GraphData>> getData() {
        return data;
    }

    /**
     * Removes the first key in iteration order and returns its list, or a new empty list when
     * nothing is stored.
     */
    public List<GraphData> popFirst() {
        if (data.isEmpty()) {
            return new ArrayList<>();
        }

        Iterator<String> iterator = data.keySet().iterator();
        if (iterator.hasNext()) {
            String key = iterator.next();
            List<GraphData> graphData = data.get(key);
            data.remove(key);
            return graphData;
        }

        return new ArrayList<>();
    }

    public void clear() {
        data.clear();
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }
}
