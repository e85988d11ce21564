/*
 * Keeps one string map per thread. initializeMap creates it, setMapValue writes only after that,
 * so earlier writes are dropped, get returns the map or null, and clear removes it so that a
 * reused thread starts with no map.
 */
package com.melrerel.rattletrap.common;

import java.util.HashMap;
import java.util.Map;

public class ThreadLocalUtil {

    private static final ThreadLocal<Map<String, String>> threadLocals = new ThreadLocal<>();

    public static void initializeMap() {
        if (threadLocals.get() == null) {
            threadLocals.set(new HashMap<>());
        }
    }

    public static void setMapValue(String key, String value) {
        if (threadLocals.get() != null) {
            threadLocals.get().put(key, value);
        }
    }

    public static Map<String, String> get() {
        return threadLocals.get();
    }

    public static void set(HashMap<String, String> map) {
        threadLocals.set(map);
    }

    public static void clear() {
        threadLocals.remove();
    }
}
