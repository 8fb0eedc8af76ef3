/*
 * Picture file helpers: the bare name of a path, and saving a bitmap as a PNG on a worker thread,
 * after which Game's handler gets code 1278 (bundle path, photoName, isSuccess 1 or 0) and tells
 * Lua through saveImageToPhotoAlbumCallBack.
 */
package com.lanveria.util;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lanveria.app.LanveriaApplication;
import com.lanveria.app.debug.Log;
import com.lanveria.engineoverseaqp.main.Game;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageTools {
    private static final String TAG = "ImageTools";
    public static final int MSG_SAVE_PHOTO_RESULT = 1278;

    /**
     * The file name of path without folders and without its last extension: "/a/b/pic.jpg" gives "pic".
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Writes bitmap as dir/fileName (PNG) on a worker thread; a null bitmap counts as a failure.
     */
    public static void savePhotoToSDCardAsync(final Bitmap bitmap, final String dir, final String fileName) {
        new Thread(new Runnable() {
            public void run() {
                File file = new File(dir, fileName);
                boolean ok = bitmap != null && savePng(bitmap, file);
                if (ok) {
                    MediaScannerConnection.scanFile(LanveriaApplication.getMyApplication(),
                            new String[]{file.getAbsolutePath()}, new String[]{"image/png"}, null);
                }
                Handler handler = Game.getGameHandler();
                if (handler == null) {
                    Log.w(TAG, "no game handler for the save result of " + file);
                    return;
                }
                Message msg = handler.obtainMessage(MSG_SAVE_PHOTO_RESULT);
                Bundle bundle = new Bundle();
                bundle.putString("path", file.getAbsolutePath());
                bundle.putString("photoName", fileName);
                bundle.putInt("isSuccess", ok ? 1 : 0);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }, "savePhoto").start();
    }

    /**
     * Writes bitmap to file as a PNG, creating its folder; false when anything fails.
     */
    public static boolean savePng(Bitmap bitmap, File file) {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + file + ": " + e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
