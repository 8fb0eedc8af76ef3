/*
 * The customer service chat (enterServiceChat). The chat is the service's web page: enter opens
 * the JSON's url in the in-app web page, with the JSON's other fields (the player's details) added
 * as query parameters. Lua hears the result through Game's code 1279 (onCustomerServiceCallBack)
 * as JSON {"action":"enter","status":1|0} when the chat opens or cannot, and
 * {"action":"exit","status":1} when the player closes it.
 */
package com.lanveria.entity.service;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.lanveria.app.debug.Log;
import com.lanveria.engineoverseaqp.main.Game;
import com.lanveria.engineoverseaqp.main.GameActivity;
import com.lanveria.extension.WebPage;
import com.lanveria.util.JsonUtil;

import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONObject;

public class ServiceHelper {
    private static final String TAG = "ServiceHelper";
    private static ServiceHelper sInstance;
    private Dialog mChat;

    public static synchronized ServiceHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ServiceHelper();
        }
        return sInstance;
    }

    /**
     * Called when the game activity is set up: a chat left open by an earlier activity is closed.
     */
    public void init() {
        if (mChat != null && mChat.isShowing()) {
            mChat.dismiss();
        }
        mChat = null;
    }

    public void enter(String json) {
        String url = null;
        try {
            JSONObject param = new JSONObject(json);
            Uri.Builder builder = Uri.parse(param.getString("url")).buildUpon();
            Iterator<String> keys = param.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!"url".equals(key)) {
                    builder.appendQueryParameter(key, param.optString(key));
                }
            }
            url = builder.build().toString();
        } catch (Exception e) {
            Log.e(TAG, "bad param: " + json);
        }
        if (TextUtils.isEmpty(url) || GameActivity.mActivity == null) {
            result("enter", 0);
            return;
        }
        TreeMap<String, Object> page = new TreeMap<String, Object>();
        page.put("url", url);
        mChat = WebPage.load(GameActivity.mActivity, new JsonUtil(page).toString(), new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                mChat = null;
                result("exit", 1);
            }
        });
        result("enter", mChat != null ? 1 : 0);
    }

    private void result(String action, int status) {
        TreeMap<String, Object> map = new TreeMap<String, Object>();
        map.put("action", action);
        map.put("status", status);
        Handler handler = Game.getGameHandler();
        if (handler != null) {
            handler.obtainMessage(1279, new JsonUtil(map).toString()).sendToTarget();
        }
    }
}
