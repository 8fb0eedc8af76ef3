/*
 * WeChat through Android's share intents to its package. Each weixin* call reads its Lua param
 * (getParam of its own name; "scene" 1 sends to Moments, else to a chat) and answers through
 * Game's code 1209; openWeiXin opens WeChat for result 4101, answered through 1210. The checks
 * write 1 or 0 to Dict group LuaEventCall under the Lua call's name. Params:
 * weixinSendText {text}, weixinSendImage {imagePath}, weixinSendWebPage {url, title, desc,
 * headPath}, weixinTakeScreenShotAndSendImage {}, weixinTakeScreenShotAndSendWebPage {url,
 * title, desc}, weixinMergeAndSendImage {images: [{path, x, y}]}.
 */
package com.lanveria.entity.godsdk;

import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;

import com.lanveria.app.LanveriaApplication;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.downloader.util.AppCheckHelper;
import com.lanveria.engine.made.Dict;
import com.lanveria.engineoverseaqp.main.Game;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class GodSDKWechatHelper {
    private static final String TAG = "GodSDKWechatHelper";
    static final String PACKAGE = "com.tencent.mm";
    private static final String CHAT_UI = "com.tencent.mm.ui.tools.ShareImgUI";
    private static final String MOMENTS_UI = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
    private static final String CHANNEL = "weixin";
    private static final int TEXT = 0, IMAGE = 1, PAGE = 2, SHOT_IMAGE = 3, SHOT_PAGE = 4, MERGE = 5;

    public static boolean isWechatInstalled() {
        return AppCheckHelper.isAppInstalled(GodSDKShareHelper.context(), PACKAGE);
    }

    /**
     * WeChat pay needs WeChat installed and enabled. Asks through the application, as OnSetEnv
     * calls it while the activity is still starting.
     */
    public static boolean isWXAppSupportPayment() {
        try {
            return LanveriaApplication.getMyApplication().getPackageManager().getApplicationInfo(PACKAGE, 0).enabled;
        } catch (Exception e) {
            return false;
        }
    }

    public static void isWXAppSupportPaymentForLua() {
        Dict.setInt(HandlerManager.kLuaEventCall, "isWXAppSupportPaymentForLua", isWXAppSupportPayment() ? 1 : 0);
    }

    /** Moments take shares when WeChat has its Moments share screen. */
    public static void isSupportSendToFriendsCirCleForLua() {
        Intent intent = new Intent(Intent.ACTION_SEND).setComponent(new ComponentName(PACKAGE, MOMENTS_UI));
        boolean support = GodSDKShareHelper.context().getPackageManager().resolveActivity(intent, 0) != null;
        Dict.setInt(HandlerManager.kLuaEventCall, "weixinCheckSupportSendToFriendsCirCleForLua", support ? 1 : 0);
    }

    public static void openWeiXin() {
        GodSDKShareHelper.openApp(PACKAGE, 4101, CHANNEL);
    }

    public static void onOpenWeiXinResult(boolean isSuccess) {
        GodSDKShareHelper.openResult(isSuccess, CHANNEL);
    }

    public static void weixinSendText() {
        share("weixinSendText", TEXT);
    }

    public static void weixinSendImage() {
        share("weixinSendImage", IMAGE);
    }

    public static void weixinSendWebPage() {
        share("weixinSendWebPage", PAGE);
    }

    public static void weixinTakeScreenShotAndSendImage() {
        share("weixinTakeScreenShotAndSendImage", SHOT_IMAGE);
    }

    public static void weixinTakeScreenShotAndSendWebPage() {
        share("weixinTakeScreenShotAndSendWebPage", SHOT_PAGE);
    }

    public static void weixinMergeAndSendImage() {
        share("weixinMergeAndSendImage", MERGE);
    }

    /**
     * Reads the param now (Lua may reuse it) and shares on the game handler's (main) thread,
     * where the screen can be drawn. A missing picture or text fails the share.
     */
    private static void share(String call, final int kind) {
        final String param = HandlerManager.getHandlerManager().getParam(call);
        Game.getGameHandler().post(new Runnable() {
            @Override
            public void run() {
                boolean sent = false;
                try {
                    JSONObject json = new JSONObject(TextUtils.isEmpty(param) ? "{}" : param);
                    String text = kind == TEXT ? json.getString("text")
                            : kind == PAGE || kind == SHOT_PAGE ? GodSDKShareHelper.pageText(json) : null;
                    String headPath = json.optString("headPath");
                    File image = kind == IMAGE ? new File(json.getString("imagePath"))
                            : kind == PAGE ? (TextUtils.isEmpty(headPath) ? null : new File(headPath))
                            : kind == SHOT_IMAGE || kind == SHOT_PAGE ? GodSDKShareHelper.screenShot("weixin_share")
                            : kind == MERGE ? GodSDKShareHelper.merge(json, "weixin_share") : null;
                    if (kind >= SHOT_IMAGE && image == null) {
                        Log.e(TAG, "no picture to share");
                    } else {
                        String screen = json.optInt("scene") == 1 ? MOMENTS_UI : CHAT_UI;
                        sent = GodSDKShareHelper.send(PACKAGE, screen, text, image);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "bad share param: " + e);
                }
                GodSDKShareHelper.shareResult(sent, CHANNEL);
            }
        });
    }
}
