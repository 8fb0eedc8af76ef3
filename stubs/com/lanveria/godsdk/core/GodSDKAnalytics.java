/*
 * STAND-IN for the GodSDK's analytics module (the maker's account, billing, push, analytics and
 * share SDK): counts sessions from the activity's resume and pause (a pause shorter than the
 * continue time keeps the session) and keeps the last uncaught exception, in its store on the
 * device.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

public class GodSDKAnalytics {
    private static GodSDKAnalytics sInstance;
    private boolean mDebug;
    private long mSessionContinueMillis = 30 * 1000L;
    private long mPausedAt = -1;
    private boolean mResumed;
    private boolean mCatching;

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
     * The last crash's stack trace goes to the store under last_crash, then the handler that was
     * there before handles it.
     */
    public void setCatchUncaughtExceptions(Activity activity, boolean catchThem) {
        if (!catchThem || mCatching) {
            return;
        }
        mCatching = true;
        final Context context = activity.getApplicationContext();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                store(context).edit().putString("last_crash", Log.getStackTraceString(e)).commit();
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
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
