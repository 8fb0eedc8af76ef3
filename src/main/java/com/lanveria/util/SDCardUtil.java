/*
 * External storage folders and folder work for Lua. The album helpers give the storage root,
 * under which callers add DCIM/Camera, the camera album of the device.
 */
package com.lanveria.util;

import android.content.Context;
import android.os.Environment;

import com.lanveria.app.debug.Log;
import com.lanveria.app.file.FileUtil;
import com.lanveria.engine.made.AppActivity;

import java.io.File;

public class SDCardUtil {
    private static final String TAG = "SDCardUtil";

    public static boolean isSDCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getExternalStorageRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * The app's own documents folder on external storage (no permission needed), or the shared
     * Documents folder when there is no activity yet.
     */
    public static String getExternalStorageDocumentsDirectory() {
        Context context = AppActivity.getInstance();
        File dir = context == null ? null : context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (dir == null) {
            dir = new File(getExternalStorageRootPath(), Environment.DIRECTORY_DOCUMENTS);
        }
        return dir.getAbsolutePath();
    }

    public static String getExternalStoragePicturesDirectory() {
        return getExternalStorageRootPath();
    }

    public static String getExternalStorageScreenShotsDirectory() {
        return getExternalStorageRootPath();
    }

    public static void createDirectoryIfNotExist(String path) {
        File dir = new File(path);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create " + path);
        }
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static void deleteDirectory(String path) {
        if (!FileUtil.deleteDirectory(new File(path))) {
            Log.w(TAG, "cannot delete " + path);
        }
    }

    /**
     * Deletes what the folder holds and keeps the folder; true when it exists and is empty after.
     */
    public static boolean clearDirectory(String path) {
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }
        boolean ok = true;
        for (File file : files) {
            ok &= FileUtil.deleteDirectory(file);
        }
        return ok;
    }
}
