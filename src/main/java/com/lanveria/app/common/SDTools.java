/*
 * External storage state: writeable only while it is mounted read-write.
 */
package com.lanveria.app.common;

import android.os.Environment;

public class SDTools {
    public static boolean isExternalStorageWriteable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
