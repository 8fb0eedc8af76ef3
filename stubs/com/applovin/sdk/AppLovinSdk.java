/*
 * Stand-in for AppLovin's AppLovinSdk: one SDK object per process holding the targeting data,
 * the settings and the mediation provider; initializeSdk answers on the main thread with the
 * configuration (the device's country).
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class AppLovinSdk {
    private static AppLovinSdk sInstance;
    private final TargetingData targetingData = new TargetingData();
    private final Settings settings = new Settings();
    private String mediationProvider;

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
        mediationProvider = provider;
    }

    /** Keywords for the ad requests; the local ad has no ad server to send them to. */
    public static final class TargetingData {
        private final List<String> keywords = new ArrayList<String>();

        public synchronized void setKeywords(List<String> list) {
            keywords.clear();
            keywords.addAll(list);
        }

        public synchronized void clearAll() {
            keywords.clear();
        }
    }

    public static final class Settings {
        private boolean muted;

        public void setMuted(boolean muted) {
            this.muted = muted;
        }
    }
}
