/*
 * Location for the embedded web page's getGeolocation: the permission check and request, and the
 * best last known fix of the device's location providers.
 */
package com.lanveria.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanveria.app.debug.Log;

public class LocationUtils {
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * A fix this much newer wins over a more accurate older one.
     */
    private static final long NEWER_WINS_MS = 2 * 60 * 1000;

    /**
     * True when fine or coarse location is granted.
     */
    public static boolean checkSelfPermission(Activity activity) {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public static void requestPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, PERMISSIONS, requestCode);
    }

    /**
     * The most accurate last known location among the providers, unless another one is much
     * newer; null when there is none or no permission.
     */
    public static Location getBestLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location;
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                Log.w("LocationUtils", "no permission for " + provider);
                continue;
            }
            if (location != null && isBetter(location, best)) {
                best = location;
            }
        }
        return best;
    }

    private static boolean isBetter(Location location, Location best) {
        if (best == null) {
            return true;
        }
        long newer = location.getTime() - best.getTime();
        if (newer > NEWER_WINS_MS) {
            return true;
        }
        if (newer < -NEWER_WINS_MS) {
            return false;
        }
        return location.getAccuracy() < best.getAccuracy();
    }
}
