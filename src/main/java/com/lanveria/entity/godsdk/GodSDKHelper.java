/*
 * Connects the game's Lua layer to the GodSDK account, payment, push and analytics modules. Public
 * methods called from Lua start logins, account switches, product queries and purchases. The SDK
 * answers through the listener fields, which turn each outcome into a JSON string and post it as a
 * named Lua event, mostly through runOnLuaThread. One lazily created instance holds the shared
 * state: quit and float-view flags read once in init, the isPaying and curSku purchase state, and
 * whether onDestroy should release the SDK and end the process. init must run first so the
 * listeners are registered. For checkout pay mode, a queried sku leads to checkOutPay, and each
 * confirmed purchase is consumed, reported to analytics and passed to Lua.
 */
package com.lanveria.entity.godsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.text.TextUtils;
import android.util.Base64;

import com.appsflyer.AppsFlyerLib;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.engine.made.Dict;
import com.lanveria.engineoverseaqp.main.Game;
import com.lanveria.entity.godsdk.getui.GeTuiHelper;
import com.lanveria.godsdk.callback.AccountListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.IAPListener;
import com.lanveria.godsdk.callback.PushListener;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.ActivityAgent;
import com.lanveria.godsdk.core.GodSDK;
import com.lanveria.godsdk.core.GodSDKAccount;
import com.lanveria.godsdk.core.GodSDKAnalytics;
import com.lanveria.godsdk.core.GodSDKIAP;
import com.lanveria.godsdk.core.GodSDKPush;
import com.lanveria.godsdk.core.GodSDKShare;
import com.lanveria.util.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in the single instance returned by getInstance, and every SDK listener below is
 * an instance field, so the callbacks share this state.
 */
public class GodSDKHelper {

    /**
     * Written only by initInstance, under the class lock; getInstance reads it without the lock
     * first.
     */
    private static GodSDKHelper instance;
    /**
     * Cached once in init from GodSDK.isQuitRequired. quit() calls the SDK only when this is true,
     * and isSupportQuitForLua reports it to Lua as 1 or 0.
     */
    private boolean mIsQuitRequired = false;
    /**
     * Cached in init; when true the SDK float view is shown after a login success and on onResume,
     * and hidden on onPause.
     */
    private boolean mIsFloatViewRequired = false;
    /**
     * Set true only by onQuitSuccess and false by onQuitCancel; onDestroy reads it to decide
     * whether to release the SDK and kill the process.
     */
    private boolean mShouldDestoryAndKillProcess = false;
    /**
     * Compared with the payMode argument of the IAP callbacks to pick the Huawei result mapping.
     */
    private final String HUAWEI_HMS_PMODE = "883";
    private final String HUAWEI_HMS_AD_ID = "w91bt2oenn";
    /**
     * Pay mode string for checkout; it picks the checkout branch in the IAP callbacks and is the
     * target of the setIAPListenerBeforePay, queryPurchases and consumePurchaseWithToken special
     * methods.
     */
    private final String CheckOut_PMODE = "12";
    private final String TAG = "GodSDKHelper";
    /**
     * Set true by checkOutPay just before requestPay and cleared per processed purchase;
     * onPaySuccess uses it to decide whether a checkout success payload is handled.
     */
    private boolean isPaying = false;
    /**
     * Sku waiting for its product details; set by godSdkLoadProductList and cleared when the
     * loadProductList callback finds it, which then starts the purchase. An empty value means no
     * purchase is pending.
     */
    private String curSku = "";

    /**
     * Receives SDK init results and the outcome of the SDK quit dialog.
     */
    private SDKListener mSDKListner = new SDKListener() {
        @Override
        public void onInitFailed(CallbackStatus status) {
            Log.v("gaojie", "godSdk onInitFailed");
        }

        @Override
        public void onInitSuccess(CallbackStatus status) {
            String msg = status.getMsg();
            Log.d(TAG, "onInitSuccess msg =" + msg);
            // When init reports "checkout", mIAPListener is passed in the extra map to the
            // checkout mode's setIAPListenerBeforePay special method; null is passed as the result
            // listener, so the outcome of that call is not observed.
            if ("checkout".equals(msg)) {
                HashMap<String, Object> extra = new HashMap<>();
                extra.put("iapListener", mIAPListener);
                GodSDKIAP.getInstance().callSpecialMethod(CheckOut_PMODE, "setIAPListenerBeforePay", extra, null);
            }
        }

        @Override
        public void onQuitCancel(CallbackStatus status) {
            // Clearing the flag means a later onDestroy only forwards to ActivityAgent and leaves
            // the process running.
            mShouldDestoryAndKillProcess = false;
        }

        @Override
        public void onQuitSuccess(CallbackStatus status) {
            // The flag is set before finish() so it is already true when onDestroy runs for this
            // activity.
            mShouldDestoryAndKillProcess = true;
            Game.mActivity.finish();
        }
    };

