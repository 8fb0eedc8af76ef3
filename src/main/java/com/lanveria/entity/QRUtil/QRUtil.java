/*
 * QR codes for Lua. createQR encodes the JSON's text into a PNG with ZXing and answers through
 * Game's code 1270 (onCreateQRCallBack); scanQR opens the scan screen for result 4102, whose text
 * Game hands to responseScanQR, answered through code 1271 (onScanQRCallBack). Both answers are
 * JSON objects with flag 1 (done) or 0 (failed).
 */
package com.lanveria.entity.QRUtil;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanveria.app.debug.Log;
import com.lanveria.app.image.ChooseImageHandler;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.engineoverseaqp.main.Game;
import com.lanveria.util.ImageTools;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

public class QRUtil {
    private static final String TAG = "QRUtil";
    public static final int REQUEST_SCAN = 4102;
    public static final int MSG_CREATE_RESULT = 1270;
    public static final int MSG_SCAN_RESULT = 1271;
    private static final int DEFAULT_SIZE = 300;
    private static QRUtil sInstance;

    public static synchronized QRUtil getInstance() {
        if (sInstance == null) {
            sInstance = new QRUtil();
        }
        return sInstance;
    }

    /**
     * json: content (the text), size (pixels, default 300), path (the PNG to write; default
     * qr_<hash of the text>.png in the user images folder). Answers {flag, content, path}.
     */
    public void createQR(String json) {
        JSONObject answer = new JSONObject();
        int flag = 0;
        try {
            JSONObject params = new JSONObject(json);
            String content = params.optString("content", "");
            int size = params.optInt("size", DEFAULT_SIZE);
            String path = params.optString("path", "");
            if (TextUtils.isEmpty(path)) {
                path = new File(ChooseImageHandler.imageFolder(AppActivity.getInstance()),
                        "qr_" + Integer.toHexString(content.hashCode()) + ".png").getPath();
            }
            answer.put("content", content);
            answer.put("path", path);
            if (content.length() > 0 && ImageTools.savePng(encode(content, size), new File(path))) {
                flag = 1;
            }
        } catch (JSONException e) {
            Log.e(TAG, "createQR: bad parameter " + json);
        } catch (WriterException e) {
            Log.e(TAG, "createQR: " + e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "createQR: " + e);
        }
        send(MSG_CREATE_RESULT, answer, flag);
    }

    /** Opens the scan screen; its result comes back to Game.onActivityResult under 4102. */
    public void scanQR() {
        Activity activity = AppActivity.getInstance();
        if (activity == null) {
            responseScanQR(false, "");
            return;
        }
        try {
            activity.startActivityForResult(new Intent(activity, QRScanActivity.class), REQUEST_SCAN);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no scan screen: " + e);
            responseScanQR(false, "");
        }
    }

    /** Answers {flag, result} to Lua through Game's code 1271. */
    public void responseScanQR(boolean isSuccess, String data) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("result", data == null ? "" : data);
        } catch (JSONException e) {
        }
        send(MSG_SCAN_RESULT, answer, isSuccess ? 1 : 0);
    }

    /** The QR code of content as a black on white size x size bitmap (quiet zone included). */
    static Bitmap encode(String content, int size) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 2);
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static void send(int what, JSONObject answer, int flag) {
        try {
            answer.put("flag", flag);
        } catch (JSONException e) {
        }
        Handler handler = Game.getGameHandler();
        if (handler == null) {
            Log.w(TAG, "no game handler for " + what);
            return;
        }
        handler.sendMessage(handler.obtainMessage(what, answer.toString()));
    }
}
