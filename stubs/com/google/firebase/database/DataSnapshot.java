// Stand-in for the Firebase Realtime Database client: an unchanging copy of the data at one place.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    private final String key;
    private final Object node; // a tree node; never changed after it is built

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    /** Last path segment; null for the root. */
    public String getKey() {
        return key;
    }

    /** A Map, List, String, Long, Double or Boolean; null when there is no data. */
    public Object getValue() {
        return Nodes.toValue(node);
    }

    /** The children in key order; empty for a leaf or missing node. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof TreeMap<?, ?> map) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    /** The snapshot of a sub-path such as "a" or "a/b"; its value is null when absent. */
    public DataSnapshot child(String path) {
        List<String> segments = Nodes.split(path);
        String childKey = segments.isEmpty() ? key : segments.get(segments.size() - 1);
        return new DataSnapshot(childKey, Nodes.get(node, segments, 0));
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }
}
