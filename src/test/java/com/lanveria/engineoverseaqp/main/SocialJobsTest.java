/*
 * The share, ad, analytics, push and voice jobs (all but the GodSDK ones), started as
 * Lua starts them, ending in what Lua receives; plus the rules they rest on.
 */
package com.lanveria.engineoverseaqp.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.applovin.mediation.ads.MaxRewardedAd;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.Sys;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric, so the Android classes and the package manager are shadows inside the
 * JVM. Each test starts from LuaHost.launch and invokes jobs by the names Lua uses. Results are
 * read back either as the last event Sys recorded or as values the job wrote into Dict.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    /**
     * The WeChat package name that install registers, so the WeChat checks and shares find an
     * installed app.
     */
    private static final String WECHAT = "com.tencent.mm";

    /**
     * Fails the test with a message naming the event when nothing by that name was recorded, so a
     * missing callback shows up as a clear assertion rather than a null pointer. Otherwise it
     * parses the event's data, which therefore must be a JSON object.
     */
    private static JSONObject event(String name) throws Exception {
        Sys.Call call = Sys.lastEvent(name);
        assertNotNull(name + " reached Lua", call);
        return new JSONObject(call.data);
    }

    /** An installed app with a launch screen and, when named, a share screen. */
    private static void install(String pkg, String shareScreen) throws Exception {
        // Packages and activities registered through this shadow are what the game's package
        // queries see for the rest of the test.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
        // A launcher activity with a MAIN/LAUNCHER filter lets lookups for the app's launch screen
        // succeed.
        ComponentName launcher = new ComponentName(pkg, pkg + ".Launcher");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addActivityIfNotPresent(launcher);
        pm.addIntentFilterForActivity(launcher, main);
        // With a null share screen, the app can be found and opened but offers no ACTION_SEND
        // target; the Play services install relies on this.
        if (shareScreen != null) {
            IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
            send.addDataType("*/*");
            pm.addActivityIfNotPresent(new ComponentName(pkg, shareScreen));
            pm.addIntentFilterForActivity(new ComponentName(pkg, shareScreen), send);
        }
    }

    /**
     * Reads the whole log from the app's files directory and parses only its final line as JSON.
     * An empty file makes lines.get(-1) throw, so the job must have logged at least once.
     */
    private static JSONObject lastLine(String file) throws Exception {
        List<String> lines = Files.readAllLines(new File(RuntimeEnvironment.getApplication().getFilesDir(), file).toPath());
        return new JSONObject(lines.get(lines.size() - 1));
    }

    /**
     * No Facebook app is installed, yet every share but the merge reports success on the facebook
     * channel.
     */
    @Test
    public void facebookSharesReachGetShareResultCallback() throws Exception {
        LuaHost.launch();
        LuaHost.call("fbSendWebPage", "{\"url\":\"https://x.example/p\",\"title\":\"t\",\"desc\":\"d\",\"headPath\":\"\"}");
        assertEquals("{\"isSuccess\":1,\"shareChannel\":\"facebook\"}", Sys.lastEvent("getShareResultCallback").data);
        // Clearing stops the next event() from returning the callback of the share before it.
        Sys.clear();
        LuaHost.call("fbTakeScreenShotAndSendWebPage", "{\"url\":\"https://x.example/q\"}");
        assertEquals(1, event("getShareResultCallback").getInt("isSuccess"));
        // The screenshot variant stores its page parameters in Dict under fbSendWebPage. It keeps
        // Lua's url and points headPath at the screenshot file it saved.
        JSONObject page = new JSONObject(Dict.getString("fbSendWebPage", "fbSendWebPage_parm"));
        assertEquals("https://x.example/q", page.getString("url"));
        assertTrue(new File(page.getString("headPath")).isFile());
        Sys.clear();
        LuaHost.call("fbTakeScreenShotAndSendImage", null);
        assertEquals(1, event("getShareResultCallback").getInt("isSuccess"));
        String shot = new JSONObject(Dict.getString("fbSendImage", "fbSendImage_parm")).getString("imagePath");
        assertTrue(new File(shot).isFile());
        Sys.clear();
        // The first path is the real screenshot, but /none.png does not exist, so the merge
        // reports isSuccess 0.
        LuaHost.call("fbMergeAndSendImage", "{\"images\":[{\"path\":\"" + shot + "\"},{\"path\":\"/none.png\"}]}");
        assertEquals(0, event("getShareResultCallback").getInt("isSuccess"));
    }

    @Test
    public void wechatAndQqOpenAndShareThroughTheirPackages() throws Exception {
        // Only the ShareImgUI send screen is registered, with no Moments screen.
        install(WECHAT, "com.tencent.mm.ui.tools.ShareImgUI");
        Game game = LuaHost.launch();
        LuaHost.call("checkIsInstallWeiXin", null);
        // A default of -1 separates "never written" from a written 0.
        assertEquals(1, Dict.getInt("IsInstallWeixinApp", "isInstall", -1));
        LuaHost.call("isWXAppSupportPaymentForLua", null);
        assertEquals(1, Dict.getInt("LuaEventCall", "isWXAppSupportPaymentForLua", -1));
        LuaHost.call("weixinCheckSupportSendToFriendsCirCleForLua", null);
        // This is 0 because only the plain share screen exists.
        assertEquals(0, Dict.getInt("LuaEventCall", "weixinCheckSupportSendToFriendsCirCleForLua", -1));

        LuaHost.call("weixinSendText", "{\"text\":\"hello\"}");
        // getNextStartedActivity removes intents from the started queue in order. That is why the
        // screenshot check below must take the intent of the screenshot share.
        Intent sent = shadowOf(game).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", sent.getComponent().getClassName());
        assertEquals("hello", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("{\"isSuccess\":1,\"shareChannel\":\"weixin\"}", Sys.lastEvent("getShareResultCallback").data);
        // No Moments screen here, so scene 1 fails.
        LuaHost.call("weixinSendText", "{\"text\":\"hello\",\"scene\":1}");
        assertEquals(0, event("getShareResultCallback").getInt("isSuccess"));
        LuaHost.call("weixinTakeScreenShotAndSendImage", null);
        // If the failed scene-1 share had started an activity, this would be its intent, with no
        // stream and a null Uri. So the assertion also relies on that share starting nothing.
        Uri shot = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shot.getScheme());
        assertEquals(1, event("getShareResultCallback").getInt("isSuccess"));

        LuaHost.call("openWeiXin", null);
        // openWeiXin starts WeChat for a result with request code 4101. Feeding RESULT_OK back and
        // idling the main looper is what delivers openShareAppCallBack.
        ShadowActivity.IntentForResult open = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(4101, open.requestCode);
        shadowOf(game).receiveResult(open.intent, Activity.RESULT_OK, null);
        LuaHost.idle();
        assertEquals("{\"isSuccess\":1,\"shareChannel\":\"weixin\"}", Sys.lastEvent("openShareAppCallBack").data);
        // QQ was never installed, so opening it and sharing to it both report isSuccess 0 on the
        // qq channel.
        LuaHost.call("openQQ", null);
        assertEquals("{\"isSuccess\":0,\"shareChannel\":\"qq\"}", Sys.lastEvent("openShareAppCallBack").data);
        LuaHost.call("qqShareWebPage", "{\"url\":\"https://x.example\"}");
        assertEquals("{\"isSuccess\":0,\"shareChannel\":\"qq\"}", Sys.lastEvent("getShareResultCallback").data);
    }

    @Test
    public void appSharesSendTheFileLuaNamedToEachApp() throws Exception {
        Game game = LuaHost.launch();
        // WhatsApp is not installed either, yet the intent is still addressed to its package. It
        // carries a file Uri built from the path Lua passed.
        LuaHost.call("whatappShare", "{\"path\":\"/sdcard/a.png\"}");
        Intent whatsapp = shadowOf(game).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals(Uri.fromFile(new File("/sdcard/a.png")), whatsapp.getParcelableExtra(Intent.EXTRA_STREAM));
        // instagramShare takes no argument; its path comes from the Dict entry set here
        // beforehand. lineShareText below reads its text the same way.
        Dict.setString("instagram", "instagram_parm", "{\"path\":\"/sdcard/b.png\"}");
        LuaHost.call("instagramShare", null);
        Intent instagram = shadowOf(game).getNextStartedActivity();
        assertEquals("com.instagram.android", instagram.getPackage());
        assertEquals(Uri.fromFile(new File("/sdcard/b.png")), instagram.getParcelableExtra(Intent.EXTRA_STREAM));
        Dict.setString("lineShareText", "text", "hi");
        LuaHost.call("lineShareText", null);
        assertEquals("hi", shadowOf(game).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        LuaHost.call("checkIsInstallLine", null);
        assertEquals(0, Dict.getInt("IsInstallLineApp", "isInstall", -1));
    }

    @Test
    public void rewardedAdLoadsShowsRewardsAndFailsWhenNotReady() throws Exception {
        LuaHost.launch();
        LuaHost.call("initAd", null);
        // Moving the clock by LOAD_MS lets the stub ad finish loading, which publishes the
        // availability event.
        LuaHost.idleFor(MaxRewardedAd.LOAD_MS);
        assertNotNull(Sys.lastEvent("onRewardedVideoAvailabilityChanged"));
        LuaHost.call("isAdReady", null);
        assertEquals(1, Dict.getInt("isAdReady", "adReady", -1));
        Dict.setString("rewardedVideo", "sceneName", "shop");
        LuaHost.call("playRewardedVideo", null);
        // Playing does not complete at once; completion and the reward arrive only after PLAY_MS
        // more.
        assertNull(Sys.lastEvent("onRewardedVideoComplete"));
        LuaHost.idleFor(MaxRewardedAd.PLAY_MS);
        assertNotNull(Sys.lastEvent("onRewardedVideoComplete"));
        assertNotNull(Sys.lastEvent("onUserEarnedReward"));
        // Right after a play, the ad is not ready again, so this second play fails with the
        // provider message instead of playing.
        LuaHost.call("playRewardedVideo", null);
        assertEquals("The ads provider are preparing, please try again later.", Sys.lastEvent("onRewardedVideoFailed").data);
    }

    @Test
    public void failedAdLoadsRetryAfterDoublingDelays() {
        LuaHost.launch();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network, the ad loads fail, which drives the retry schedule below.
        shadowOf(cm).setActiveNetworkInfo(null);
        LuaHost.call("initAd", null);
        LuaHost.idleFor(MaxRewardedAd.LOAD_MS);
        // The timeline is: the first attempt takes LOAD_MS, and no event appears during the next
        // 1999 ms. The event arrives at exactly LOAD_MS + 2000.
        LuaHost.idleFor(1999);
        assertNull(Sys.lastEvent("onRewardedVideoAvailabilityChanged"));
        LuaHost.idleFor(1);
        // The retry's event is delivered from a thread other than the main looper's thread.
        assertNotEquals(Looper.getMainLooper().getThread(), Sys.lastEvent("onRewardedVideoAvailabilityChanged").thread);
        Sys.clear();
        // The next gap is doubled. Nothing appears through LOAD_MS + 3999, and the event arrives
        // at LOAD_MS + 4000.
        LuaHost.idleFor(MaxRewardedAd.LOAD_MS + 3999);
        assertNull(Sys.lastEvent("onRewardedVideoAvailabilityChanged"));
        LuaHost.idleFor(1);
        assertNotNull(Sys.lastEvent("onRewardedVideoAvailabilityChanged"));
    }

    @Test
    public void advertisingIdReachesLuaWhenPlayServicesAreThere() throws Exception {
        // Registering the Play services package, with no share screen, is what makes the
        // advertising id job run.
        install("com.google.android.gms", null);
        LuaHost.launch();
        // The id arrives asynchronously after launch, so the test polls instead of checking once.
        assertTrue(LuaHost.waitFor(() -> Sys.lastEvent("onGotGoogleAdvertisingID") != null));
        String id = Sys.lastEvent("onGotGoogleAdvertisingID").data;
        assertEquals(id, Dict.getString("AdvertisingID", "GAID"));
    }

    @Test
    public void analyticsRecordTheEventsWithTypedValues() throws Exception {
        Game game = LuaHost.launch();
        Dict.setString("appsflyer_Statistics", "eventToken", "purchase");
        Dict.setString("appsflyer_Statistics", "reportData", "{\"value\":\"9.99\",\"level\":3}");
        LuaHost.call("appsflyerStatistics", null);
        // Firebase gets typed params. The numeric string "9.99" becomes the double 9.99, while the
        // integer 3 becomes the string "3".
        JSONObject firebase = lastLine(FirebaseAnalytics.LOG_FILE).getJSONObject("params");
        assertEquals(9.99, firebase.get("value"));
        assertEquals("3", firebase.get("level"));
        JSONObject appsflyer = lastLine(AppsFlyerLib.LOG_FILE);
        assertEquals("purchase", appsflyer.getString("event"));
        // AppsFlyer keeps level as the integer 3, unlike Firebase.
        assertEquals(3, appsflyer.getJSONObject("values").get("level"));
        Dict.setString("appsflyer_Statistics", "reportData", "{\"value\":\"free\"}");
        LuaHost.call("appsflyerStatistics", null);
        // With the non-numeric value "free", the last AppsFlyer line is still the earlier purchase
        // entry.
        assertEquals(appsflyer.toString(), lastLine(AppsFlyerLib.LOG_FILE).toString());

        Dict.setString("appsflyer_customerId", "customer_id", "u42");
        LuaHost.call("setAppsflyerCustomerId", null);
        Dict.setString("setAdCustomTag", "adFlag", "3,9");
        LuaHost.call("setAdCustomTag", null);
        // Game.mCustomTag is static. From "3,9", the first value goes under adFlag and the second
        // under adFlag9.
        assertEquals("adFlag=3,adFlag9=9", Game.mCustomTag);
        // Events logged afterwards carry the customer id set above and the custom tag under
        // values.adFlag.
        game.logAppsFlyerEvent("ad_show");
        appsflyer = lastLine(AppsFlyerLib.LOG_FILE);
        assertEquals("ad_show", appsflyer.getString("event"));
        assertEquals("u42", appsflyer.getString("customer_user_id"));
        assertEquals("adFlag=3,adFlag9=9", appsflyer.getJSONObject("values").getString("adFlag"));

        Dict.setString("facebook_Statistics", "eventToken", "fb_level_up");
        LuaHost.call("facebookStatistics", null);
        // Facebook events are checked through the "events" string in the godsdk_account
        // preferences, not through a log file.
        assertTrue(game.getSharedPreferences("godsdk_account", 0).getString("events", "").contains("fb_level_up"));
    }

    @Test
    public void pushTokenIsMadeOnceAndSentToLua() throws Exception {
        LuaHost.launch();
        LuaHost.call("getGeTuiToken", null);
        // The push name reported here is google.
        JSONObject first = event("getGetuiClientIdForLua");
        assertEquals("google", first.getString("pushName"));
        Sys.clear();
        // The lower-case spelling reaches the same job, and the second request returns the same
        // clientId as the first.
        LuaHost.call("getgetuitoken", null);
        assertEquals(first.getString("clientId"), event("getGetuiClientIdForLua").getString("clientId"));
    }

    @Test
    public void voiceRoomLoginMicrophoneAndLogout() throws Exception {
        LuaHost.launch();
        // videoLogin reads all its settings from the lanveria_videosdk Dict table, so they must be
        // set before the call.
        Dict.setInt("lanveria_videosdk", "app_id", 7);
        Dict.setInt("lanveria_videosdk", "user_id", 42);
        Dict.setInt("lanveria_videosdk", "room_id", 100);
        Dict.setInt("lanveria_videosdk", "support_2g", 1);
        LuaHost.call("videoLogin", null);
        JSONObject login = event("videoResultCallback");
        assertEquals("videoLogin", login.getString("method"));
        assertEquals(0, login.getInt("ret"));
        // The roomId in the result echoes the room_id set above.
        assertEquals(100, login.getInt("roomId"));
        LuaHost.call("videoOpenMicrophone", null);
        assertEquals(0, event("videoResultCallback").getInt("ret"));
        LuaHost.call("videoLogout", null);
        assertEquals("videoLogout", event("videoResultCallback").getString("method"));
        LuaHost.call("videoCloseMicrophone", null);
        assertEquals("videoCloseMicrophone", event("videoResultCallback").getString("method"));
    }
}
