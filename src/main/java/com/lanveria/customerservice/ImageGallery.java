/*
 * Pictures for the customer-service chat (IM). savePath is where the chat keeps its picture (the
 * camera writes there for request 101); sendFileToLua copies a picked picture there and tells Lua
 * through Game's code 1264 (kImSdkResultCallBack) with
 * {"type":"image","flag":1,"path":..,"size":..,"width":..,"height":..} (flag 0 and no size when
 * the file cannot be read).
 */
package com.lanveria.customerservice;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;

import com.lanveria.app.debug.Log;
import com.lanveria.app.file.FileUtil;
import com.lanveria.engineoverseaqp.main.Game;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class ImageGallery {
    private static final String TAG = "ImageGallery";
    public static final int MSG_IM_RESULT = 1264;
    public static String savePath = "";

    public static void sendFileToLua(File file, String savePath) {
        File target = file;
        boolean ok = file != null && file.isFile() && file.canRead();
        if (ok && !TextUtils.isEmpty(savePath) && !new File(savePath).getAbsolutePath().equals(file.getAbsolutePath())) {
            target = new File(savePath);
            ok = FileUtil.copyFile(file.getPath(), target.getPath());
        }
        JSONObject answer = new JSONObject();
        try {
            answer.put("type", "image");
            answer.put("flag", ok ? 1 : 0);
            answer.put("path", target == null ? "" : target.getPath());
            if (ok) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(target.getPath(), options);
                answer.put("size", target.length());
                answer.put("width", options.outWidth);
                answer.put("height", options.outHeight);
            }
        } catch (JSONException e) {
        }
        Handler handler = Game.getGameHandler();
        if (handler == null) {
            Log.w(TAG, "no game handler for " + answer);
            return;
        }
        handler.sendMessage(handler.obtainMessage(MSG_IM_RESULT, answer.toString()));
    }
}
