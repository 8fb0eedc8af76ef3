/*
 * Stand-in for the GodSDK's account module (the maker's account, billing, push, analytics and
 * share SDK). Sign-in is local: each listed login tag has an account on the device with an id made
 * here the first time; a login opens a session with a fresh access token, a switch moves the tag
 * to a new account, a logout closes the sessions. All of it lives in the module's store
 * (godsdk_account). Answers come through the AccountListener on the main thread.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.SharedPreferences;

import com.lanveria.godsdk.callback.AccountListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SpecialMethodListener;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GodSDKAccount {
    static final String STORE = "godsdk_account";
    /**
     * Status codes of the module's failures.
     */
    static final int FAILED = 30001;
    static final int SUB_UNKNOWN_TAG = 1;
    static final int SUB_NOT_LOGINED = 2;
    static final int SUB_NOT_SUPPORTED = 3;
    private static final String[] LOGIN_TAGS = {"guest", "google", "huaweioversea"};
    private static GodSDKAccount sInstance;
    private AccountListener mListener;
    private boolean mDebug;

    public static synchronized GodSDKAccount getInstance() {
        if (sInstance == null) {
            sInstance = new GodSDKAccount();
        }
        return sInstance;
    }

    public void setAccountListener(AccountListener listener) {
        mListener = listener;
    }

    public void setDebugMode(boolean debug) {
        mDebug = debug;
    }

    public Set<String> getSupportLoginTags() {
        return new LinkedHashSet<>(Arrays.asList(LOGIN_TAGS));
    }

    public String getDefaultLoginTag() {
        return LOGIN_TAGS[0];
    }

    /**
     * A guest account belongs to the device, so only the other tags can switch.
     */
    public boolean isSupportSwitchAccount(String loginTag) {
        return getSupportLoginTags().contains(loginTag) && !"guest".equals(loginTag);
    }

    /**
     * This build has no float view, so showing and hiding it do nothing.
     */
    public boolean isFloatViewRequired() {
        return false;
    }

    public void showFloatView(Activity activity) {
    }

    public void hideFloatView(Activity activity) {
    }

    public void requestLogin(final Activity activity, final String loginTag) {
        GodSDK.post(new Runnable() {
            public void run() {
                if (!getSupportLoginTags().contains(loginTag)) {
                    if (mListener != null) {
                        mListener.onLoginFailed(new CallbackStatus(FAILED, SUB_UNKNOWN_TAG, "unknown login tag", null), loginTag);
                    }
                    return;
                }
                SharedPreferences sp = GodSDK.store(activity, STORE);
                String userId = sp.getString("uid_" + loginTag, "");
                if (userId.isEmpty()) {
                    userId = newId(loginTag);
                }
                openSession(sp, loginTag, userId);
                if (mDebug) {
                    GodSDK.log().d("login " + loginTag + " " + userId);
                }
                if (mListener != null) {
                    mListener.onLoginSuccess(new CallbackStatus(0, 0, "login", null), loginTag);
                }
            }
        });
    }

    public void requestSwitchAccount(final Activity activity, final String loginTag) {
        GodSDK.post(new Runnable() {
            public void run() {
                if (!isSupportSwitchAccount(loginTag)) {
                    if (mListener != null) {
                        mListener.onSwitchAccountFailed(new CallbackStatus(FAILED, SUB_NOT_SUPPORTED, "switch not supported", null), loginTag);
                    }
                    return;
                }
                openSession(GodSDK.store(activity, STORE), loginTag, newId(loginTag));
                if (mListener != null) {
                    mListener.onSwitchAccountSuccess(new CallbackStatus(0, 0, "switched", null), loginTag);
                }
            }
        });
    }

    /**
     * Closes every open session; with none open the logout fails.
     */
    public void requestLogout(final Activity activity) {
        GodSDK.post(new Runnable() {
            public void run() {
                SharedPreferences sp = GodSDK.store(activity, STORE);
                boolean any = false;
                for (String tag : LOGIN_TAGS) {
                    if (sp.contains("token_" + tag)) {
                        any = true;
                        sp.edit().remove("token_" + tag).commit();
                        if (mListener != null) {
                            mListener.onLogoutSuccess(new CallbackStatus(0, 0, "logout", null), tag);
                        }
                    }
                }
                if (!any && mListener != null) {
                    mListener.onLogoutFailed(new CallbackStatus(FAILED, SUB_NOT_LOGINED, "not logined", null), "");
                }
            }
        });
    }

    public boolean isLogined(Activity activity, String loginTag) {
        return GodSDK.store(activity, STORE).contains("token_" + loginTag);
    }

    /**
     * "" when the tag has no open session.
     */
    public String getUserId(Activity activity, String loginTag) {
        return isLogined(activity, loginTag) ? GodSDK.store(activity, STORE).getString("uid_" + loginTag, "") : "";
    }

    public String getAccessToken(Activity activity, String loginTag) {
        return GodSDK.store(activity, STORE).getString("token_" + loginTag, "");
    }

    /**
     * The signed-in account's profile (openId, displayName, avatarUriString, authorizationCode,
     * token); null without an open session.
     */
    public Map<String, Object> getLoginExtraInfos(Activity activity, String loginTag) {
        if (!isLogined(activity, loginTag)) {
            return null;
        }
        SharedPreferences sp = GodSDK.store(activity, STORE);
        String userId = sp.getString("uid_" + loginTag, "");
        Map<String, Object> infos = new HashMap<>();
        infos.put("openId", userId);
        infos.put("displayName", "Player " + userId.substring(Math.max(0, userId.length() - 4)));
        infos.put("avatarUriString", "");
        infos.put("authorizationCode", sp.getString("code_" + loginTag, ""));
        infos.put("token", sp.getString("token_" + loginTag, ""));
        return infos;
    }

    /**
     * Tag methods: getLoginExtraInfos answers with status extra loginInfo, the profile's JSON.
     */
    public void callSpecialMethod(final String loginTag, final String method, Map<String, Object> extra,
                                  final SpecialMethodListener listener) {
        GodSDK.post(new Runnable() {
            public void run() {
                Map<String, Object> result = new HashMap<>();
                result.put("method", method);
                Map<String, Object> infos = "getLoginExtraInfos".equals(method)
                        ? getLoginExtraInfos(null, loginTag) : null;
                if (listener == null) {
                    return;
                }
                if (infos == null) {
                    listener.onCallFailed(new CallbackStatus(FAILED, SUB_NOT_LOGINED, method + " failed", null), result);
                } else {
                    Map<String, Object> extras = new HashMap<>();
                    extras.put("loginInfo", new JSONObject(infos).toString());
                    listener.onCallSuccess(new CallbackStatus(0, 0, method, extras), result);
                }
            }
        });
    }

    /**
     * Module methods: logFacebookEvent (eventName) goes to the module's event log (events in its
     * store, one name a line). Other names fail.
     */
    public void callSpecialMethod(final String method, final Map<String, Object> extra, final SpecialMethodListener listener) {
        GodSDK.post(new Runnable() {
            public void run() {
                Map<String, Object> result = new HashMap<>();
                result.put("method", method);
                boolean done = false;
                if ("logFacebookEvent".equals(method) && extra != null && extra.get("eventName") != null) {
                    SharedPreferences sp = GodSDK.store(null, STORE);
                    sp.edit().putString("events", sp.getString("events", "") + extra.get("eventName") + "\n").commit();
                    done = true;
                }
                if (listener != null) {
                    if (done) {
                        listener.onCallSuccess(new CallbackStatus(0, 0, method, null), result);
                    } else {
                        listener.onCallFailed(new CallbackStatus(FAILED, SUB_NOT_SUPPORTED, "unknown method " + method, null), result);
                    }
                }
            }
        });
    }

    private static String newId(String loginTag) {
        return loginTag + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    private static void openSession(SharedPreferences sp, String loginTag, String userId) {
        sp.edit().putString("uid_" + loginTag, userId)
                .putString("token_" + loginTag, UUID.randomUUID().toString())
                .putString("code_" + loginTag, UUID.randomUUID().toString().substring(0, 8))
                .commit();
    }
}
