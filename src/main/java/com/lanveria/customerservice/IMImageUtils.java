/*
 * Turns the Uri of a picture the customer-service chat picked into a file path: a file Uri's
 * own path, the media store's file when it is readable, else a copy of the content in the cache.
 */
package com.lanveria.customerservice;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.lanveria.app.debug.Log;
import com.lanveria.app.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IMImageUtils {
    private static final String TAG = "IMImageUtils";

    /**
     * The file path of uri, or null when it cannot be had. requestCode names the cache copy
     * (im_<requestCode>_<time>), so copies of different picks do not overwrite each other.
     */
    public static String getPath(Context context, Uri uri, int requestCode) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (RuntimeException e) {
            // The provider has no DATA column: copy the content instead.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        File copy = new File(new File(context.getCacheDir(), "im"),
                "im_" + requestCode + "_" + System.currentTimeMillis() + "." + (ext == null ? "jpg" : ext));
        copy.getParentFile().mkdirs();
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(copy)) {
                FileUtil.copy(in, out);
            }
            return copy.getPath();
        } catch (IOException e) {
            Log.e(TAG, "cannot copy " + uri + ": " + e);
            return null;
        }
    }
}
