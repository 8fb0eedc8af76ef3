/*
 * The bridge between the Java side and Lua. getParam reads what Lua put in Dict for a call,
 * luaCallEvent hands an event and its JSON to Lua, and handler runs the work behind the message
 * codes that the activity and LuaCallManager pass on.
 *
 * Lua convention: luaCallEvent(event, data) writes the event name to Dict group LuaEventCall,
 * key LuaEventCall, and the JSON (or "" for none) to group event, key event + "_result", then
 * calls the Lua function event_call, which reads both.
 */
package com.lanveria.app.core;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.lanveria.app.debug.Log;
import com.lanveria.app.sys.GameSystemInfo;
import com.lanveria.engine.common.UploadDumpFile;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.Sys;
import com.lanveria.engineoverseaqp.main.Game;
import com.lanveria.godsdk.core.GodSDKIAP;
import com.lanveria.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class HandlerManager {
    private static final String TAG = "HandlerManager";
    public static final String kLuaEventCall = "LuaEventCall";
    public static final String kCallEventFunction = "event_call";
    public static final String kResultPostfix = "_result";
    public static final String kParamPostfix = "_parm";

    /**
     * Names under which the upload calls read their params and answer; LuaCallManager renames
     * them to the callback that Lua asks for.
     */
    public static String kUploadHeadImage = "UploadHeadImage";
    public static String kUploadQuestionImage = "UploadQuestionImage";

    private static HandlerManager sHandlerManager;

    public static synchronized HandlerManager getHandlerManager() {
        if (sHandlerManager == null) {
            sHandlerManager = new HandlerManager();
        }
        return sHandlerManager;
    }

    /**
     * The parameter that Lua put in Dict group name, key name + "_parm"; "" when there is none.
     */
    public String getParam(String name) {
        return Dict.getString(name, name + kParamPostfix);
    }

    /**
     * With keys, the JSON object of those entries of group name; without, getParam(name).
     */
    public String getParam(String name, String[] keys) {
        if (keys == null || keys.length == 0) {
            return getParam(name);
        }
        JSONObject json = new JSONObject();
        try {
            for (String key : keys) {
                json.put(key, Dict.getString(name, key));
            }
        } catch (JSONException e) {
            Log.e(TAG, "getParam " + name + ": " + e);
        }
        return json.toString();
    }

    public void luaCallEvent(String event, String data) {
        Log.d(TAG, "luaCallEvent " + event + " " + data);
        Dict.setString(kLuaEventCall, kLuaEventCall, event);
        Dict.setString(event, event + kResultPostfix, data == null ? "" : data);
        Sys.callLua(kCallEventFunction);
    }

    /**
     * luaCallEvent with the map as JSON, on the Lua thread.
     */
    public void luaCallEventOnLuaThread(final String event, Map<String, Object> map) {
        final String json = new JsonUtil(map).toString();
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            Log.w(TAG, "no game to tell " + event + " " + json);
            return;
        }
        activity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                luaCallEvent(event, json);
            }
        });
    }

    /**
     * Named events from the activity: onNewIntent tells Lua the new intent's action and link.
     */
    public void handle(String name, Object data) {
        if ("onNewIntent".equals(name) && data instanceof Intent) {
            Intent intent = (Intent) data;
            JSONObject json = new JSONObject();
            try {
                json.put("action", intent.getAction() == null ? "" : intent.getAction());
                json.put("data", intent.getDataString() == null ? "" : intent.getDataString());
            } catch (JSONException e) {
                Log.e(TAG, name + ": " + e);
            }
            luaCallEvent(name, json.toString());
        }
    }

    /**
     * data is the call's JSON (or an Intent for 1225); callLuaEvent names the event to answer
     * with where the caller gives one.
     */
    public void handler(int code, Object data, String callLuaEvent) {
        Log.d(TAG, "handler " + code + " " + data);
        switch (code) {
            case 4:
                luaCallEvent("onKeyBack", null);
                break;
            case 82:
                luaCallEvent("onKeyMenu", null);
                break;
            case 512:
            case 513:
            case 519:
            case 523:
            case 524:
            case 1010:
            case 1112:
            case 1225:
            case 1227:
            case 1245:
                GameSystemInfo.handler(code, data);
                break;
            case 710:
            case 711:
            case 712:
            case 713:
            case 714:
            case 715:
            case 716:
            case 717:
            case 718:
            case 719: {
                // Carrier pay: the IAPPayInfo JSON goes to the GodSDK billing under its pmode, or
                // the pay_pmode Lua set for GodSDK pay; the answer reaches Lua as payResult.
                String payInfo = data == null ? "" : data.toString();
                String pmode = Dict.getString("lanveria_godsdk", "pay_pmode");
                try {
                    pmode = new JSONObject(payInfo).optString("pmode", pmode);
                } catch (JSONException e) {
                    Log.e(TAG, "carrier pay " + code + ": bad IAPPayInfo " + payInfo);
                }
                GodSDKIAP.getInstance().requestPay(AppActivity.getInstance(), payInfo, pmode);
                break;
            }
            case 1218: {
                // downloadFile: the JSON's httpUrl, savePath, timeout go to Game's 1219 (FileDownload).
                Bundle bundle = new Bundle();
                try {
                    JSONObject json = new JSONObject(data == null ? "" : data.toString());
                    bundle.putString("httpUrl", json.optString("httpUrl"));
                    bundle.putString("savePath", json.optString("savePath"));
                    bundle.putInt("timeout", json.optInt("timeout"));
                } catch (JSONException e) {
                    Log.e(TAG, "downloadFile: bad param " + data);
                }
                bundle.putString("callLuaEvent", callLuaEvent);
                Message msg = new Message();
                msg.what = 1219;
                msg.setData(bundle);
                Game.getGameHandler().sendMessage(msg);
                break;
            }
            case 1224:
                UploadDumpFile.getInstance().uploadDumps(data == null ? "" : data.toString());
                break;
            case 1248:
                UploadDumpFile.getInstance().uploadLog(data == null ? "" : data.toString());
                break;
            default:
                Log.w(TAG, "no work for code " + code);
                break;
        }
    }
}
