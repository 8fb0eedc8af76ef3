/*
 * Stand-in for the GodSDK's (the maker's account, billing, push, analytics and share SDK) activity
 * agent: the app forwards its activity's lifecycle here. The local modules need only resume and
 * pause (the analytics session); the rest is written to the SDK's debug log.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Intent;

public class ActivityAgent {
    public static void onCreate(Activity activity) {
        GodSDK.log().d("onCreate " + activity);
    }

    public static void onStart(Activity activity) {
        GodSDK.log().d("onStart");
    }

    public static void onRestart(Activity activity) {
        GodSDK.log().d("onRestart");
    }

    public static void onResume(Activity activity) {
        GodSDKAnalytics.getInstance().sessionResume(activity);
    }

    public static void onPause(Activity activity) {
        GodSDKAnalytics.getInstance().sessionPause(activity);
    }

    public static void onStop(Activity activity) {
        GodSDK.log().d("onStop");
    }

    public static void onDestroy(Activity activity) {
        GodSDK.log().d("onDestroy");
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        GodSDK.log().d("onNewIntent " + intent);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        GodSDK.log().d("onActivityResult " + requestCode + " " + resultCode);
    }
}