    /**
     * Turns SDK account events into Lua events; each event family goes to its own Lua event name
     * and flag scheme.
     */
    private AccountListener mAccountListener = new AccountListener() {
        @Override
        public void onLoginFailed(CallbackStatus status, String loginTag) {
            int mainStatus = status.getMainStatus();
            int subStatus = status.getSubStatus();
            String msg = status.getMsg();
            Log.v("brandon2:", String.valueOf(mainStatus) + "," + String.valueOf(subStatus) + "," + msg);
            // A failure always reaches Lua as Flag 0 with no Token or ExtraParams, whatever the
            // status codes are.
            loginCallLuaBack(0, loginTag, null, null);
        }

        @Override
        public void onLoginSuccess(CallbackStatus status, final String loginTag) {
            Log.d(TAG, "onLoginSuccess");
            if (mIsFloatViewRequired) {
                GodSDKAccount.getInstance().showFloatView(Game.mActivity);
            }

            // Read before the async special method below so the inner callback can capture it as a
            // final local.
            final String userId = GodSDKAccount.getInstance().getUserId(Game.mActivity, loginTag);

            // huaweioversea login extras are read directly instead of through a special method call
            if (loginTag.equals("huaweioversea")) {
                // The whole extras map is serialized to JSON and sent as ExtraParams;
                // loginCallLuaBack then lifts a "token" key into Token if the map has one.
                Map<String, Object> loginExtraInfos = GodSDKAccount.getInstance().getLoginExtraInfos(Game.mActivity, "huaweioversea");
                if (loginExtraInfos != null) {
                    String openId = (String) loginExtraInfos.get("openId");
                    String displayName = (String) loginExtraInfos.get("displayName");
                    String avatarUriString = (String) loginExtraInfos.get("avatarUriString");
                    String authorizationCode = (String) loginExtraInfos.get("authorizationCode");
                    String loginInfo = new JsonUtil(loginExtraInfos).toString();
                    loginCallLuaBack(1, loginTag, userId, loginInfo);
                } else {
                    // A null extras map is reported as Flag 0 even though the SDK called
                    // onLoginSuccess.
                    loginCallLuaBack(0, loginTag, null, null);
                }
                // Returning here keeps huaweioversea from also running the getLoginExtraInfos
                // special method below.
                return;
            }

            // For every other tag, Lua hears about the login only once this async call answers;
            // success sends Flag 1 with the extras, failure sends Flag 0.
            GodSDKAccount.getInstance().callSpecialMethod(loginTag, "getLoginExtraInfos", null, new SpecialMethodListener() {
                @Override
                public void onCallFailed(CallbackStatus callStatus, Map result) {
                    System.out.println("onCallFailed");
                    Log.d(TAG, "onCallFailed");
                    loginCallLuaBack(0, loginTag, null, null);
                }

                @Override
                public void onCallSuccess(CallbackStatus callStatus, Map result) {
                    // loginInfo is read from the status extras, not from the result map, and is
                    // forwarded as the ExtraParams JSON string.
                    String loginInfo = (String) callStatus.getExtras().get("loginInfo");
                    System.out.println("onCallSuccess");
                    Log.d(TAG, "onCallSuccess loginInfo received");
                    loginCallLuaBack(1, loginTag, userId, loginInfo);
                }
            });
        }

        @Override
        public void onLogoutFailed(CallbackStatus status, String loginTag) {
            Log.d(TAG, "onLogoutFailed");
        }

        @Override
        public void onLogoutSuccess(CallbackStatus status, String loginTag) {
            Log.d(TAG, "onLogoutSuccess：" + loginTag);
            // Logout events all go to ThirdPartyLogoutCallBack: flag 0 for this success and for
            // onSDKLogout, 1 for onSDKLogoutSuccess and -1 for onSDKLogoutFailed.
            godsdkSDKLogoutCallLuaBack(loginTag, 0);
        }

        @Override
        public void onSDKLogout(CallbackStatus status, String loginTag) {
            Log.d(TAG, "onSDKLogoutFailed：" + loginTag);
            godsdkSDKLogoutCallLuaBack(loginTag, 0);
        }

        @Override
        public void onSDKLogoutFailed(CallbackStatus status, String loginTag) {
            Log.d(TAG, "onSDKLogoutFailed：" + loginTag);
            godsdkSDKLogoutCallLuaBack(loginTag, -1);
        }

        @Override
        public void onSDKLogoutSuccess(CallbackStatus status, String loginTag) {
            Log.d(TAG, "onSDKLogoutSuccess：" + loginTag);
            godsdkSDKLogoutCallLuaBack(loginTag, 1);
        }

        @Override
        public void onSDKSwitchAccount(CallbackStatus status, String loginTag) {
            // SDK-driven switches go to godsdkSDKSwitchAccount with flag 0 for the notice, -1 for
            // failure and 1 for success; only success carries a userId.
            godsdkSDKSwitchAccountCallLuaBack(loginTag, 0, null);
        }

        @Override
        public void onSDKSwitchAccountFailed(CallbackStatus status, String loginTag) {
            godsdkSDKSwitchAccountCallLuaBack(loginTag, -1, null);
        }

        @Override
        public void onSDKSwitchAccountSuccess(CallbackStatus status, final String loginTag) {
            String userId = GodSDKAccount.getInstance().getUserId(Game.mActivity, loginTag);
            godsdkSDKSwitchAccountCallLuaBack(loginTag, 1, userId);
        }

        @Override
        public void onSwitchAccountFailed(CallbackStatus status, String loginTag) {
            // App-requested switches report through ThirdPartySwitchAccountCallBack instead;
            // failure sends Flag 0 with only the LoginTag.
            switchAccountCallLuaback(0, loginTag, null, null);
        }

        @Override
        public void onSwitchAccountSuccess(CallbackStatus status, String loginTag) {
            String userId = GodSDKAccount.getInstance().getUserId(Game.mActivity, loginTag);
            String accessToken = GodSDKAccount.getInstance().getAccessToken(Game.mActivity, loginTag);
            HashMap<String, Object> paramsMap = new HashMap<String, Object>();
            paramsMap.put("userId", userId);
            paramsMap.put("token", accessToken);

            // Lua gets e.g.
            // {"Flag":1,"LoginTag":tag,"Token":accessToken,"ExtraParams":"{\"userId\":...,\"token\":...}"},
            // with ExtraParams as a JSON string.
            switchAccountCallLuaback(1, loginTag, accessToken, paramsMap);
        }
    };

