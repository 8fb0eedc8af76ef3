/*
 * The manifest's Application: it keeps itself so that code without a context at hand can reach
 * the application context.
 */
package com.lanveria.app;

import android.app.Application;

public class LanveriaApplication extends Application {
    private static LanveriaApplication sApplication;

    public static LanveriaApplication getMyApplication() {
        return sApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
    }
}
