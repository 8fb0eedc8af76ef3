/*
 * Downloads a file in the background (extras download_path, save_path, start_type), resuming a
 * partial file through DownloadRunnable. Progress goes out as the download_progress broadcast.
 * For start_type 2 (updateAPK) the downloaded APK is then handed to the installer, and Lua gets
 * event updateAPK with {"download_path", "save_path", "result": 1 success, 2 canceled,
 * 3 failed, "install": 1 when the installer was started, else 0}.
 */
package com.lanveria.downloader.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.downloader.util.ApkInstallHelper;
import com.lanveria.downloader.util.DownloadRunnable;
import com.lanveria.downloader.util.LocalBroadcastUtil;

import java.util.HashMap;
import java.util.Map;

public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    public static final int START_TYPE_UPDATE_APK = 2;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String url = intent.getStringExtra("download_path");
        final String savePath = intent.getStringExtra("save_path");
        final int startType = intent.getIntExtra("start_type", 0);
        Log.i(TAG, "download " + url + " -> " + savePath + " type " + startType);
        DownloadRunnable runnable = new DownloadRunnable(url, savePath, 10000, 200, new DownloadRunnable.IDownloadResponse() {
            @Override
            public void onDownloadResult(String u, int result) {
                if (startType == START_TYPE_UPDATE_APK) {
                    boolean install = result == RESULT_SUCCESS && ApkInstallHelper.startInstall(DownloadService.this, savePath);
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("download_path", url);
                    map.put("save_path", savePath);
                    map.put("result", result);
                    map.put("install", install ? 1 : 0);
                    HandlerManager.getHandlerManager().luaCallEventOnLuaThread("updateAPK", map);
                }
                stopSelf(startId);
            }

            @Override
            public void onDownloadProgress(String u, int progress) {
                LocalBroadcastUtil.sendDownloadUpdateBroadcast(progress);
            }
        });
        new Thread(runnable, TAG).start();
        return START_NOT_STICKY;
    }
}
