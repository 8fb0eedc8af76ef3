/*
 * External storage state: writeable only while it is mounted read-write.
 */
package com.lanveria.app.common;

import com.lanveria.util.SDCardUtil;

public class SDTools {
    public static boolean isExternalStorageWriteable() {
        return SDCardUtil.isSDCardAvailable();
    }
}
