/*
 * VerifyMD5: Lua puts {"path": file, "md5": expected hex} under VerifyMD5_parm; the file's MD5
 * is worked out on a worker thread and Lua gets event VerifyMD5 with {"result": 1 when it
 * matches (case ignored) else 0, "md5": the file's MD5 or "" when unreadable, "path"}.
 */
package com.lanveria.util;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class MD5Util {
    private static final String TAG = "MD5Util";
    public static final String EVENT = "VerifyMD5";

    /** Lower-case hex MD5 of the file; null when it cannot be read. */
    public static String getFileMD5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e(TAG, "getFileMD5 " + path + ": " + e);
            return null;
        }
    }

    public static void startVerify() {
        final String param = HandlerManager.getHandlerManager().getParam(EVENT);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = "";
                String expected = "";
                try {
                    JSONObject json = new JSONObject(param);
                    path = json.optString("path");
                    expected = json.optString("md5");
                } catch (Exception e) {
                    Log.e(TAG, "bad VerifyMD5 param: " + param);
                }
                String md5 = path.length() > 0 ? getFileMD5(path) : null;
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("result", md5 != null && md5.equalsIgnoreCase(expected.trim()) ? 1 : 0);
                result.put("md5", md5 == null ? "" : md5);
                result.put("path", path);
                HandlerManager.getHandlerManager().luaCallEventOnLuaThread(EVENT, result);
            }
        }, "VerifyMD5").start();
    }
}
