/*
 * Stand-in for the AppsFlyer SDK's AppsFlyerLib: records each event it is given, with the
 * customer id set last, as one JSON line in the app's files folder (LOG_FILE), where the SDK
 * would queue it for upload.
 */
package com.appsflyer;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class AppsFlyerLib {
    public static final String LOG_FILE = "appsflyer_events.log";
    private static AppsFlyerLib sInstance;
    private String customerId;

    public static synchronized AppsFlyerLib getInstance() {
        if (sInstance == null) {
            sInstance = new AppsFlyerLib();
        }
        return sInstance;
    }

    /** Sets the id sent with every later event and logs the start of a session. */
    public void setCustomerIdAndLogSession(String id, Context context) {
        customerId = id;
        logEvent(context, "af_session", null);
    }

    public synchronized void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        try (Writer out = new FileWriter(new File(context.getFilesDir(), LOG_FILE), true)) {
            JSONObject line = new JSONObject();
            line.put("event", eventName);
            line.put("values", eventValues == null ? new JSONObject() : new JSONObject(eventValues));
            line.put("customer_user_id", customerId == null ? "" : customerId);
            line.put("time", System.currentTimeMillis());
            out.write(line.toString() + "\n");
        } catch (IOException | org.json.JSONException e) {
            android.util.Log.w("AppsFlyer", "event " + eventName + " not recorded: " + e);
        }
    }
}
