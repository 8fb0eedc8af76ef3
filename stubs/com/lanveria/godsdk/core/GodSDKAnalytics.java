/*
 * Stand-in for the GodSDK's analytics module (the maker's account, billing, push, analytics and
 * share SDK): counts sessions from the activity's resume and pause (a pause shorter than the
 * continue time keeps the session), in its store on the device.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

public class GodSDKAnalytics {
    private static GodSDKAnalytics sInstance;
    private boolean mDebug;
    private long mSessionContinueMillis = 30 * 1000L;
    private long mPausedAt = -1;
    private boolean mResumed;

    public static synchronized GodSDKAnalytics getInstance() {
        if (sInstance == null) {
            sInstance = new GodSDKAnalytics();
        }
        return sInstance;
    }

    public void setDebugMode(boolean debug) {
        mDebug = debug;
    }

    public void setSessionContinueMillis(long millis) {
        mSessionContinueMillis = millis;
    }

    /**
     * The local SDK has no crash report to send, so crashes are left to the app's own handler.
     */
    public void setCatchUncaughtExceptions(Activity activity, boolean catchThem) {
    }

    /**
     * A resume while resumed (the app may forward one twice) is the same session.
     */
    void sessionResume(Activity activity) {
        long now = SystemClock.elapsedRealtime();
        if (!mResumed && (mPausedAt < 0 || now - mPausedAt > mSessionContinueMillis)) {
            SharedPreferences sp = store(activity);
            sp.edit().putInt("sessions", sp.getInt("sessions", 0) + 1).apply();
            if (mDebug) {
                GodSDK.log().d("analytics session " + sp.getInt("sessions", 0));
            }
        }
        mResumed = true;
    }

    void sessionPause(Activity activity) {
        if (mResumed) {
            mPausedAt = SystemClock.elapsedRealtime();
            mResumed = false;
        }
    }

    private static SharedPreferences store(Context context) {
        return GodSDK.store(context, "godsdk_analytics");
    }
}
