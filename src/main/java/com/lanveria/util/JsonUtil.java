/*
 * Turns a map of names to values into the text of a JSON object for Lua. Nested maps and lists
 * become objects and arrays; a null map gives "{}".
 */
package com.lanveria.util;

import com.lanveria.app.debug.Log;

import org.json.JSONObject;

import java.util.Map;

public class JsonUtil {
    private final Map<String, ?> mMap;

    public JsonUtil(Map<String, ?> map) {
        mMap = map;
    }

    @Override
    public String toString() {
        if (mMap == null) {
            return "{}";
        }
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, ?> entry : mMap.entrySet()) {
                json.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
            }
        } catch (Exception e) {
            Log.e("JsonUtil", "toString: " + e);
        }
        return json.toString();
    }
}
