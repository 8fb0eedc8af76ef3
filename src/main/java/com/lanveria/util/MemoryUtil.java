/*
 * Device memory for Lua: getAvailMemoryForLua answers the event getAvailMemoryForLua with the
 * free memory in MB, getMemoryInfo gives total, free (MB) and the low-memory flag.
 */
package com.lanveria.util;

import android.app.ActivityManager;
import android.content.Context;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.engine.made.AppActivity;

import java.util.HashMap;
import java.util.Map;

public class MemoryUtil {
    /**
     * Bytes per MB. The divisions below truncate, so 1,610,612,999 bytes report as 1536.
     */
    private static final long MB = 1024 * 1024;

    public static Map<String, Object> getMemoryInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("totalMem", info.totalMem / MB);
        map.put("availMem", info.availMem / MB);
        // Lua gets the low-memory flag as 1 or 0 rather than a boolean.
        map.put("lowMemory", info.lowMemory ? 1 : 0);
        return map;
    }

    public static void getAvailMemoryForLua() {
        Map<String, Object> map = new HashMap<String, Object>();
        // Reads memory through the running activity and sends only the free figure to the Lua
        // event of the same name, as JSON text such as {"availMem":1536}.
        map.put("availMem", getMemoryInfo(AppActivity.getInstance()).get("availMem"));
        HandlerManager.getHandlerManager().luaCallEvent("getAvailMemoryForLua", new JsonUtil(map).toString());
    }
}
