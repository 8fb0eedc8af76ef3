/*
 * The current network as one number for Lua: 0 none, 1 wifi, 2 2G, 3 3G, 4 4G, 5 5G, 6 any
 * other connected network (ethernet, a mobile network of unknown generation).
 */
package com.lanveria.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtil {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_OTHER = 6;
    /**
     * Indexed by the values getNetworkType returns, so the order must stay none, wifi, 2G to 5G,
     * other, matching 0 through 6.
     */
    private static final String[] NAMES = {"none", "wifi", "2g", "3g", "4g", "5g", "other"};

    private static NetworkInfo activeInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager reads as no active network, so both public checks then
        // report nothing connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeInfo(context);
        // True only when an active network exists and reports itself connected.
        return info != null && info.isConnected();
    }

    public static int getNetworkType(Context context) {
        NetworkInfo info = activeInfo(context);
        // A network that exists but is not connected counts as none, the same as no network at
        // all.
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return TYPE_WIFI;
        }
        // Any connected network that is neither wifi nor mobile, such as ethernet, reports 6
        // without its subtype being looked at.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return TYPE_OTHER;
        }
        // The mobile subtype picks the generation. IWLAN is grouped with LTE as 4, and any subtype
        // not listed, including an unknown one, falls to 6.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return 4;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 5;
            default:
                return TYPE_OTHER;
        }
    }

    /**
     * "none", "wifi", "2g" ... "other" for a value of getNetworkType.
     */
    public static String getNetworkTypeName(int type) {
        // Values outside 0 to 6, such as -1 or 9, read as "other" rather than throwing.
        return type >= 0 && type < NAMES.length ? NAMES[type] : NAMES[TYPE_OTHER];
    }
}
