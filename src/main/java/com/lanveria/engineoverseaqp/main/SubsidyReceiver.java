/*
 * Receives SUBSIDY_TIMER, the alarm that SubsidyPush (state 1) sets through
 * Game.sendBankruptMessage, and posts the subsidy reminder.
 */
package com.lanveria.engineoverseaqp.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SubsidyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("SUBSIDY_TIMER".equals(intent.getAction())) {
            SignInReceiver.notifyReminder(context, SignInReceiver.ID_SUBSIDY,
                    R.string.lanveria_reminder_subsidy_title, R.string.lanveria_reminder_subsidy_text);
        }
    }
}
