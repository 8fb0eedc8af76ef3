/*
 * Stand-in for SafeDK's logger, which the ad-safety SDK injects into launch calls. It writes the
 * line to the Android log.
 */
package com.safedk.android.utils;

public class Logger {
    public static void d(String msg) {
        android.util.Log.d("SafeDK", msg);
    }
}
