/*
 * Stand-in for the GodSDK's billing module (the maker's account, billing, push, analytics and share
 * SDK) and the stores behind its pay modes: 12 (checkout, a Google Play style store), 883 (Huawei
 * HMS) and 431 (WeChat pay). Its store lists any product the game asks for at one list price and
 * keeps the owned, not yet consumed purchases on the device (godsdk_store). The buyer never pays
 * here: requestPay ends in onPayFailed (cancelled), and queryPurchases finds nothing. Only a test
 * may set sBuyerPays, so that a purchase is made, signed with the store's key, kept as owned and
 * reported through onPaySuccess. Answers come on the main thread.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Base64;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.IAPListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GodSDKIAP {
    static final String PMODE_CHECKOUT = "12";
    static final String PMODE_HMS = "883";
    static final String PMODE_WECHAT = "431";
    /**
     * Status codes: a pay the buyer left unpaid (cancelled), a request the store refused, an item
     * already owned (checkout sub 7, HMS sub 60051), a purchase already consumed (sub 8).
     */
    static final int PAY_CANCELLED = 20101;
    static final int SUB_CANCELLED = 20100;
    static final int REFUSED = 20102;
    static final int SUB_REFUSED = 20101;
    static final int SUB_OWNED_CHECKOUT = 7;
    static final int SUB_OWNED_HMS = 60051;
    static final int SUB_CONSUMED = 8;
    /**
     * The store's list price of every product: 0.99 USD.
     */
    static final long PRICE_MICROS = 990000L;

    /**
     * Whether the buyer completes the payment. Never set outside the tests.
     */
    static boolean sBuyerPays = false;

    private static final String STORE = "godsdk_store";
    private static final byte[] STORE_KEY = new byte[32];

    static {
        new SecureRandom().nextBytes(STORE_KEY);
    }

    private static GodSDKIAP sInstance;
    IAPListener mListener;
    private boolean mDebug;

    public static synchronized GodSDKIAP getInstance() {
        if (sInstance == null) {
            sInstance = new GodSDKIAP();
        }
        return sInstance;
    }

    public void setIAPListener(IAPListener listener) {
        mListener = listener;
    }

    public void setDebugMode(boolean debug) {
        mDebug = debug;
    }

    /**
     * A new set each call; the caller may change it.
     */
    public Set<String> getSupportingPmodes() {
        return new LinkedHashSet<>(Arrays.asList(PMODE_CHECKOUT, PMODE_HMS, PMODE_WECHAT));
    }

    /**
     * payParams: JSON with productId (required), orderId and uid (the game's order and player).
     */
    public void requestPay(final Activity activity, final String payParams, final String pmode) {
        GodSDK.post(new Runnable() {
            public void run() {
                String productId = "";
                String orderId = "";
                String uid = "";
                try {
                    JSONObject params = new JSONObject(payParams);
                    productId = params.optString("productId");
                    orderId = params.optString("orderId");
                    uid = params.optString("uid");
                } catch (Exception e) {
                    GodSDK.log().d("requestPay: bad params " + payParams);
                }
                if (mDebug) {
                    GodSDK.log().d("requestPay " + pmode + " " + productId);
                }
                if (mListener == null) {
                    return;
                }
                if (!getSupportingPmodes().contains(pmode) || productId.isEmpty()) {
                    mListener.onPayFailed(new CallbackStatus(REFUSED, SUB_REFUSED, "pay refused", null), pmode);
                } else if (!owned(pmode, productId).isEmpty()) {
                    Map<String, Object> extras = new HashMap<>();
                    extras.put("productId", productId);
                    int sub = PMODE_HMS.equals(pmode) ? SUB_OWNED_HMS : SUB_OWNED_CHECKOUT;
                    mListener.onPayFailed(new CallbackStatus(REFUSED, sub, "item already owned", extras), pmode);
                } else if (!sBuyerPays) {
                    mListener.onPayFailed(new CallbackStatus(PAY_CANCELLED, SUB_CANCELLED, "pay cancelled", null), pmode);
                } else {
                    paid(activity, pmode, productId, orderId, uid);
                }
            }
        });
    }

    private void paid(Activity activity, String pmode, String productId, String orderId, String uid) {
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "GPA." + UUID.randomUUID().toString().substring(0, 18));
            purchase.put("packageName", activity.getPackageName());
            purchase.put("productId", productId);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("purchaseToken", UUID.randomUUID().toString().replace("-", ""));
            purchase.put("developerPayload", orderId);
            purchase.put("obfuscatedAccountId", uid);
            String data = purchase.toString();
            JSONArray all = ownedAll();
            all.put(new JSONObject().put("pmode", pmode).put("data", data).put("signature", sign(data)));
            saveOwned(all);
            if (PMODE_CHECKOUT.equals(pmode)) {
                JSONObject msg = new JSONObject().put("isQuery", false).put("result", checkoutResult(pmode, productId));
                mListener.onPaySuccess(new CallbackStatus(0, 0, msg.toString(), null), pmode);
            } else {
                Map<String, Object> extras = new HashMap<>();
                extras.put("inAppPurchaseData", data);
                extras.put("inAppDataSignature", sign(data));
                mListener.onPaySuccess(new CallbackStatus(0, 0, "paid", extras), pmode);
            }
        } catch (JSONException e) {
            mListener.onPayFailed(new CallbackStatus(REFUSED, SUB_REFUSED, e.toString(), null), pmode);
        }
    }

    /**
     * Methods by pay mode and name: setIAPListenerBeforePay (iapListener), loadProductList
     * (productIdList, comma separated), queryPurchases, consumePurchaseWithToken (purchaseToken),
     * doQueryInventory, doConsumeSku (sku) for checkout; doCheckOrder, doConsume
     * (inAppPurchaseData) for HMS. The result map names the method under methodName.
     */
    public void callSpecialMethod(final String pmode, final String method, final Map<String, Object> extra,
                                  final SpecialMethodListener listener) {
        GodSDK.post(new Runnable() {
            public void run() {
                Map<String, Object> result = new HashMap<>();
                result.put("methodName", method);
                CallbackStatus ok = new CallbackStatus(0, 0, method, null);
                CallbackStatus failed = new CallbackStatus(REFUSED, SUB_REFUSED, method + " failed", null);
                Object arg = null;
                try {
                    if ("setIAPListenerBeforePay".equals(method) && extra != null && extra.get("iapListener") instanceof IAPListener) {
                        mListener = (IAPListener) extra.get("iapListener");
                    } else if ("loadProductList".equals(method) && getSupportingPmodes().contains(pmode)) {
                        List<JSONObject> products = new ArrayList<>();
                        for (String id : String.valueOf(extra == null ? "" : extra.get("productIdList")).split(",")) {
                            if (!id.trim().isEmpty() && !"null".equals(id.trim())) {
                                products.add(product(id.trim()));
                            }
                        }
                        if (products.isEmpty()) {
                            ok = null;
                        }
                        result.put("productDetailsList", products);
                    } else if ("queryPurchases".equals(method) && PMODE_CHECKOUT.equals(pmode)) {
                        result.put("purchasesDetails", new JSONObject().put("isQuery", true)
                                .put("result", checkoutResult(pmode, null)).toString());
                    } else if ("consumePurchaseWithToken".equals(method) && PMODE_CHECKOUT.equals(pmode)) {
                        arg = extra == null ? null : extra.get("purchaseToken");
                        result.put("purchaseToken", arg);
                        if (!consume(pmode, "purchaseToken", arg)) {
                            ok = null;
                            failed = new CallbackStatus(REFUSED, SUB_CONSUMED, "already consumed", null);
                        }
                    } else if ("doQueryInventory".equals(method) && PMODE_CHECKOUT.equals(pmode)) {
                        JSONArray owns = new JSONArray();
                        for (JSONObject p : owned(pmode, null)) {
                            owns.put(new JSONObject().put("OriginalJson", p.getString("data")).put("Signature", p.getString("signature")));
                        }
                        result.put("purchaseOwns", owns.toString());
                    } else if ("doConsumeSku".equals(method) && PMODE_CHECKOUT.equals(pmode)) {
                        ok = consume(pmode, "productId", extra == null ? null : extra.get("sku")) ? ok : null;
                    } else if ("doCheckOrder".equals(method) && PMODE_HMS.equals(pmode)) {
                        List<JSONObject> owns = owned(pmode, null);
                        if (owns.isEmpty()) {
                            ok = null;
                        } else {
                            Map<String, Object> extras = new HashMap<>();
                            extras.put("inAppPurchaseData", owns.get(0).getString("data"));
                            extras.put("inAppDataSignature", owns.get(0).getString("signature"));
                            ok = new CallbackStatus(0, 0, method, extras);
                        }
                    } else if ("doConsume".equals(method) && PMODE_HMS.equals(pmode)) {
                        Object data = extra == null ? null : extra.get("inAppPurchaseData");
                        String token = data == null ? null : new JSONObject(data.toString()).optString("purchaseToken");
                        ok = consume(pmode, "purchaseToken", token) ? ok : null;
                    } else {
                        ok = null;
                    }
                } catch (JSONException e) {
                    ok = null;
                }
                if (mDebug) {
                    GodSDK.log().d("callSpecialMethod " + pmode + " " + method + (ok != null ? " ok" : " failed"));
                }
                if (listener != null) {
                    if (ok != null) {
                        listener.onCallSuccess(ok, result);
                    } else {
                        listener.onCallFailed(failed, result);
                    }
                }
            }
        });
    }

    private static JSONObject product(String productId) throws JSONException {
        JSONObject offer = new JSONObject()
                .put("formattedPrice", String.format(java.util.Locale.US, "$%.2f", PRICE_MICROS / 1e6))
                .put("priceAmountMicros", PRICE_MICROS)
                .put("priceCurrencyCode", "USD");
        return new JSONObject().put("productId", productId).put("productType", "inapp")
                .put("name", productId).put("title", productId).put("description", productId)
                .put("oneTimePurchaseOfferDetails", offer);
    }

    /**
     * The owned purchases of a pay mode (of one product, when productId is not null) in the
     * checkout shape: signature and originalJson (the purchase as an object).
     */
    private JSONArray checkoutResult(String pmode, String productId) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject p : owned(pmode, productId)) {
            result.put(new JSONObject().put("signature", p.getString("signature"))
                    .put("originalJson", new JSONObject(p.getString("data"))));
        }
        return result;
    }

    private List<JSONObject> owned(String pmode, String productId) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = ownedAll();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.optJSONObject(i);
            if (pmode.equals(p.optString("pmode")) && (productId == null || productId.equals(field(p, "productId")))) {
                list.add(p);
            }
        }
        return list;
    }

    /**
     * A field of an owned purchase's data.
     */
    private static String field(JSONObject p, String key) {
        try {
            return new JSONObject(p.optString("data")).optString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Removes the owned purchases of the pay mode whose data has key equal to value.
     */
    private boolean consume(String pmode, String key, Object value) throws JSONException {
        if (value == null || String.valueOf(value).isEmpty()) {
            return false;
        }
        JSONArray all = ownedAll();
        JSONArray kept = new JSONArray();
        boolean found = false;
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (pmode.equals(p.optString("pmode")) && String.valueOf(value).equals(field(p, key))) {
                found = true;
            } else {
                kept.put(p);
            }
        }
        saveOwned(kept);
        return found;
    }

    private static JSONArray ownedAll() {
        try {
            return new JSONArray(GodSDK.store(null, STORE).getString("owned", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static void saveOwned(JSONArray all) {
        SharedPreferences sp = GodSDK.store(null, STORE);
        sp.edit().putString("owned", all.toString()).commit();
    }

    private static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(STORE_KEY, "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
