/*
 * Stand-in for Firebase's FirebaseAnalytics: checks the event name as Firebase does (1 to 40
 * letters, digits or underscores, starting with a letter; others are dropped) and records each
 * event as one JSON line in the app's files folder (LOG_FILE), the parameters keeping their
 * types: numbers stay numbers, strings stay strings.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

public final class FirebaseAnalytics {
    public static final String LOG_FILE = "firebase_events.log";
    private final Context context;

    private FirebaseAnalytics(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics(context);
    }

    public void logEvent(String name, Bundle params) {
        if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_]{0,39}")) {
            android.util.Log.w("FA", "event name dropped: " + name);
            return;
        }
        synchronized (FirebaseAnalytics.class) {
            try (Writer out = new FileWriter(new File(context.getFilesDir(), LOG_FILE), true)) {
                JSONObject values = new JSONObject();
                if (params != null) {
                    for (String key : params.keySet()) {
                        values.put(key, params.get(key));
                    }
                }
                out.write(new JSONObject().put("event", name).put("params", values)
                        .put("time", System.currentTimeMillis()).toString() + "\n");
            } catch (Exception e) {
                android.util.Log.w("FA", "event " + name + " not recorded: " + e);
            }
        }
    }
}
