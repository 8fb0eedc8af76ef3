/*
 * Stand-in for the engine's native Lua tables. The engine keeps named tables (groups) of keyed
 * values that both Lua and Java read and write; this keeps them in memory, one map a group, so
 * the Java side runs without the native core. table() and clear() let the start and the tests
 * read and reset what reached Lua.
 */
package com.lanveria.engine.made;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Dict {
    private static final Map<String, Map<String, Object>> sTables = new HashMap<String, Map<String, Object>>();

    private static synchronized Object get(String group, String key) {
        Map<String, Object> table = sTables.get(group);
        return table == null ? null : table.get(key);
    }

    private static synchronized void put(String group, String key, Object value) {
        Map<String, Object> table = sTables.get(group);
        if (table == null) {
            table = new TreeMap<String, Object>();
            sTables.put(group, table);
        }
        table.put(key, value);
    }

    /**
     * A string holding a number counts, as in Lua; anything else gives the default.
     */
    public static int getInt(String group, String key, int defaultValue) {
        Object value = get(group, key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return (int) Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * An absent key reads as the empty string.
     */
    public static String getString(String group, String key) {
        Object value = get(group, key);
        return value == null ? "" : value.toString();
    }

    public static void setInt(String group, String key, int value) {
        put(group, key, value);
    }

    public static void setString(String group, String key, String value) {
        put(group, key, value);
    }

    /**
     * A copy of one table, keys in order; empty when Lua or Java never wrote to it.
     */
    public static synchronized Map<String, Object> table(String group) {
        Map<String, Object> table = sTables.get(group);
        return table == null ? new TreeMap<String, Object>() : new TreeMap<String, Object>(table);
    }

    public static synchronized void clear() {
        sTables.clear();
    }
}
