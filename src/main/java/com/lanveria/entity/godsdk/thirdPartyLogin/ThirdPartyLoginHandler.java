/*
 * Lua's third-party login calls. Each reads the login tag Lua gave with the call (the call's param,
 * {"loginTag":"google"}) and hands on to GodSDKHelper, which answers Lua. The tag "facebook" is not
 * the GodSDK's: its login and logout go to the activity's Facebook sign-in, and its questions are
 * answered here from the current Facebook token, under the same events and keys.
 */
package com.lanveria.entity.godsdk.thirdPartyLogin;

import android.text.TextUtils;

import com.facebook.AccessToken;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.engineoverseaqp.main.Game;
import com.lanveria.entity.godsdk.GodSDKHelper;
import com.lanveria.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ThirdPartyLoginHandler {
    private static final String TAG = "ThirdPartyLoginHandler";
    private static final String FACEBOOK = "facebook";
    private static ThirdPartyLoginHandler sInstance;

    public static synchronized ThirdPartyLoginHandler getInstance() {
        if (sInstance == null) {
            sInstance = new ThirdPartyLoginHandler();
        }
        return sInstance;
    }

    public void requestThirdPartyLogin() {
        String loginTag = getLoginTag("requestThirdPartyLogin");
        if (FACEBOOK.equals(loginTag)) {
            // The Facebook sign-in opens its screen from the UI thread; its result reaches Lua as
            // ThirdPartyLoginCallBack.
            Game.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Game.mActivity.requestFaceBookLogin();
                }
            });
        } else {
            GodSDKHelper.getInstance().requestLogin(loginTag);
        }
    }

    public void getThirdPartyUserId() {
        String loginTag = getLoginTag("getThirdPartyUserId");
        if (FACEBOOK.equals(loginTag)) {
            AccessToken token = currentFacebookToken();
            answer("getThirdPartyUserId", "userId", token == null ? "" : token.getUserId());
        } else {
            GodSDKHelper.getInstance().getUserId(loginTag);
        }
    }

    public void isThirdPartyLogined() {
        String loginTag = getLoginTag("isThirdPartyLogined");
        if (FACEBOOK.equals(loginTag)) {
            answer("isThirdPartyLogined", "flag", currentFacebookToken() == null ? 0 : 1);
        } else {
            GodSDKHelper.getInstance().isThirdPartyLogined(loginTag);
        }
    }

    public void isThirdPartySupportSwitchAccount() {
        String loginTag = getLoginTag("isThirdPartySupportSwitchAccount");
        if (FACEBOOK.equals(loginTag)) {
            answer("isThirdPartySupportSwitchAccount", "isSupport", 0);
        } else {
            GodSDKHelper.getInstance().isSupportSwitchAccountForLua(loginTag);
        }
    }

    /**
     * Facebook has no account switch: Lua hears the switch failed (Flag 0), as from the GodSDK.
     */
    public void requestThirdPartySwitchAccount() {
        String loginTag = getLoginTag("requestThirdPartySwitchAccount");
        if (FACEBOOK.equals(loginTag)) {
            Map<String, Object> msgData = new HashMap<String, Object>();
            msgData.put("Flag", 0);
            msgData.put("LoginTag", loginTag);
            HandlerManager.getHandlerManager().luaCallEvent("ThirdPartySwitchAccountCallBack", new JsonUtil(msgData).toString());
        } else {
            GodSDKHelper.getInstance().requestSwitchAccount(loginTag);
        }
    }

    /**
     * Facebook and every GodSDK login tag can log out.
     */
    public void isThirdPartySupportLogout() {
        String loginTag = getLoginTag("isThirdPartySupportLogout");
        boolean isSupport = FACEBOOK.equals(loginTag)
                || GodSDKHelper.getInstance().getSupportLoginTagsForLua().contains(loginTag);
        answer("isThirdPartySupportLogout", "isSupport", isSupport ? 1 : 0);
    }

    /**
     * The GodSDK logs out its sessions and answers ThirdPartyLogoutCallBack per tag; the Facebook
     * logout only clears the local token, as GameActivity.requestFaceBookLogOut does.
     */
    public void requestThirdPartyLogout() {
        String loginTag = getLoginTag("requestThirdPartyLogout");
        if (FACEBOOK.equals(loginTag)) {
            Game.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Game.mActivity.requestFaceBookLogOut();
                }
            });
        } else {
            GodSDKHelper.getInstance().requestGodSDKLogout();
        }
    }

    /**
     * The SDK's quit dialog, when the SDK requires it.
     */
    public void requestThirdPartyQuit() {
        GodSDKHelper.getInstance().quit();
    }

    /**
     * The tag from the call's param: the JSON's loginTag, or the param itself when it is not JSON.
     */
    private String getLoginTag(String method) {
        String param = HandlerManager.getHandlerManager().getParam(method);
        String loginTag = param;
        if (!TextUtils.isEmpty(param) && param.trim().startsWith("{")) {
            try {
                loginTag = new JSONObject(param).optString("loginTag");
            } catch (JSONException e) {
                Log.e(TAG, method + " bad param " + param);
            }
        }
        Log.d(TAG, method + " loginTag " + loginTag);
        return loginTag;
    }

    private AccessToken currentFacebookToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && !token.isExpired() ? token : null;
    }

    private void answer(String event, String key, Object value) {
        Map<String, Object> msgData = new HashMap<String, Object>();
        msgData.put(key, value);
        HandlerManager.getHandlerManager().luaCallEvent(event, new JsonUtil(msgData).toString());
    }
}
