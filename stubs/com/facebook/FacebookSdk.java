/*
 * Stand-in for the Facebook SDK's FacebookSdk: keeps the application context that the local
 * sign-in and share use for their stored account and token.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class FacebookSdk {
    private static Context sContext;

    public static synchronized void sdkInitialize(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * The local store of the signed-in account; throws when sdkInitialize has not run, as the
     * SDK does.
     */
    public static synchronized SharedPreferences store() {
        if (sContext == null) {
            throw new FacebookException("The SDK has not been initialized, call sdkInitialize first");
        }
        return sContext.getSharedPreferences("com.facebook.standin", Context.MODE_PRIVATE);
    }
}