    /**
     * Maps payment outcomes to payResult events with a "ret" code, separately for the Huawei and
     * checkout pay modes; other pay modes send nothing to Lua.
     */
    private IAPListener mIAPListener = new IAPListener() {

        @Override
        public void onPayFailed(CallbackStatus status, String payMode) {
            Log.d(TAG, "godSdk onPayFailed:mode =" + payMode + " status = " + status.getMsg());
            // The subStatus is checked before the main status, so a 60051 subStatus with extras
            // yields ret 3 even if the main status is 20101. A main status of 20101 yields ret 1,
            // and anything else yields ret 2.
            int subStatus = status.getSubStatus();
            if (HUAWEI_HMS_PMODE.equals(payMode)) {
                Map<String, Object> paramsMap = new HashMap<>();
                Map extras = status.getExtras();
                if (subStatus == 60051 && extras != null) {
                    paramsMap.put("ret", 3);
                    String paramsJson = new JsonUtil(paramsMap).toString();
                    payResultCallLua(paramsJson);
                } else if (status.getMainStatus() == 20101) {
                    paramsMap.put("ret", 1);
                    String paramsJson = new JsonUtil(paramsMap).toString();
                    payResultCallLua(paramsJson);
                } else {
                    paramsMap.put("ret", 2);
                    String paramsJson = new JsonUtil(paramsMap).toString();
                    payResultCallLua(paramsJson);
                }
            } else if (CheckOut_PMODE.equals(payMode)) {
                // Checkout failures: subStatus 20100 gives ret 1 and 20101 gives ret 2. subStatus
                // 7 sends nothing yet; its queryPurchases callback decides. Any other value gives
                // ret 1.
                if (subStatus == 20100) {
                    payResultCallLua("{\"ret\":1}");
                } else if (subStatus == 20101) {
                    payResultCallLua("{\"ret\":2}");

                } else if (subStatus == 7) {
                    HashMap<String, Object> extra = new HashMap<String, Object>();
                    // The queryPurchases answer arrives in mSpecialMethodListener, which either
                    // processes the found purchases or sends ret 3 on failure.
                    GodSDKIAP.getInstance().callSpecialMethod(CheckOut_PMODE, "queryPurchases", extra, mSpecialMethodListener);
                } else {
                    payResultCallLua("{\"ret\":1}");
                }
            }
        }

        @Override
        public void onPaySuccess(CallbackStatus status, String payMode) {
            Log.d(TAG, "godSdk onPaySuccess payMode =" + payMode + " status.getMsg = " + status.getMsg());
            try {
                // A null payMode throws here; the outer catch only prints the trace, so Lua gets
                // no result.
                if (payMode.equals(HUAWEI_HMS_PMODE)) {
                    Map<String, Object> paramsMap = new HashMap<>();
                    Map extras = status.getExtras();
                    // When extras is null, no payResult event is sent for this success.
                    if (extras != null) {
                        String inAppPurchaseData = (String) extras.get("inAppPurchaseData");
                        String inAppDataSignature = (String) extras.get("inAppDataSignature");
                        // Both strings must be non-empty to report ret 0; otherwise ret 1 is sent.
                        // signedData is the Base64 of the purchase data's bytes in the platform
                        // charset, and the DEFAULT flag wraps its lines.
                        if (inAppPurchaseData != null && inAppPurchaseData.length() > 0 && inAppDataSignature != null && inAppDataSignature.length() > 0) {
                            paramsMap.put("inAppPurchaseData", inAppPurchaseData);
                            String signedData = Base64.encodeToString(inAppPurchaseData.getBytes(), Base64.DEFAULT);
                            paramsMap.put("signedData", signedData);
                            paramsMap.put("signature", inAppDataSignature);
                            paramsMap.put("ret", 0);
                            String paramsJson = new JsonUtil(paramsMap).toString();
                            payResultCallLua(paramsJson);
                        } else {
                            paramsMap.put("ret", 1);
                            String paramsJson = new JsonUtil(paramsMap).toString();
                            payResultCallLua(paramsJson);
                        }
                    }


                } else if (CheckOut_PMODE.equals(payMode)) {
                    // The checkout message is JSON with a boolean "isQuery" and a "result" array
                    // of purchases; a missing key throws and is only logged.
                    String msg = status.getMsg();
                    try {
                        JSONObject resultJsonObject = new JSONObject(msg);
                        boolean isQuery = resultJsonObject.getBoolean("isQuery");
                        JSONArray resultJsonArray = resultJsonObject.getJSONArray("result");
                        // Decision table: paying and not a query means a fresh purchase, processed
                        // with isQuery false. Paying and a query is ignored, so a restore result
                        // cannot be taken for the pending purchase. Not paying means the payload
                        // is processed with its own isQuery value.
                        if (isPaying && !isQuery) {
                            processPayCallbackResult(resultJsonArray, false);
                        } else if (!isPaying) {
                            processPayCallbackResult(resultJsonArray, isQuery);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "JSONException : " + e.toString());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * All handlers are empty; the listener is registered in init so the push module has one to
     * call.
     */
    private PushListener mPushListener = new PushListener() {

        @Override
        public void onAddAliasFailed(CallbackStatus status, String flag) {
        }

        @Override
        public void onAddAliasSuccess(CallbackStatus status, String flag) {
        }

        @Override
        public void onRemoveAliasFailed(CallbackStatus status, String flag) {
        }

        @Override
        public void onRemoveAliasSuccess(CallbackStatus status, String flag) {
        }

        @Override
        public void onRemoveTagsFailed(CallbackStatus status, String flag) {
        }

        @Override
        public void onRemoveTagsSuccess(CallbackStatus status, String flag) {
        }

        @Override
        public void onSetTagsFailed(CallbackStatus status, String flag) {
        }

        @Override
        public void onSetTagsSuccess(CallbackStatus status, String flag) {
        }

    };

    /**
     * Shared by the checkout special-method calls. The method name comes from the extra map and
     * defaults to "", so a missing or unknown name matches no branch.
     */
    private SpecialMethodListener mSpecialMethodListener = new SpecialMethodListener() {

        @Override
        public void onCallFailed(CallbackStatus status, Map extra) {
            // 调用失败的回调
            String methodName = "";
            if (extra != null && extra.containsKey("methodName")) {
                methodName = (String) extra.get("methodName");
            }
            Log.d(TAG, "onCallFailed methodName : " + methodName + " msg : " + status.getMsg());

            // A failed consume is only logged; Lua has already had its payResult from
            // processPayCallbackResult.
            if (methodName.equals("consumePurchaseWithToken")) {
                String TransactionToken = (String) extra.get("purchaseToken");
                if (status.getSubStatus() == 8) {//已经补过单的商品会走这里
                    Log.e(TAG, "交易令牌为 : " + TransactionToken + " 的交易已经被确认");
                }
            } else if (methodName.equals("loadProductList")) {
                // A failed product lookup gives ret 1 and a failed purchase query gives ret 3; a
                // failed consume sends nothing.
                payResultCallLua("{\"ret\":1}");
            } else if (methodName.equals("queryPurchases")) {
                payResultCallLua("{\"ret\":3}");
            }
        }

        @Override
        public void onCallSuccess(CallbackStatus status, Map extra) {
            // 调用成功时的回调
            String methodName = "";
            if (extra != null && extra.containsKey("methodName")) {
                methodName = (String) extra.get("methodName");
            }
            Log.d(TAG, "onCallSuccess, methodName : " + methodName);
            if (methodName.equals("consumePurchaseWithToken")) { // 确认购买时的回调
                String TransactionToken = (String) extra.get("purchaseToken");
                Log.d(TAG, " 交易令牌为: " + TransactionToken + " 的交易被确认成功");
            }

            if (methodName.equals("queryPurchases")) {
                // 补单时查询订单信息时的回调
                String purchasesDetails = (String) extra.get("purchasesDetails");
                try {
                    JSONObject resultJsonObject = new JSONObject(purchasesDetails);
                    boolean isQuery = resultJsonObject.getBoolean("isQuery");
                    JSONArray resultJsonArray = resultJsonObject.getJSONArray("result");
                    if (isQuery) {
                        processPayCallbackResult(resultJsonArray, isQuery);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSONException : " + e);
                }
            }
            if (methodName.equals("loadProductList")) {
                // Each entry is expected to be a JSONObject with a oneTimePurchaseOfferDetails
                // object. If an entry lacks it, the optString call on null throws, and the catch
                // below ends the loop with no event sent to Lua.
                final List productList = (List) extra.get("productDetailsList");
                Log.d(TAG, "loadProductList productList =" + productList);
                if (productList != null) {
                    try {
                        for (int i = 0; i < productList.size(); i++) {
                            JSONObject productDetails = (JSONObject) productList.get(i);
                            String productType = productDetails.optString("productType");
                            String productId = productDetails.optString("productId");
                            String name = productDetails.optString("name");
                            String title = productDetails.optString("title");
                            String description = productDetails.optString("description");
                            JSONObject oneTimePurchaseOfferDetails = productDetails.optJSONObject("oneTimePurchaseOfferDetails");
                            String formattedPrice = oneTimePurchaseOfferDetails.optString("formattedPrice");
                            Long priceAmountMicros = oneTimePurchaseOfferDetails.optLong("priceAmountMicros");
                            String priceCurrencyCode = oneTimePurchaseOfferDetails.optString("priceCurrencyCode");
                            Log.d(TAG, "productId = " + productId + ",name = " + name + ",formattedPrice = " + formattedPrice + ",productType = " + productType + ",priceAmountMicros = " + priceAmountMicros + ",priceCurrencyCode = " + priceCurrencyCode + ",title = " + title + ",description = " + description);

                            // The first product whose id equals curSku starts the purchase. For
                            // example, godSdkLoadProductList("12", "gold_1") sets curSku to
                            // "gold_1", and a list containing gold_1 calls checkOutPay("gold_1",
                            // pay_pmode from Dict). curSku is cleared first so a later list does
                            // not buy again, and the return skips the queryProductInfo event.
                            if (curSku.equals(productId)) {
                                curSku = "";
                                String pay_pmode = Dict.getString("lanveria_godsdk", "pay_pmode");
                                checkOutPay(productId, pay_pmode);
                                return;
                            }
                        }

                        // When no product matches, the whole list's toString is sent to Lua as the
                        // queryProductInfo event on the Lua thread.
                        Game.mActivity.runOnLuaThread(new Runnable() {
                            @Override
                            public void run() {
                                HandlerManager.getHandlerManager().luaCallEvent("queryProductInfo", productList.toString());
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "JSONException:" + e.toString());
                    }
                }
            }
        }
    };

    private void checkIsFloatViewRequired() {
        // Cached so that the login and lifecycle paths can check a field instead of asking the SDK
        // each time.
        mIsFloatViewRequired = GodSDKAccount.getInstance().isFloatViewRequired();
    }

    private void checkIsQuitRequired() {
        mIsQuitRequired = GodSDK.getInstance().isQuitRequired();
    }

    /**
     * orderId and uid come from the lanveria_godsdk Dict and only productId comes from the caller.
     * Any exception is only logged, and no result is sent to Lua.
     */
    private void checkOutPay(String productId, String pmode) {
        try {
            String mOrderId = Dict.getString("lanveria_godsdk", "orderId");
            String mUid = Dict.getString("lanveria_godsdk", "uid");

            JSONObject payParams = new JSONObject();
            payParams.put("orderId", mOrderId);
            payParams.put("uid", mUid);
            payParams.put("productId", productId);

            Log.d(TAG, "requestGodSDKPay: payParams =" + payParams);
            // Must be set before requestPay so that onPaySuccess treats the next non-query
            // checkout result as this purchase.
            isPaying = true;
            GodSDKIAP.getInstance().requestPay(Game.mActivity, payParams.toString(), pmode);
        } catch (Exception e) {
            Log.d(TAG, "checkOutPay Exception" + e);
        }
    }

    /**
     * The first check runs without the lock; initInstance checks again under the class lock, so
     * only one instance is ever created.
     */
    public static GodSDKHelper getInstance() {
        if (instance == null) {
            initInstance();
        }
        return instance;
    }

    private void godsdkSDKLogoutCallLuaBack(final String loginTag, int flag) {
        Map<String, Object> logoutBack = new HashMap<>();
        logoutBack.put("loginTag", loginTag);
        logoutBack.put("flag", flag);

        // The JSON is built on the calling thread and only the luaCallEvent is posted to the Lua
        // thread.
        final JsonUtil loginCallBack = new JsonUtil(logoutBack);
        Game.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {

                HandlerManager.getHandlerManager().luaCallEvent("ThirdPartyLogoutCallBack", loginCallBack.toString());
            }
        });
    }

    private void godsdkSDKSwitchAccountCallLuaBack(final String loginTag, int flag, String uid) {
        Map<String, Object> switchAccountCallBack = new HashMap<>();
        switchAccountCallBack.put("loginTag", loginTag);
        switchAccountCallBack.put("flag", flag);
        // userId is added only when non-empty, so the failure and notice events carry just
        // loginTag and flag.
        if (!TextUtils.isEmpty(uid)) {
            switchAccountCallBack.put("userId", uid);
        }
        final JsonUtil switchAccounCallBack = new JsonUtil(switchAccountCallBack);
        Game.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                HandlerManager.getHandlerManager().luaCallEvent("godsdkSDKSwitchAccount", switchAccounCallBack.toString());
            }
        });
    }

    private static synchronized void initInstance() {
        if (instance == null) {
            instance = new GodSDKHelper();
        }
    }

    /**
     * Example: flag 1, tag "google", extraParams {"token":"abc","x":1} gives
     * {"Flag":1,"LoginTag":"google","Token":"abc","ExtraParams":"{\"token\":\"abc\",\"x\":1}"}. If
     * the extras are not valid JSON, Token is left out but ExtraParams is still sent as the raw
     * string.
     */
    private void loginCallLuaBack(int flag, final String loginTag, final String userId, String extraParams) {
        Map<String, Object> loginCallback = new HashMap<>();
        loginCallback.put("Flag", flag);
        loginCallback.put("LoginTag", loginTag);

        String token = "";
        if (extraParams != null && !TextUtils.isEmpty(extraParams)) {
            try {
                JSONObject obj = new JSONObject(extraParams);
                if (obj.has("token")) {
                    token = obj.getString("token");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(token)) {
            loginCallback.put("Token", token);
        }

        if (extraParams != null && !TextUtils.isEmpty(extraParams)) {
            loginCallback.put("ExtraParams", extraParams);
        }

        final JsonUtil loginCallBack = new JsonUtil(loginCallback);
        Game.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                HandlerManager.getHandlerManager().luaCallEvent("ThirdPartyLoginCallBack", loginCallBack.toString());
            }
        });
    }

    /**
     * The ret JSON string is sent unchanged as the payResult event; callers build the ret code.
     */
    private void payResultCallLua(final String ret) {
        Game.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                HandlerManager.getHandlerManager().luaCallEvent("payResult", ret);
            }
        });
    }

    /**
     * For each purchase in the array: consume it by purchaseToken, clear isPaying, report
     * analytics, then send ret 0 with the signature and originalJson to Lua. An empty array does
     * nothing and leaves isPaying as it was.
     */
    private void processPayCallbackResult(JSONArray resultJsonArray, boolean isQuery) {

        Log.d(TAG, "GodSdk resultJsonArray: " + resultJsonArray);

        try {
            for (int i = 0; i < resultJsonArray.length(); i++) {
                JSONObject obj = (JSONObject) resultJsonArray.get(i);
                String Signature = obj.optString("signature");   //data.signature
                // originalJson is expected to be a nested object: optString gives its serialized
                // text for Lua, while optJSONObject gives access to its fields.
                String OriginalJson = obj.optString("originalJson");   //data.originalJson
                JSONObject spObj = obj.optJSONObject("originalJson");
                String productId = spObj.optString("productId");   //data.originalJson.productId
                String orderId = spObj.optString("orderId");   //data.originalJson.orderId
                String purchaseToken = spObj.optString("purchaseToken");   //data.originalJson.purchaseToken
                Log.d(TAG, "GodSdk purchaseToken === " + purchaseToken);

                HashMap<String, Object> extra = new HashMap<String, Object>();
                extra.put("purchaseToken", purchaseToken);
                // 确认购买
                GodSDKIAP.getInstance().callSpecialMethod(CheckOut_PMODE, "consumePurchaseWithToken", extra, mSpecialMethodListener);
                isPaying = false;
                reportPayInfo(productId, orderId);

                Map<String, Object> paramsMap = new HashMap<>();
                paramsMap.put("ret", 0);
                paramsMap.put("Signature", Signature);
                paramsMap.put("OriginalJson", OriginalJson);
                Log.d(TAG, "GodSdk onPaySuccess data = " + paramsMap);

                payResultCallLua(new JsonUtil(paramsMap).toString());
            }
        } catch (JSONException e) {
            Log.d(TAG, "GodSdk JSONException : " + e);
        }
    }

    /**
     * The revenue comes from the Dict value pamountUSD, not from the purchase, so every purchase
     * in one batch reports the same amount. The value must be a numeric string, or parseDouble
     * throws.
     */
    private void reportPayInfo(String productId, String orderId) {
        String pamount = Dict.getString("lanveria_godsdk", "pamountUSD");
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_revenue", Double.parseDouble(pamount));
        eventValue.put("af_currency", "USD");
        eventValue.put("productId", productId);
        eventValue.put("orderId", orderId);
        AppsFlyerLib.getInstance().logEvent(Game.getInstance().getApplicationContext(), "af_payed_success", eventValue);
        // The same success is also sent as the Facebook event "fb_payed_success" through
        // reportEvent.
        reportEvent("fb_payed_success");
    }

    private void switchAccountCallLuaback(int flag, String loginTag, String token, HashMap<String, Object> extraParams) {
        Map<String, Object> switchAccountCallBack = new HashMap<>();
        switchAccountCallBack.put("Flag", flag);
        switchAccountCallBack.put("LoginTag", loginTag);

        if (!TextUtils.isEmpty(token)) {
            switchAccountCallBack.put("Token", token);
        }

        if (extraParams != null && !extraParams.isEmpty()) {
            // ExtraParams is nested as a JSON string inside the outer JSON, not as an object.
            switchAccountCallBack.put("ExtraParams", (new JSONObject(extraParams)).toString());
        }

        final JsonUtil switchCallBack = new JsonUtil(switchAccountCallBack);
        Game.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                HandlerManager.getHandlerManager().luaCallEvent("ThirdPartySwitchAccountCallBack", switchCallBack.toString());
            }
        });
    }

    /**
     * params is a JSON string from Lua whose "method" key names the account special method. If
     * params is empty or not valid JSON, method stays "" and nothing is called. The activity and
     * the raw params string go to the SDK in the extra map.
     */
    public void callSpecialMethod(String params) {
        Map extra = new HashMap();
        extra.put("Activity", Game.mActivity);
        extra.put("params", params);
        String method = "";
        if (!TextUtils.isEmpty(params)) {
            JSONObject json;

            try {
                json = new JSONObject(params);
                method = json.optString("method", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!"".equals(method)) {
            GodSDKAccount.getInstance().callSpecialMethod(method, extra,
                    new SpecialMethodListener() {

                        @Override
                        public void onCallSuccess(CallbackStatus status, final Map result) {

                            String methodName = (String) result.get("method");
                            GodSDK.getInstance().getDebugger()
                                    .d("---- godsdkHelper---->callSpecialMethod suc content:;methodName:" + methodName);

                            Game.mActivity.runOnLuaThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The whole result map is serialized and sent as
                                    // godsdkSDKSpecialMethodCall; a failure is only written to the
                                    // SDK debugger and Lua hears nothing.
                                    HandlerManager.getHandlerManager().luaCallEvent("godsdkSDKSpecialMethodCall", new JsonUtil(result).toString());
                                }
                            });
                        }

                        @Override
                        public void onCallFailed(CallbackStatus status, Map result) {
                            String methodName = (String) result.get("method");

                            GodSDK.getInstance().getDebugger()
                                    .d("---- godsdkHelper-------->callSpecialMethod failed content:;methodName:" + methodName);

                        }
                    });
        }

    }

    /**
     * These getters pass SDK answers straight back to the caller with no caching.
     */
    public String getChannelSymbol(Context context) {
        return GodSDK.getChannelSymbol(context);
    }

    public String getDefaultLoginTagsForLua() {
        return GodSDKAccount.getInstance().getDefaultLoginTag();
    }

    public Set<String> getSupportLoginTagsForLua() {
        return GodSDKAccount.getInstance().getSupportLoginTags();
    }

    public Set<String> getSupportingPmodesForLua() {
        return GodSDKIAP.getInstance().getSupportingPmodes();
    }

    public void getUserId(final String loginTag) {
        String userId = GodSDKAccount.getInstance().getUserId(Game.mActivity, loginTag);

        Log.d("GodSDKHelper getUserId userId", userId);

        Map<String, Object> msgData = new HashMap<>();
        msgData.put("userId", userId);
        final JsonUtil ObjJSON = new JsonUtil(msgData);
        // Unlike the listener callbacks, this calls luaCallEvent directly, on whatever thread
        // called getUserId.
        HandlerManager.getHandlerManager().luaCallEvent("getThirdPartyUserId", ObjJSON.toString());
    }

    /**
     * Stores the sku so the loadProductList callback starts a purchase when the sku is found; a
     * second call before that replaces the pending sku.
     */
    public void godSdkLoadProductList(String pmode, String sku) {
        Map<String, Object> map = new HashMap<>();
        map.put("productIdList", sku);
        curSku = sku;
        Log.d(TAG, "godSdkLoadProductList  map:" + sku + " pmode:" + pmode);
        GodSDKIAP.getInstance().callSpecialMethod(pmode, "loadProductList", map, mSpecialMethodListener);
    }

    /**
     * Listeners are registered before initSDK so callbacks raised during init reach them; debug
     * mode is turned on for every module.
     */
    public void init() {
        GodSDK.getInstance().setSDKListener(mSDKListner);
        GodSDKAccount.getInstance().setAccountListener(mAccountListener);
        GodSDKPush.getInstance().setPushListener(mPushListener);
        GodSDKIAP.getInstance().setIAPListener(mIAPListener);

        GodSDK.getInstance().setDebugMode(true);
        GodSDKIAP.getInstance().setDebugMode(true);
        GodSDKAccount.getInstance().setDebugMode(true);
        GodSDKPush.getInstance().setDebugMode(true);
        GodSDKAnalytics.getInstance().setDebugMode(true);
        GodSDKShare.getInstance().setDebugMode(true);
        // The iterator yields 20001 through 20100: current starts at 20000, next() pre-increments,
        // and hasNext stops once current reaches 20100, giving 100 values.
        boolean isInited = GodSDK.getInstance().initSDK(Game.mActivity, new GodSDK.IGodSDKIterator<Integer>() {
            private int current = 20000;
            private final int end = 20100;

            @Override
            public boolean hasNext() {
                return current < end;
            }

            @Override
            public Integer next() {
                return ++current;
            }

        });
        Log.v("gaojie", "initSDK b = " + isInited);
        // Both flags are read only after initSDK, so their values reflect the initialized SDK.
        checkIsQuitRequired();
        checkIsFloatViewRequired();
        GeTuiHelper.loadLastClientId(Game.mActivity);
        GodSDKPush.getInstance().turnOnPush(Game.mActivity);

        // 1 * 60 * 1000 = 60000 ms of session continuation.
        GodSDKAnalytics.getInstance().setSessionContinueMillis(1 * 60 * 1000L);
        GodSDKAnalytics.getInstance().setCatchUncaughtExceptions(Game.mActivity, true);
    }

    public boolean isQuitRequired() {
        return mIsQuitRequired;
    }

    /**
     * Reports the flag cached in init as isSupport 1 or 0, calling luaCallEvent directly on the
     * caller's thread.
     */
    public void isSupportQuitForLua() {
        boolean isQuitRequired = isQuitRequired();
        int isSupport = isQuitRequired ? 1 : 0;
        Map<String, Object> msgData = new HashMap<>();
        msgData.put("isSupport", isSupport);

        final JsonUtil ObjJSON = new JsonUtil(msgData);
        HandlerManager.getHandlerManager().luaCallEvent("isGodSDKSupportQuit", ObjJSON.toString());
    }

    /**
     * Asks the SDK for this tag each time and sends isSupport 1 or 0 directly on the caller's
     * thread.
     */
    public void isSupportSwitchAccountForLua(String loginTag) {
        boolean isSupportSwitchAccount = GodSDKAccount.getInstance().isSupportSwitchAccount(loginTag);
        int isSupport = isSupportSwitchAccount ? 1 : 0;
        Map<String, Object> msgData = new HashMap<>();
        msgData.put("isSupport", isSupport);
        Log.v("GodSDKHelper", "isSupportSwitchAccountForLua = " + (isSupport == 0 ? "false" : "true"));
        final JsonUtil ObjJSON = new JsonUtil(msgData);
        HandlerManager.getHandlerManager().luaCallEvent("isThirdPartySupportSwitchAccount",
                ObjJSON.toString());
    }

    /**
     * Sends flag 1 or 0 as the isThirdPartyLogined event, directly on the caller's thread.
     */
    public void isThirdPartyLogined(String loginTag) {
        boolean isLogined = GodSDKAccount.getInstance().isLogined(Game.mActivity, loginTag);
        int flag = isLogined ? 1 : 0;
        Map<String, Object> msgData = new HashMap<>();
        msgData.put("flag", flag);
        Log.d(TAG, "isThirdPartyLogined = " + (flag == 0 ? "false" : "true"));
        final JsonUtil ObjJSON = new JsonUtil(msgData);
        HandlerManager.getHandlerManager().luaCallEvent("isThirdPartyLogined", ObjJSON.toString());
    }

    /**
     * The lifecycle methods below forward to ActivityAgent with Game.mActivity, so they expect the
     * game activity to call them from its own callbacks.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityAgent.onActivityResult(Game.mActivity, requestCode, resultCode, data);
    }

    public void onCreate() {
        ActivityAgent.onCreate(Game.mActivity);
    }

    public void onDestroy() {
        ActivityAgent.onDestroy(Game.mActivity);
        // The SDK is released and the process killed only after a successful SDK quit; otherwise
        // only ActivityAgent is told.
        if (mShouldDestoryAndKillProcess) {
            GodSDK.getInstance().release(Game.mActivity);
            Process.killProcess(Process.myPid());
        }
    }

    public void onNewIntent(Intent intent) {
        ActivityAgent.onNewIntent(Game.mActivity, intent);
    }

    public void onPause() {
        ActivityAgent.onPause(Game.mActivity);
        // Hidden here and shown again in onResume, so the float view appears only while the
        // activity is in the foreground.
        if (mIsFloatViewRequired) {
            GodSDKAccount.getInstance().hideFloatView(Game.mActivity);
        }
    }

    public void onRestart() {
        ActivityAgent.onRestart(Game.mActivity);
    }

    public void onResume() {
        ActivityAgent.onResume(Game.mActivity);
        if (mIsFloatViewRequired) {
            GodSDKAccount.getInstance().showFloatView(Game.mActivity);
        }
    }

    public void onStart() {
        ActivityAgent.onStart(Game.mActivity);
    }

    public void onStop() {
        ActivityAgent.onStop(Game.mActivity);
    }

    public void preloadAds() {
        try {
            JSONObject huaweiSpecialMethodJson = new JSONObject();
            huaweiSpecialMethodJson.put("ad_id", HUAWEI_HMS_AD_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike godSdkLoadProductList, this leaves curSku alone, so unless a pending sku is in the
     * list, the answer goes to Lua as queryProductInfo.
     */
    public void queryProductInfo(String pmode, String sku) {
        Log.d(TAG, "queryProductInfo pmode =" + pmode + ", productId =" + sku);
        Map<String, Object> map = new HashMap<>();
        map.put("productIdList", sku);
        GodSDKIAP.getInstance().callSpecialMethod(pmode, "loadProductList", map, mSpecialMethodListener);
    }

    public void quit() {
        // Calls the SDK quit only when init found quit required; requestGodSDKQuit calls it
        // unconditionally.
        if (mIsQuitRequired) {
            GodSDK.getInstance().quit(Game.mActivity);
        }
    }

    public void reportEvent(String eventName) {
        Map params = new HashMap();
        params.put("eventName", eventName);
        // Sent through the account module's logFacebookEvent special method with no listener, so
        // its result is ignored.
        GodSDKAccount.getInstance().callSpecialMethod("logFacebookEvent", params, null);
    }

    public void requestGodSDKLogout() {
        Log.d(TAG, "requestGodSDKLogout");
        GodSDKAccount.getInstance().requestLogout(Game.mActivity);
    }

    /**
     * Only productId is taken from payParams; orderId and uid come from the Dict in checkOutPay.
     * Invalid JSON is only logged, and a missing productId is passed as "".
     */
    public void requestGodSDKPay(String payParams, String pmode) {
        try {
            JSONObject jsParams = new JSONObject(payParams);
            String productId = jsParams.optString("productId");
            checkOutPay(productId, pmode);
        } catch (Exception e) {
            Log.d(TAG, "requestGodSDKPay failed to get PayParams");
        }
    }

    public void requestGodSDKQuit() {
        Log.d(TAG, "requestGodSDKQuit");
        GodSDK.getInstance().quit(Game.mActivity);
    }

    public void requestLogin(String loginTag) {
        Log.d(TAG, "requestLogin：" + loginTag);
        // The outcome arrives later through mAccountListener as a ThirdPartyLoginCallBack event.
        GodSDKAccount.getInstance().requestLogin(Game.mActivity, loginTag);
    }

    public void requestSwitchAccount(String loginTag) {
        // The outcome arrives through onSwitchAccountSuccess or onSwitchAccountFailed as a
        // ThirdPartySwitchAccountCallBack event.
        GodSDKAccount.getInstance().requestSwitchAccount(Game.mActivity, loginTag);
    }

    public void showAds() {
        try {
            JSONObject huaweiSpecialMethodJson = new JSONObject();
            huaweiSpecialMethodJson.put("ad_id", HUAWEI_HMS_AD_ID);
        } catch (Exception e) {
            e.printStackTrace();
            preloadAds();

            Game.mActivity.runOnLuaThread(new Runnable() {
                @Override
                public void run() {
                    HandlerManager.getHandlerManager().luaCallEvent("onRewardedVideoFailed", null);
                }
            });
        }
    }
}
