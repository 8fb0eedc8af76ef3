/*
 * Facebook shares of a picture the app makes: a screen shot or the merged pictures of the param
 * ({images: [{path, x, y}]}, see GodSDKShareHelper.merge). The picture is put where
 * GameActivity.requestFaceBookShareImage / requestFaceBookSharePage read their params
 * (fbSendImage, fbSendWebPage) and those are called; their share callback answers Lua. When no
 * picture can be made, Lua gets getShareResultCallback with isSuccess 0 through code 1209.
 */
package com.lanveria.entity.godsdk;

import android.text.TextUtils;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.engine.made.Dict;
import com.lanveria.engineoverseaqp.main.Game;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class GodSDKFacebookHelper {
    private static final String TAG = "GodSDKFacebookHelper";
    private static final String CHANNEL = "facebook";

    public static void fbTakeScreenShotAndSendImage() {
        Game.getGameHandler().post(new Runnable() {
            @Override
            public void run() {
                shareImage(GodSDKShareHelper.screenShot("fb_share"));
            }
        });
    }

    public static void fbMergeAndSendImage() {
        final String param = HandlerManager.getHandlerManager().getParam("fbMergeAndSendImage");
        Game.getGameHandler().post(new Runnable() {
            @Override
            public void run() {
                File merged = null;
                try {
                    merged = GodSDKShareHelper.merge(new JSONObject(param), "fb_share");
                } catch (JSONException e) {
                    Log.e(TAG, "fbMergeAndSendImage: " + e);
                }
                shareImage(merged);
            }
        });
    }

    /** param {url, title, desc}; the screen shot becomes the page's headPath. */
    public static void fbTakeScreenShotAndSendWebPage() {
        final String param = HandlerManager.getHandlerManager().getParam("fbTakeScreenShotAndSendWebPage");
        Game.getGameHandler().post(new Runnable() {
            @Override
            public void run() {
                File shot = GodSDKShareHelper.screenShot("fb_share");
                try {
                    JSONObject in = new JSONObject(TextUtils.isEmpty(param) ? "{}" : param);
                    JSONObject page = new JSONObject();
                    for (String key : new String[]{"url", "title", "desc"}) {
                        page.put(key, in.optString(key));
                    }
                    page.put("headPath", shot == null ? "" : shot.getPath());
                    setParam("fbSendWebPage", page);
                    Game.mActivity.requestFaceBookSharePage();
                } catch (JSONException e) {
                    Log.e(TAG, "fbTakeScreenShotAndSendWebPage: " + e);
                    GodSDKShareHelper.shareResult(false, CHANNEL);
                }
            }
        });
    }

    private static void shareImage(File image) {
        if (image == null) {
            GodSDKShareHelper.shareResult(false, CHANNEL);
            return;
        }
        try {
            setParam("fbSendImage", new JSONObject().put("imagePath", image.getPath()));
            Game.mActivity.requestFaceBookShareImage();
        } catch (JSONException e) {
            GodSDKShareHelper.shareResult(false, CHANNEL);
        }
    }

    private static void setParam(String call, JSONObject param) {
        Dict.setString(call, call + HandlerManager.kParamPostfix, param.toString());
    }
}
