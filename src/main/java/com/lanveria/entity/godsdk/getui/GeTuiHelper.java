/*
 * The GeTui push client id for Lua. The GodSDK push module keeps the id it was given in its store
 * (godsdk_push, clientId); at start, before push is turned on again, the id saved last time is
 * sent to Lua as getGetuiClientIdForLua, as Game.sendPushTokenToLua sends the Firebase token.
 */
package com.lanveria.entity.godsdk.getui;

import android.content.Context;
import android.text.TextUtils;

import com.lanveria.app.core.HandlerManager;

import java.util.HashMap;
import java.util.Map;

public class GeTuiHelper {
    private static final String PUSH_STORE = "godsdk_push";

    /**
     * Nothing is sent on the first start, when no id has been saved yet.
     */
    public static void loadLastClientId(Context context) {
        String clientId = context.getSharedPreferences(PUSH_STORE, Context.MODE_PRIVATE).getString("clientId", "");
        if (TextUtils.isEmpty(clientId)) {
            return;
        }
        Map<String, Object> userData = new HashMap<String, Object>();
        userData.put("pushName", "getui");
        userData.put("clientId", clientId);
        HandlerManager.getHandlerManager().luaCallEventOnLuaThread("getGetuiClientIdForLua", userData);
    }
}
