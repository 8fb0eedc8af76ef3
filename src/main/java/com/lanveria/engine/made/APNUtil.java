/*
 * Network checks of the engine: isActiveNetworkAvailable looks at the network the system routes
 * through, isNetworkAvailable at whether any network at all is connected.
 */
package com.lanveria.engine.made;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanveria.util.NetworkUtil;

public class APNUtil {
    public static boolean isActiveNetworkAvailable(Context context) {
        return NetworkUtil.isNetworkAvailable(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] infos = cm == null ? null : cm.getAllNetworkInfo();
        if (infos != null) {
            for (NetworkInfo info : infos) {
                if (info != null && info.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }
}
