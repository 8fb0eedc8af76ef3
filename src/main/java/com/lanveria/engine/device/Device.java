/*
 * The engine's device watcher. While the activity is resumed it listens to the battery, so the
 * battery level Lua asks for (GetBatteryLevel) is the latest one; init gives it the activity and
 * the two request codes of its own screens, whose results onActivityResult takes.
 */
package com.lanveria.engine.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class Device {
    private static Device sInstance;
    private Activity mActivity;
    private int mRequestCode = -1;
    private int mSettingsRequestCode = -1;
    private boolean mRegistered = false;
    private volatile int mBatteryLevel = -1;

    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            readBattery(intent);
        }
    };

    public static synchronized Device getInstance() {
        if (sInstance == null) {
            sInstance = new Device();
        }
        return sInstance;
    }

    public void init(Activity activity, int requestCode, int settingsRequestCode) {
        try {
            // a new activity takes over: the earlier one's battery registration ends
            onPause();
        } catch (IllegalArgumentException e) {
            mRegistered = false;
        }
        mActivity = activity;
        mRequestCode = requestCode;
        mSettingsRequestCode = settingsRequestCode;
    }

    public void onResume() {
        if (mActivity != null && !mRegistered) {
            readBattery(mActivity.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
            mRegistered = true;
        }
    }

    public void onPause() {
        if (mActivity != null && mRegistered) {
            mActivity.unregisterReceiver(mBatteryReceiver);
            mRegistered = false;
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return mActivity != null && (requestCode == mRequestCode || requestCode == mSettingsRequestCode);
    }

    /**
     * Battery level in percent: the last broadcast seen, else the battery service's figure; -1
     * when neither knows it.
     */
    public int getBatteryLevel() {
        if (mBatteryLevel < 0 && mActivity != null) {
            BatteryManager bm = (BatteryManager) mActivity.getSystemService(Context.BATTERY_SERVICE);
            int level = bm == null ? -1 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            return Math.max(level, -1);
        }
        return mBatteryLevel;
    }

    private void readBattery(Intent intent) {
        if (intent == null) {
            return;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (level >= 0 && scale > 0) {
            mBatteryLevel = level * 100 / scale;
        }
    }
}
