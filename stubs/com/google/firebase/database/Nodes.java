// Stand-in for the Firebase Realtime Database client: helpers for the in-memory tree (no server).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tree is made of TreeMap nodes (children in key order) and leaf values (String, Long,
 * Double, Boolean). Nodes are never changed once built: a write copies the maps along its path,
 * so a snapshot can keep a node as it is and stays unchanged by later writes.
 */
final class Nodes {
    private Nodes() {}

    /** Integer keys first in numeric order, then the other keys as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    /** The key as an int if it is written as one ("7", "-3"; not "07" or "+7"), else null. */
    static Integer intKey(String key) {
        try {
            int n = Integer.parseInt(key);
            return String.valueOf(n).equals(key) ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** "a/b/c" -> [a, b, c]; empty segments (leading, trailing or doubled slashes) are dropped. */
    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) segments.add(s);
        }
        return segments;
    }

    /** Turns a written value into tree form; null for null and for empty maps/lists. */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Long
                || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // A whole number comes back as a Long, as it does from the server.
            boolean whole = d == Math.rint(d) && d >= -0x1p63 && d < 0x1p63;
            return whole ? (Object) (long) d : (Object) d;
        }
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!(e.getKey() instanceof String key) || key.isEmpty() || key.contains("/")) {
                    throw new IllegalArgumentException("Invalid key: " + e.getKey());
                }
                putChild(node, key, normalize(e.getValue()));
            }
        } else if (value instanceof List<?> list) {
            for (int i = 0; i < list.size(); i++) putChild(node, String.valueOf(i), normalize(list.get(i)));
        } else {
            throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
        }
        return node.isEmpty() ? null : node;
    }

    private static void putChild(TreeMap<String, Object> node, String key, Object child) {
        if (child == null) node.remove(key); else node.put(key, child);
    }

    /** Returns a copy of node with path (from index i) set to value (null deletes). */
    @SuppressWarnings("unchecked")
    static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        // Deleting below a leaf or a missing node changes nothing.
        if (value == null && !(node instanceof TreeMap)) return node;
        TreeMap<String, Object> copy = node instanceof TreeMap
                ? new TreeMap<>((TreeMap<String, Object>) node)
                : new TreeMap<>(KEY_ORDER);
        String key = path.get(i);
        putChild(copy, key, put(copy.get(key), path, i + 1, value));
        return copy.isEmpty() ? null : copy;
    }

    /** The node at path (from index i), or null. */
    static Object get(Object node, List<String> path, int i) {
        for (; i < path.size(); i++) {
            if (!(node instanceof TreeMap<?, ?> map)) return null;
            node = map.get(path.get(i));
        }
        return node;
    }

    /** Converts a node to what getValue() hands out: a fresh List or LinkedHashMap, or the leaf. */
    static Object toValue(Object node) {
        if (!(node instanceof TreeMap<?, ?> map)) return node;
        int max = -1;
        boolean allIndexes = true;
        for (Object k : map.keySet()) {
            Integer n = intKey((String) k);
            if (n == null || n < 0) { allIndexes = false; break; }
            max = Math.max(max, n);
        }
        // Non-negative integer keys filling at least half of 0..max read back as a list.
        if (allIndexes && 2L * map.size() >= max + 1L) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(null);
            map.forEach((k, v) -> list.set(Integer.parseInt((String) k), toValue(v)));
            return list;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((k, v) -> result.put((String) k, toValue(v)));
        return result;
    }

    /** True when one path is the other or lies below it. */
    static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }
}
