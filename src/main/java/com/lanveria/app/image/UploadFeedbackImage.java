/*
 * Uploads the feedback picture (uploadFeedbackImage, code 1247): a multipart POST to the JSON's
 * url with every other JSON field as a form field and the picture as part "file". The picture is
 * the JSON's imagePath, else the one chooseImage chose last. Lua gets {flag, imagePath, response}
 * under the call's event (flag 1 for a 2xx answer, whose body is response).
 */
package com.lanveria.app.image;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.app.file.FileUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class UploadFeedbackImage {
    private static final String TAG = "UploadFeedbackImage";
    private static final int TIMEOUT_MS = 15000;

    private final Activity mActivity;
    private final String mEvent;
    private final String mJson;

    public UploadFeedbackImage(Activity activity, Bundle bundle) {
        mActivity = activity;
        mEvent = bundle.getString("callLuaEvent");
        mJson = bundle.getString("data");
    }

    public void doUploadPhotoAction() {
        final JSONObject params;
        try {
            params = new JSONObject(mJson);
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, "bad parameter " + mJson);
            HandlerManager.getHandlerManager().luaCallEventOnLuaThread(mEvent, ChooseImageHandler.imageResult(0, "", null));
            return;
        }
        String path = params.optString("imagePath", "");
        if (TextUtils.isEmpty(path)) {
            path = ChooseImageHandler.getInstance(mActivity).getChosenImagePath();
        }
        final File file = new File(path);
        new Thread(new Runnable() {
            public void run() {
                String response = null;
                try {
                    response = upload(params.optString("url"), file, params, Arrays.asList("url", "imagePath"));
                } catch (IOException e) {
                    Log.e(TAG, "upload of " + file + " failed: " + e);
                }
                HandlerManager.getHandlerManager().luaCallEventOnLuaThread(mEvent, ChooseImageHandler.imageResult(response != null ? 1 : 0, file.getPath(), response));
            }
        }, "uploadFeedbackImage").start();
    }

    /**
     * POSTs file (part "file") and the fields of params not named in skip as multipart/form-data
     * to url; returns the body of a 2xx answer, throws otherwise.
     */
    public static String upload(String url, File file, JSONObject params, Collection<String> skip) throws IOException {
        if (!file.isFile()) {
            throw new IOException("no picture " + file);
        }
        String boundary = "----LanveriaUpload" + System.nanoTime();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (skip.contains(key)) {
                    continue;
                }
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
                        + params.opt(key) + "\r\n").getBytes("UTF-8"));
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
                    + "\r\n\r\n").getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            try {
                FileUtil.copy(in, out);
            } finally {
                in.close();
            }
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.flush();
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream answer = conn.getInputStream();
            try {
                FileUtil.copy(answer, body);
            } finally {
                answer.close();
            }
            return body.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
