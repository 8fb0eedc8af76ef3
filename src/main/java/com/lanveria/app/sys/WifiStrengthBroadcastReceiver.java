/*
 * Registered by Game for RSSI_CHANGED while resumed; it keeps the latest wifi RSSI (dBm) and its
 * level, 0 to 4, -1 before the first report.
 */
package com.lanveria.app.sys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

public class WifiStrengthBroadcastReceiver extends BroadcastReceiver {
    private static volatile int sRssi = -200;
    private static volatile int sLevel = -1;

    public static int getRssi() {
        return sRssi;
    }

    public static int getLevel() {
        return sLevel;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction())) {
            sRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -200);
            sLevel = WifiManager.calculateSignalLevel(sRssi, 5);
        }
    }
}
