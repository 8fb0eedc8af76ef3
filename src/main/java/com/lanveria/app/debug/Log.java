/*
 * The app's log: each call goes to android.util.Log while the switch is on. Lua turns it on and
 * off through refreshPlatformLogSwitch.
 */
package com.lanveria.app.debug;

public class Log {
    private static volatile boolean sLogSwitch = true;

    public static void setLogSwitch(boolean on) {
        sLogSwitch = on;
    }

    public static void d(String tag, String msg) {
        if (sLogSwitch) {
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (sLogSwitch) {
            android.util.Log.e(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (sLogSwitch) {
            android.util.Log.i(tag, String.valueOf(msg));
        }
    }

    public static void v(String tag, String msg) {
        if (sLogSwitch) {
            android.util.Log.v(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (sLogSwitch) {
            android.util.Log.w(tag, String.valueOf(msg));
        }
    }
}
