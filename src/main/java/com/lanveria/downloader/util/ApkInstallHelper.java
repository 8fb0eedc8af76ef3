/*
 * Hands an APK file to the system installer: a content URI from the app's FileProvider (authority
 * package + ".fileprovider", in the manifest) in an ACTION_VIEW intent. installApk is code 1208
 * (installAPK, JSON {"apk_path"}); Lua gets its callLuaEvent with {"apk_path", "result": 1 when
 * the installer was started, else 0}.
 */
package com.lanveria.downloader.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import androidx.core.content.FileProvider;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ApkInstallHelper {
    private static final String TAG = "ApkInstallHelper";
    public static final String APK_MIME = "application/vnd.android.package-archive";

    public static void installApk(Context context, Message msg) {
        String event = msg.getData().getString("callLuaEvent", "installAPK");
        String apkPath = "";
        try {
            apkPath = new JSONObject(msg.getData().getString("data")).optString("apk_path");
        } catch (Exception e) {
            Log.e(TAG, "bad installAPK param: " + msg.getData().getString("data"));
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("apk_path", apkPath);
        map.put("result", startInstall(context, apkPath) ? 1 : 0);
        HandlerManager.getHandlerManager().luaCallEventOnLuaThread(event, map);
    }

    /**
     * Starts the system installer on the APK at path; false when there is no such file or no
     * installer could be started.
     */
    public static boolean startInstall(Context context, String path) {
        File apk = new File(path);
        if (path.length() == 0 || !apk.isFile()) {
            Log.e(TAG, "no APK at " + path);
            return false;
        }
        try {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, APK_MIME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "install " + path + ": " + e);
            return false;
        }
    }
}
