/*
 * downloadFile (codes 1218 -> 1219): downloads httpUrl to savePath on a worker thread through
 * DownloadRunnable, resuming a partial file. Progress goes out as the download_progress broadcast
 * (the download-file dialog shows it); the end goes to Lua under callLuaEvent with
 * {"httpUrl", "savePath", "result": 1 success, 2 canceled, 3 failed}.
 */
package com.lanveria.app.file;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.downloader.util.DownloadRunnable;
import com.lanveria.downloader.util.LocalBroadcastUtil;

import java.util.HashMap;
import java.util.Map;

public class FileDownload {
    /** Connect timeout when Lua gives none (DownloadRunnable's own default). */
    static final int DEFAULT_TIMEOUT = 10000;
    static final int PROGRESS_PERIOD = 200;

    public void onDoDownload(final String url, final String savePath, int timeout, final String callLuaEvent) {
        DownloadRunnable runnable = new DownloadRunnable(url, savePath, timeout > 0 ? timeout : DEFAULT_TIMEOUT,
                PROGRESS_PERIOD, new DownloadRunnable.IDownloadResponse() {
            @Override
            public void onDownloadResult(String u, int result) {
                HandlerManager.getHandlerManager().luaCallEventOnLuaThread(callLuaEvent, downloadResult(url, savePath, result));
            }

            @Override
            public void onDownloadProgress(String u, int progress) {
                LocalBroadcastUtil.sendDownloadUpdateBroadcast(progress);
            }
        });
        new Thread(runnable, "FileDownload").start();
    }

    /**
     * The answer {"httpUrl", "savePath", "result"} of a download.
     */
    static Map<String, Object> downloadResult(String url, String savePath, int result) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("httpUrl", url);
        map.put("savePath", savePath);
        map.put("result", result);
        return map;
    }
}
