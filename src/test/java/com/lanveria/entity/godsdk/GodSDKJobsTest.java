/*
 * The GodSDK jobs as Lua starts them, through Game and the GodSDK stand-ins: the start (the
 * lanveria_godsdk table, the lifecycle, the push client id, the quit flow), login (Facebook's too),
 * pay (unpaid by default, paid only by the test switch), owned items and carrier pay; then the
 * rules GodSDKHelper's pay results rest on.
 */
package com.lanveria.entity.godsdk;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Process;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.AccessToken;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.Sys;
import com.lanveria.engineoverseaqp.main.Game;
import com.lanveria.engineoverseaqp.main.LuaHost;
import com.lanveria.entity.godsdk.getui.GeTuiHelper;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.IAPListener;
import com.lanveria.godsdk.core.TestStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each test launches the game and seeds the order fields that pay reads. Events are cleared before
 * each call through the call helper. Paying depends on TestStore's buyerPays switch, which
 * tearDown turns back off.
 */
@RunWith(RobolectricTestRunner.class)
public class GodSDKJobsTest {
    private Game game;

    @Before
    public void setUp() {
        game = LuaHost.launch();
        // This orderId is what comes back as developerPayload in a paid purchase.
        Dict.setString("lanveria_godsdk", "orderId", "order-1");
        Dict.setString("lanveria_godsdk", "uid", "42");
        Dict.setString("lanveria_godsdk", "pamountUSD", "0.99");
    }

    @After
    public void tearDown() {
        // Turning the switch back off keeps a test that paid from leaving later tests paid.
        TestStore.buyerPays(false);
    }

    private static JSONObject event(String name) throws Exception {
        Sys.Call call = Sys.lastEvent(name);
        // Returns null when the event is absent instead of failing, so tests can check both
        // presence and content.
        return call == null ? null : new JSONObject(call.data);
    }

    /** Lua's call, with the events of earlier calls forgotten. */
    private static void call(String name, String json) {
        // Clearing first means lastEvent reflects only this call, not an earlier one.
        Sys.clear();
        LuaHost.call(name, json);
    }

    /**
     * A product is named either in pay_params as JSON productId or, with pay_params empty, through
     * the productId key, which sets up the pending-sku path.
     */
    private static void pay(String pmode, String payParams, String productId) {
        Dict.setString("lanveria_godsdk", "pay_pmode", pmode);
        Dict.setString("lanveria_godsdk", "pay_params", payParams);
        Dict.setString("lanveria_godsdk", "productId", productId);
        call("requestGodSDKPay", null);
    }

