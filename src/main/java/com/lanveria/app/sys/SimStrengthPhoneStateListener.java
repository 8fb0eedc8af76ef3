/*
 * Game listens with it for signal strengths (LISTEN_SIGNAL_STRENGTHS) while resumed; it keeps
 * the latest mobile signal level, 0 (none) to 4 (great), -1 before the first report.
 */
package com.lanveria.app.sys;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

public class SimStrengthPhoneStateListener extends PhoneStateListener {
    private static volatile int sLevel = -1;

    public static int getLevel() {
        return sLevel;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        if (signalStrength != null) {
            sLevel = signalStrength.getLevel();
        }
    }
}
