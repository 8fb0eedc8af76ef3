/*
 * Crash dumps and their upload. execute(activity, "1") turns dumps on: an uncaught exception is
 * written (thread, time, stack) to a file in the dump folder (files/dump) before the previous
 * handler ends the process. uploadDumpFile (code 1224, JSON {"url"}) posts each dump to the URL
 * and deletes the ones the server took; Lua gets event uploadDumpFile with {"result": 1 when every
 * dump went (or there was none), else 0, "count": dumps sent}. uploadLogFile (code 1248, JSON
 * {"url", "path": the log file}) posts the log file; Lua gets event uploadLogFile with
 * {"result": 1 or 0, "path"}. Files go as multipart/form-data, field "file".
 */
package com.lanveria.engine.common;

import android.app.Activity;

import com.lanveria.app.LanveriaApplication;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.app.image.UploadFeedbackImage;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UploadDumpFile {
    private static final String TAG = "UploadDumpFile";
    private static UploadDumpFile sInstance;
    private boolean mEnabled;

    public static synchronized UploadDumpFile getInstance() {
        if (sInstance == null) {
            sInstance = new UploadDumpFile();
        }
        return sInstance;
    }

    public static File getDumpDir() {
        return new File(LanveriaApplication.getMyApplication().getFilesDir(), "dump");
    }

    /**
     * "1" turns crash dumps on (once a process); anything else leaves them as they are.
     */
    public synchronized void execute(Activity activity, String enable) {
        if (!"1".equals(enable) || mEnabled) {
            return;
        }
        mEnabled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                File dir = getDumpDir();
                dir.mkdirs();
                try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash_" + System.currentTimeMillis() + ".txt")))) {
                    out.println("thread: " + thread.getName());
                    out.println("time: " + new Date());
                    e.printStackTrace(out);
                } catch (Exception ignored) {
                }
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }

    public void uploadDumps(final String json) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = urlOf(json);
                File[] dumps = getDumpDir().listFiles();
                int sent = 0;
                int total = dumps == null ? 0 : dumps.length;
                for (int i = 0; i < total; i++) {
                    if (upload(url, dumps[i]) && dumps[i].delete()) {
                        sent++;
                    }
                }
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("result", sent == total && url.length() > 0 ? 1 : 0);
                map.put("count", sent);
                HandlerManager.getHandlerManager().luaCallEventOnLuaThread("uploadDumpFile", map);
            }
        }, TAG).start();
    }

    public void uploadLog(final String json) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = "";
                try {
                    path = new JSONObject(json).optString("path");
                } catch (Exception e) {
                    Log.e(TAG, "bad uploadLogFile param: " + json);
                }
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("path", path);
                map.put("result", path.length() > 0 && upload(urlOf(json), new File(path)) ? 1 : 0);
                HandlerManager.getHandlerManager().luaCallEventOnLuaThread("uploadLogFile", map);
            }
        }, TAG).start();
    }

    private static String urlOf(String json) {
        try {
            return new JSONObject(json).optString("url");
        } catch (Exception e) {
            Log.e(TAG, "bad upload param: " + json);
            return "";
        }
    }

    /**
     * Posts the file as multipart/form-data (field "file"); true on a 2xx answer.
     */
    private static boolean upload(String url, File file) {
        try {
            UploadFeedbackImage.upload(url, file, new JSONObject(), Collections.<String>emptyList());
            Log.i(TAG, "uploaded " + file + " -> " + url);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "upload " + file + " -> " + url + ": " + e);
            return false;
        }
    }
}
