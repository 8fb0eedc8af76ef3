/*
 * Stand-in for AppLovin's AppLovinSdk: one SDK object per process; initializeSdk answers on the
 * main thread with the configuration (the device's country). The local ad has no ad server, so
 * the targeting keywords, the settings and the mediation provider are taken and not kept.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

public final class AppLovinSdk {
    private static AppLovinSdk sInstance;
    private final TargetingData targetingData = new TargetingData();
    private final Settings settings = new Settings();

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppLovinSdk();
        }
        return sInstance;
    }

    public static void initializeSdk(Context context, final SdkInitializationListener listener) {
        final String country = Locale.getDefault().getCountry();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSdkInitialized(new AppLovinSdkConfiguration(country));
            }
        });
    }

    public TargetingData getTargetingData() {
        return targetingData;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setMediationProvider(String provider) {
    }

    public static final class TargetingData {
        public void setKeywords(List<String> list) {
        }

        public void clearAll() {
        }
    }

    public static final class Settings {
        public void setMuted(boolean muted) {
        }
    }
}
