/*
 * Stand-in for the GodSDK's share module (the maker's account, billing, push, analytics and share
 * SDK). The app shares through its own helpers; it only sets the module's debug mode.
 */
package com.lanveria.godsdk.core;

public class GodSDKShare {
    private static GodSDKShare sInstance;

    public static synchronized GodSDKShare getInstance() {
        if (sInstance == null) {
            sInstance = new GodSDKShare();
        }
        return sInstance;
    }

    /**
     * The module has no work of its own here, so nothing to log.
     */
    public void setDebugMode(boolean debug) {
    }
}
