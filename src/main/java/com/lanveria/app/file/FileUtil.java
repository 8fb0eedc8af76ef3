/*
 * File helpers for the Lua calls: delete a folder tree or a file, copy a file, and tell whether a
 * path can be read or written. Failures are logged and reported through the return values.
 */
package com.lanveria.app.file;

import com.lanveria.app.debug.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * Deletes a file, or a folder with everything under it. True when nothing is left.
     */
    public static boolean deleteDirectory(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        File[] children = dir.isDirectory() ? dir.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        return dir.delete();
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        return !file.exists() || (file.isFile() && file.delete());
    }

    /**
     * Copies src to dest, creating dest's folders; false when src is missing or a write fails.
     */
    public static boolean copyFile(String src, String dest) {
        File out = new File(dest);
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream os = new FileOutputStream(out)) {
            copy(in, os);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copyFile " + src + " -> " + dest + ": " + e);
            return false;
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
    }

    public static boolean isCanReadFile(String path) {
        File file = new File(path);
        return file.exists() && file.canRead();
    }

    public static boolean isCanWriteFile(String path) {
        File file = new File(path);
        return file.exists() && file.canWrite();
    }
}
