/*
 * Stand-in for Firebase's FirebaseMessaging: getToken gives this install's registration token,
 * made on the device the first time (a random instance id and a digest of it with the package
 * and the Android id) and kept in the app's preferences; no network. The Task fails when no
 * application is running.
 */
package com.google.firebase.messaging;

import android.app.Application;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import com.google.android.gms.tasks.Task;

import java.security.MessageDigest;
import java.security.SecureRandom;

public class FirebaseMessaging {
    private static FirebaseMessaging sInstance;

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    public Task<String> getToken() {
        Task<String> task = new Task<String>();
        try {
            task.setResult(token());
        } catch (Exception e) {
            task.setException(e);
        }
        return task;
    }

    private synchronized String token() throws Exception {
        Application app = (Application) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        if (app == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        SharedPreferences sp = app.getSharedPreferences("com.google.firebase.messaging", 0);
        String token = sp.getString("token", null);
        if (token == null) {
            byte[] id = new byte[16];
            new SecureRandom().nextBytes(id);
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            String iid = Base64.encodeToString(id, flags);
            String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((iid + app.getPackageName() + androidId).getBytes("UTF-8"));
            token = iid + ":APA91b" + Base64.encodeToString(digest, flags);
            sp.edit().putString("token", token).commit();
        }
        return token;
    }
}
