/*
 * Code 1220: downloads a zip into the folder savePath (as the URL's file name, resumed through
 * DownloadRunnable), unzips it there with ZipUtil and deletes the archive. Lua gets event
 * FileUnZip with {"httpUrl", "savePath", "result": 1 unzipped, 2 canceled, 3 failed}.
 */
package com.lanveria.app.file;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.downloader.util.DownloadRunnable;
import com.lanveria.downloader.util.LocalBroadcastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUnZip {
    public static final String EVENT = "FileUnZip";

    public void doDownLoad(final String url, final String savePath, int timeout) {
        String name = url.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        final File zipFile = new File(savePath, name.length() > 0 ? name : "download.zip");
        DownloadRunnable runnable = new DownloadRunnable(url, zipFile.getPath(),
                timeout > 0 ? timeout : FileDownload.DEFAULT_TIMEOUT, FileDownload.PROGRESS_PERIOD,
                new DownloadRunnable.IDownloadResponse() {
            @Override
            public void onDownloadResult(String u, int result) {
                // Only a finished download is unzipped; canceled and failed results go to Lua
                // unchanged.
                if (result == RESULT_SUCCESS) {
                    boolean unzipped = false;
                    // try-with-resources closes the archive stream before the delete below.
                    try (InputStream in = new FileInputStream(zipFile)) {
                        unzipped = new ZipUtil().Unzip(in, savePath);
                    } catch (IOException e) {
                        Log.e(EVENT, "unzip " + zipFile + ": " + e);
                    }
                    // The archive is deleted whether or not unzipping worked, so no zip is left in
                    // savePath.
                    zipFile.delete();
                    // A download that succeeded is still reported as failed when Unzip returns
                    // false, for an empty or unreadable zip, or when opening it throws.
                    result = unzipped ? RESULT_SUCCESS : RESULT_FAILED;
                }
                // The answer carries savePath, the folder, not the archive's own path.
                HandlerManager.getHandlerManager().luaCallEventOnLuaThread(EVENT, FileDownload.downloadResult(url, savePath, result));
            }

            @Override
            public void onDownloadProgress(String u, int progress) {
                LocalBroadcastUtil.sendDownloadUpdateBroadcast(progress);
            }
        });
        new Thread(runnable, "FileUnZip").start();
    }
}
