/*
 * The toast Lua shows with ShowToast (code 1243). One toast at a time: a new message replaces
 * the one still on screen instead of queueing behind it.
 */
package com.lanveria.widget;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class LanveriaToast {
    private static LanveriaToast sInstance;
    private Toast mToast;

    public static synchronized LanveriaToast getInstance() {
        if (sInstance == null) {
            sInstance = new LanveriaToast();
        }
        return sInstance;
    }

    /**
     * duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG; an empty message shows nothing.
     */
    public void show(Context context, String msg, int duration) {
        if (context == null || TextUtils.isEmpty(msg)) {
            return;
        }
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context.getApplicationContext(), msg, duration);
        mToast.show();
    }
}
