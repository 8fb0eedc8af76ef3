/*
 * Stand-in for the GodSDK's push module (the maker's account, billing, push, analytics and share
 * SDK, whose push runs on GeTui): turnOnPush registers the device with the push service, which
 * gives it a client id. The id is made on the device once and kept in the module's store
 * (godsdk_push, clientId), where the app reads the last one at its next start.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.SharedPreferences;

import com.lanveria.godsdk.callback.PushListener;

import java.util.UUID;

public class GodSDKPush {
    static final String STORE = "godsdk_push";
    static final String KEY_CLIENT_ID = "clientId";
    private static GodSDKPush sInstance;
    private PushListener mListener;
    private boolean mDebug;

    public static synchronized GodSDKPush getInstance() {
        if (sInstance == null) {
            sInstance = new GodSDKPush();
        }
        return sInstance;
    }

    public void setPushListener(PushListener listener) {
        mListener = listener;
    }

    public void setDebugMode(boolean debug) {
        mDebug = debug;
    }

    public void turnOnPush(Activity activity) {
        SharedPreferences sp = GodSDK.store(activity, STORE);
        String clientId = sp.getString(KEY_CLIENT_ID, "");
        if (clientId.isEmpty()) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_CLIENT_ID, clientId).apply();
        }
        sp.edit().putBoolean("on", true).apply();
        if (mDebug) {
            GodSDK.log().d("push on, clientId " + clientId);
        }
    }
}
