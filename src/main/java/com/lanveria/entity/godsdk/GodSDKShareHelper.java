/*
 * Shares to other apps through Android's share intents. QQ is handled here (openQQ for result
 * 4100, qqShareWebPage), together with the work the WeChat and Facebook helpers share: screen
 * shots and merged pictures saved as PNG in the cache's images folder (given to the other app
 * through the FileProvider), the send intent, and the answers to Lua through Game's codes 1209
 * (getShareResultCallback) and 1210 (openShareAppCallBack). A share counts as done when the
 * other app's share screen opened.
 */
package com.lanveria.entity.godsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.lanveria.app.debug.Log;
import com.lanveria.app.file.FileUtil;
import com.lanveria.engineoverseaqp.main.Game;
import com.lanveria.util.ImageTools;
import com.lanveria.util.ScreenShotUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class GodSDKShareHelper {
    private static final String TAG = "GodSDKShareHelper";
    static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String QQ_CHANNEL = "qq";
    private static GodSDKShareHelper sInstance;

    public static synchronized GodSDKShareHelper getInstance() {
        if (sInstance == null) {
            sInstance = new GodSDKShareHelper();
        }
        return sInstance;
    }

    public void openQQ() {
        openApp(QQ_PACKAGE, 4100, QQ_CHANNEL);
    }

    public void onOpenQQResult(boolean isSuccess) {
        openResult(isSuccess, QQ_CHANNEL);
    }

    /**
     * json: url, title, desc and an optional headPath picture; sent to QQ as text (with the
     * picture when there is one).
     */
    public void qqShareWebPage(String json) {
        boolean sent = false;
        try {
            JSONObject param = new JSONObject(json);
            String headPath = param.optString("headPath");
            sent = send(QQ_PACKAGE, null, pageText(param), TextUtils.isEmpty(headPath) ? null : new File(headPath));
        } catch (JSONException e) {
            Log.e(TAG, "qqShareWebPage: " + e);
        }
        shareResult(sent, QQ_CHANNEL);
    }

    static Context context() {
        return Game.mActivity.getApplicationContext();
    }

    /** Title, description and URL of a web page param, one a line, the empty ones left out. */
    static String pageText(JSONObject param) {
        StringBuilder text = new StringBuilder();
        for (String key : new String[]{"title", "desc", "url"}) {
            String part = param.optString(key);
            if (!TextUtils.isEmpty(part)) {
                text.append(text.length() > 0 ? "\n" : "").append(part);
            }
        }
        return text.toString();
    }

    /** Starts the app's launch screen for the result code; answers 1210 at once when it cannot. */
    static void openApp(String packageName, int requestCode, String channel) {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch == null) {
            Log.e(TAG, packageName + " is not installed");
            openResult(false, channel);
            return;
        }
        Game.mActivity.startActivityForResult(launch, requestCode);
    }

    static void openResult(boolean isSuccess, String channel) {
        Bundle data = new Bundle();
        data.putInt("resultCode", isSuccess ? 1 : 0);
        data.putString("openShareChannel", channel);
        sendToGame(1210, data);
    }

    static void shareResult(boolean isSuccess, String channel) {
        Bundle data = new Bundle();
        data.putInt("isSuccess", isSuccess ? 1 : 0);
        data.putString("shareChannel", channel);
        sendToGame(1209, data);
    }

    private static void sendToGame(int code, Bundle data) {
        Message msg = Message.obtain(Game.getGameHandler(), code);
        msg.setData(data);
        msg.sendToTarget();
    }

    /**
     * Sends text and/or a picture to the app: to its screen of that class, or (null) to any of
     * its share screens. False when the app cannot take it or the picture is missing.
     */
    static boolean send(String packageName, String screen, String text, File image) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (screen == null) {
            intent.setPackage(packageName);
        } else {
            intent.setComponent(new ComponentName(packageName, screen));
        }
        intent.setType(image == null ? "text/plain" : "image/*");
        if (!TextUtils.isEmpty(text)) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        try {
            if (image != null) {
                intent.putExtra(Intent.EXTRA_STREAM, shareUri(image));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            if (context().getPackageManager().resolveActivity(intent, 0) == null) {
                Log.e(TAG, "no share screen in " + packageName);
                return false;
            }
            Game.mActivity.startActivity(intent);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "share to " + packageName + " failed: " + e);
            return false;
        }
    }

    /** A content URI of the picture, copied first into the cache's images folder if elsewhere. */
    private static Uri shareUri(File image) throws IOException {
        File dir = imagesDir();
        if (!image.isFile()) {
            throw new IOException("no picture at " + image);
        }
        if (!dir.equals(image.getParentFile())) {
            File copy = new File(dir, image.getName());
            if (!FileUtil.copyFile(image.getPath(), copy.getPath())) {
                throw new IOException("cannot copy " + image);
            }
            image = copy;
        }
        return FileProvider.getUriForFile(context(), context().getPackageName() + ".fileprovider", image);
    }

    private static File imagesDir() {
        File dir = new File(context().getCacheDir(), "images");
        dir.mkdirs();
        return dir;
    }

    /** The whole screen as name.png in the images folder; null when it cannot be taken. */
    static File screenShot(String name) {
        Bitmap shot = ScreenShotUtil.saveGLPixels(0, 0, Game.mActivity.mWidth, Game.mActivity.mHeight, Bitmap.Config.ARGB_8888);
        return shot == null ? null : savePng(shot, name);
    }

    /**
     * param "images": [{"path", "x", "y"}, ...]; the first picture is the background and sets
     * the size, each next one is drawn over it at x, y (default 0). Saved as name.png; null when
     * a picture is missing.
     */
    static File merge(JSONObject param, String name) throws JSONException {
        JSONArray images = param.getJSONArray("images");
        Bitmap merged = null;
        Canvas canvas = null;
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            String path = image.getString("path");
            Bitmap picture = new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
            if (picture == null) {
                Log.e(TAG, "merge: cannot read " + path);
                return null;
            }
            if (merged == null) {
                merged = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(merged);
            }
            canvas.drawBitmap(picture, image.optInt("x"), image.optInt("y"), null);
        }
        return merged == null ? null : savePng(merged, name);
    }

    private static File savePng(Bitmap bitmap, String name) {
        File file = new File(imagesDir(), name + ".png");
        return ImageTools.savePng(bitmap, file) ? file : null;
    }
}
