/*
 * Stand-in for Play services' AdvertisingIdClient: the advertising id of this device, made once
 * (a random UUID) and kept in the app's preferences. Like the real call it blocks, so it refuses
 * the main thread, and it fails when Play services are not available.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        if (GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException("Google Play services not available");
        }
        synchronized (AdvertisingIdClient.class) {
            SharedPreferences sp = context.getSharedPreferences("com.google.android.gms.ads.identifier", 0);
            String id = sp.getString("adid", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                sp.edit().putString("adid", id).commit();
            }
            return new Info(id);
        }
    }

    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
