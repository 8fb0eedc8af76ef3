/*
 * The engine's HTTP GET requests. HandleTimeout takes GameActivity.AppHandler's code 5, an update
 * GET that timed out (arg1 = the request's id, obj = its url or tag), and tells Lua on its thread:
 * event onHttpGetTimeout {id, request}.
 */
package com.lanveria.engine.made;

import android.os.Message;

import com.lanveria.app.core.HandlerManager;

import java.util.HashMap;
import java.util.Map;

public class AppHttpGet {
    public static void HandleTimeout(Message msg) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", msg.arg1);
        map.put("request", msg.obj == null ? "" : String.valueOf(msg.obj));
        HandlerManager.getHandlerManager().luaCallEventOnLuaThread("onHttpGetTimeout", map);
    }
}