    @Test
    public void startPublishesGodSDKTableAndRunsQuitFlow() throws Exception {
        Map<String, Object> table = Dict.table("lanveria_godsdk");
        // No WeChat on the device, so its pay mode 431 is taken out.
        assertEquals("[\"12\",\"883\"]", table.get("pmodes"));
        assertEquals("[\"guest\",\"google\",\"huaweioversea\"]", table.get("login_tags"));
        assertEquals("guest", table.get("default_login_tag"));
        assertEquals(1, Dict.getInt("lanveria_godsdk", "quit", -1));
        assertEquals("oversea", table.get("channel_symbol"));

        // The lifecycle reaches the SDK: its analytics session outlives a pause shorter than 60 s.
        SharedPreferences analytics = game.getSharedPreferences("godsdk_analytics", 0);
        // This is the session count before the pauses, used as the baseline.
        int sessions = analytics.getInt("sessions", 0);
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // A pause and resume with no time passing keeps the same session.
        host.callActivityOnPause(game);
        host.callActivityOnResume(game);
        assertEquals(sessions, analytics.getInt("sessions", 0));
        host.callActivityOnPause(game);
        // 61000 ms exceeds the 60 s limit, so the resume starts a new session and the count grows
        // by one.
        LuaHost.idleFor(61000);
        host.callActivityOnResume(game);
        assertEquals(sessions + 1, analytics.getInt("sessions", 0));

        // The push client id made at this start reaches Lua at the next start.
        assertNull(Sys.lastEvent("getGetuiClientIdForLua"));
        // Loading the last client id stands in for the next start; idling delivers its event.
        GeTuiHelper.loadLastClientId(game);
        LuaHost.idle();
        JSONObject push = event("getGetuiClientIdForLua");
        assertEquals("getui", push.getString("pushName"));
        assertEquals(32, push.getString("clientId").length());

        // Clearing earlier kill records makes wasKilled below reflect only this quit flow.
        ShadowProcess.clearKilledProcesses();
        call("requestThirdPartyQuit", null);
        // The negative button cancels the quit: the game does not finish, and a later onDestroy
        // kills nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        LuaHost.idle();
        GodSDKHelper.getInstance().onDestroy();
        assertFalse(game.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        call("requestThirdPartyQuit", null);
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        // Only after a confirmed quit does the game finish, and only the following onDestroy kills
        // the process.
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LuaHost.idle();
        assertTrue(game.isFinishing());
        GodSDKHelper.getInstance().onDestroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void loginSwitchAndLogoutThroughTheLoginTag() throws Exception {
        String google = "{\"loginTag\":\"google\"}";
        call("requestThirdPartyLogin", google);
        JSONObject login = event("ThirdPartyLoginCallBack");
        assertEquals(1, login.getInt("Flag"));
        assertEquals("google", login.getString("LoginTag"));
        JSONObject extras = new JSONObject(login.getString("ExtraParams"));
        // Token is the token field of ExtraParams.
        assertEquals(extras.getString("token"), login.getString("Token"));

        call("getThirdPartyUserId", google);
        String userId = event("getThirdPartyUserId").getString("userId");
        // The user id Lua gets is the openId from the login extras.
        assertEquals(extras.getString("openId"), userId);
        call("isThirdPartyLogined", google);
        assertEquals(1, event("isThirdPartyLogined").getInt("flag"));
        call("isThirdPartySupportSwitchAccount", google);
        assertEquals(1, event("isThirdPartySupportSwitchAccount").getInt("isSupport"));
        // A guest account cannot switch.
        call("isThirdPartySupportSwitchAccount", "{\"loginTag\":\"guest\"}");
        assertEquals(0, event("isThirdPartySupportSwitchAccount").getInt("isSupport"));

        // A switch moves the tag to a new account; its access token comes as Token.
        call("requestThirdPartySwitchAccount", google);
        JSONObject switched = event("ThirdPartySwitchAccountCallBack");
        assertEquals(1, switched.getInt("Flag"));
        JSONObject switchedExtras = new JSONObject(switched.getString("ExtraParams"));
        assertNotEquals(userId, switchedExtras.getString("userId"));
        assertEquals(switchedExtras.getString("token"), switched.getString("Token"));

        call("isThirdPartySupportLogout", google);
        assertEquals(1, event("isThirdPartySupportLogout").getInt("isSupport"));
        call("requestThirdPartyLogout", google);
        // The logout callback uses lower-case keys (loginTag, flag), while the login callback uses
        // LoginTag and Flag.
        assertEquals("google", event("ThirdPartyLogoutCallBack").getString("loginTag"));
        assertEquals(0, event("ThirdPartyLogoutCallBack").getInt("flag"));
        call("isThirdPartyLogined", google);
        assertEquals(0, event("isThirdPartyLogined").getInt("flag"));

        // weibo is not among the published login_tags, and its login reports Flag 0.
        call("requestThirdPartyLogin", "{\"loginTag\":\"weibo\"}");
        assertEquals(0, event("ThirdPartyLoginCallBack").getInt("Flag"));

        // Facebook: the first login goes through its sign-in, the next one answers at once from
        // the unexpired token.
        String facebook = "{\"loginTag\":\"facebook\"}";
        call("requestThirdPartyLogin", facebook);
        JSONObject fb = event("ThirdPartyLoginCallBack");
        assertEquals(1, fb.getInt("Flag"));
        assertEquals("facebook", fb.getString("LoginTag"));
        call("requestThirdPartyLogin", facebook);
        // The second login returns the same token, with no fresh sign-in.
        assertEquals(fb.getString("Token"), event("ThirdPartyLoginCallBack").getString("Token"));
        call("getThirdPartyUserId", facebook);
        // The Facebook user id comes from the current access token.
        assertEquals(AccessToken.getCurrentAccessToken().getUserId(), event("getThirdPartyUserId").getString("userId"));
        call("requestThirdPartyLogout", facebook);
        call("isThirdPartyLogined", facebook);
        assertEquals(0, event("isThirdPartyLogined").getInt("flag"));

        // Huawei's Token is lifted out of its extras.
        call("requestThirdPartyLogin", "{\"loginTag\":\"huaweioversea\"}");
        login = event("ThirdPartyLoginCallBack");
        extras = new JSONObject(login.getString("ExtraParams"));
        assertEquals(1, login.getInt("Flag"));
        assertEquals(extras.getString("token"), login.getString("Token"));
    }

    @Test
    public void payIsUnpaidUnlessTheBuyerPays() throws Exception {
        // pay_params empty: the list is loaded, the pending sku starts the pay, nobody pays.
        pay("12", "", "gold_1");
        // ret 1 is the unpaid result.
        assertEquals("{\"ret\":1}", Sys.lastEvent("payResult").data);
        call("doQueryInventory", null);
        // Nothing was bought, so the inventory query sends no event.
        assertNull(Sys.lastEvent("doQueryInventory"));
        // The pending sku was cleared: a later list of it is only information.
        Dict.setString("lanveria_godsdk", "product_id_csv", "gold_1,gold_2");
        call("queryProductInfo", null);
        assertNull(Sys.lastEvent("payResult"));
        String list = Sys.lastEvent("queryProductInfo").data;
        assertTrue(list.contains("gold_2"));

        // Carrier pay 713 goes to the same billing under the IAPPayInfo's pmode.
        Dict.setString("IAPPayInfo", "json_data", "{\"pmode\":\"12\",\"productId\":\"gold_1\",\"orderId\":\"t1\"}");
        // StartTelecomPay reads its order from the IAPPayInfo json_data entry, not from the
        // lanveria_godsdk table.
        call("StartTelecomPay", null);
        assertEquals("{\"ret\":1}", Sys.lastEvent("payResult").data);

        TestStore.buyerPays(true);
        pay("12", "", "gold_1");
        JSONObject paid = event("payResult");
        assertEquals(0, paid.getInt("ret"));
        // A Checkout success carries Signature and OriginalJson, with capitalised keys.
        assertFalse(paid.getString("Signature").isEmpty());
        JSONObject original = new JSONObject(paid.getString("OriginalJson"));
        assertEquals("gold_1", original.getString("productId"));
        assertEquals("order-1", original.getString("developerPayload"));
        // A paid purchase also logs af_payed_success with the order id to the AppsFlyer log.
        String af = new String(Files.readAllBytes(new File(game.getFilesDir(), "appsflyer_events.log").toPath()));
        assertTrue(af.contains("af_payed_success") && af.contains(original.getString("orderId")));
        // Consumed: paying again without paying is a plain cancel, not an owned item.
        TestStore.buyerPays(false);
        pay("12", "{\"productId\":\"gold_1\"}", "");
        assertEquals("{\"ret\":1}", Sys.lastEvent("payResult").data);
    }

    @Test
    public void payResultCodesPerPayModeAndSubStatus() throws Exception {
        // For both pay modes, an empty productId gives ret 2, and an unpaid named product gives
        // ret 1.
        pay("12", "{\"productId\":\"\"}", "");
        assertEquals("{\"ret\":2}", Sys.lastEvent("payResult").data);
        pay("883", "{\"productId\":\"gem\"}", "");
        assertEquals("{\"ret\":1}", Sys.lastEvent("payResult").data);
        pay("883", "{\"productId\":\"\"}", "");
        assertEquals("{\"ret\":2}", Sys.lastEvent("payResult").data);

        TestStore.buyerPays(true);
        pay("883", "{\"productId\":\"gem\"}", "");
        JSONObject paid = event("payResult");
        assertEquals(0, paid.getInt("ret"));
        // HMS success uses inAppPurchaseData and a lower-case signature, unlike Checkout's
        // OriginalJson and Signature.
        assertEquals("gem", new JSONObject(paid.getString("inAppPurchaseData")).getString("productId"));
        // HMS purchases wait for Lua's consume: the same item again is owned (sub 60051), ret 3.
        pay("883", "{\"productId\":\"gem\"}", "");
        assertEquals("{\"ret\":3}", Sys.lastEvent("payResult").data);
        call("doQueryInventoryHMS", null);
        assertEquals(paid.getString("signature"), event("doQueryInventoryHMS").getString("signature"));
        // noticeCheckOutHMS consumes by the inAppPurchaseData stored under checkoutId, after which
        // the HMS inventory is empty.
        Dict.setString("checkoutId", "inAppPurchaseData", paid.getString("inAppPurchaseData"));
        call("noticeCheckOutHMS", null);
        call("doQueryInventoryHMS", null);
        assertNull(Sys.lastEvent("doQueryInventoryHMS"));
    }

    /** A paid item whose answer never reached the game: it stays owned, not consumed. */
    private static void paidUnanswered(String productId) {
        // Swaps in a listener that ignores both outcomes so the game never hears of the payment,
        // then puts the original listener back. It leaves buyerPays on; tearDown resets it.
        IAPListener app = TestStore.iapListener();
        TestStore.iapListener(new IAPListener() {
            public void onPayFailed(CallbackStatus status, String payMode) {
            }

            public void onPaySuccess(CallbackStatus status, String payMode) {
            }
        });
        TestStore.buyerPays(true);
        pay("12", "{\"productId\":\"" + productId + "\"}", "");
        TestStore.iapListener(app);
    }

    @Test
    public void anOwnedCheckoutItemIsListedThenConsumedOrRestored() throws Exception {
        paidUnanswered("gold_1");
        call("doQueryInventory", null);
        assertEquals("gold_1", new JSONObject(event("doQueryInventory").getString("OriginalJson")).getString("productId"));
        Dict.setString("checkoutId", "productId", "gold_1");
        // noticeCheckOut consumes the owned Checkout item named by checkoutId's productId.
        call("noticeCheckOut", null);
        call("doQueryInventory", null);
        assertNull(Sys.lastEvent("doQueryInventory"));

        // Paying for an owned item (sub 7) restores it through queryPurchases: ret 0, consumed.
        paidUnanswered("gold_2");
        // buyerPays is still on from paidUnanswered, and gold_2 is already owned.
        pay("12", "{\"productId\":\"gold_2\"}", "");
        JSONObject restored = event("payResult");
        assertEquals(0, restored.getInt("ret"));
        assertEquals("gold_2", new JSONObject(restored.getString("OriginalJson")).getString("productId"));
        call("doQueryInventory", null);
        assertNull(Sys.lastEvent("doQueryInventory"));
    }

    @Test
    public void restoreIsIgnoredWhilePayingAndHandledAfter() throws Exception {
        pay("12", "", "gold_1");
        // The SDK's own listener is taken so the test can deliver Checkout results by hand.
        IAPListener sdk = TestStore.iapListener();
        String purchase = "{\"signature\":\"s1\",\"originalJson\":{\"productId\":\"gold_1\",\"orderId\":\"o1\",\"purchaseToken\":\"t1\"}}";
        Sys.clear();
        // A query result, isQuery true, arriving while a pay is in progress is ignored. The pay's
        // own result, isQuery false, is the one that reaches Lua.
        sdk.onPaySuccess(new CallbackStatus(0, 0, "{\"isQuery\":true,\"result\":[" + purchase + "]}", null), "12");
        // Idling runs the work the listener posted before lastEvent is checked.
        LuaHost.idle();
        assertNull(Sys.lastEvent("payResult"));
        sdk.onPaySuccess(new CallbackStatus(0, 0, "{\"isQuery\":false,\"result\":[" + purchase + "]}", null), "12");
        LuaHost.idle();
        assertEquals("s1", event("payResult").getString("Signature"));
        // No longer paying: a restore is handled.
        Sys.clear();
        sdk.onPaySuccess(new CallbackStatus(0, 0, "{\"isQuery\":true,\"result\":[" + purchase.replace("s1", "s2") + "]}", null), "12");
        LuaHost.idle();
        assertEquals("s2", event("payResult").getString("Signature"));
    }
}
