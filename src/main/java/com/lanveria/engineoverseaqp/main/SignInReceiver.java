/*
 * Receives the daily reminder alarms that Game.setReminder sets: SIGN_TIMER (15:00) posts the
 * sign-in reminder only while today's sign-in is not done (SignInFlag/signstate 0, written by
 * setSignInState), NEWUSER_TIMER (12:00) posts the new-user reminder. notifyReminder is shared
 * with SubsidyReceiver: one notification channel (API 26+), a tap opens the game.
 */
package com.lanveria.engineoverseaqp.main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lanveria.app.debug.Log;

public class SignInReceiver extends BroadcastReceiver {
    public static final String CHANNEL_ID = "lanveria_reminder";
    /**
     * Each id is both the notification id and the PendingIntent request code, so each reminder
     * kind replaces only its own earlier notification and keeps its own tap intent.
     */
    public static final int ID_SIGN_IN = 1;
    public static final int ID_NEW_USER = 2;
    public static final int ID_SUBSIDY = 3;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches neither branch, so nothing is posted.
        String action = intent.getAction();
        Log.d("Reminder", "onReceive " + action);
        if ("SIGN_TIMER".equals(action)) {
            // A missing signstate reads as 0, so a user whose state was never written is still
            // reminded; any other value suppresses the reminder.
            if (context.getSharedPreferences("SignInFlag", 0).getInt("signstate", 0) == 0) {
                notifyReminder(context, ID_SIGN_IN, R.string.lanveria_reminder_sign_title, R.string.lanveria_reminder_sign_text);
            }
        } else if ("NEWUSER_TIMER".equals(action)) {
            notifyReminder(context, ID_NEW_USER, R.string.lanveria_reminder_newuser_title, R.string.lanveria_reminder_newuser_text);
        }
    }

    static void notifyReminder(Context context, int id, int titleRes, int textRes) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // The channel is created on every post from API 26; asking again for an existing id leaves
        // the user's settings for it in place.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.lanveria_reminder_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent open = new Intent(context, Game.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE exists from API 23 and is passed there; FLAG_UPDATE_CURRENT lets a repeat
        // post under the same id reuse the PendingIntent with the current intent.
        PendingIntent tap = PendingIntent.getActivity(context, id, open,
                Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(titleRes))
                .setContentText(context.getString(textRes))
                .setContentIntent(tap)
                .setAutoCancel(true);
        // Posting under an id already shown replaces that notification instead of adding a second
        // one.
        nm.notify(id, builder.build());
    }
}
