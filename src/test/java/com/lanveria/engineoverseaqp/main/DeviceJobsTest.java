/*
 * The device, system, network, reminder, permission, sound and lifecycle jobs, each
 * started as Lua starts it (LuaHost.call) or as the system does, down to what reaches Lua.
 */
package com.lanveria.engineoverseaqp.main;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lanveria.engine.made.AppSound;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.Sys;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * The launched activity. Activity-level shadows read from it: started activities, requested
     * permissions and the requested orientation.
     */
    private Game game;
    private Application app;

    @Before
    public void setUp() {
        // Each test starts from its own launch. app is the Robolectric application, used for
        // broadcasts and system services.
        game = LuaHost.launch();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Parses the data of the latest recorded call to Lua with this name as JSON. If Lua never got
     * the event, the assert fails and names it.
     */
    static JSONObject event(String name) throws Exception {
        Sys.Call call = Sys.lastEvent(name);
        assertNotNull("no event " + name, call);
        return new JSONObject(call.data);
    }

    @Test
    public void deviceAndSystemFactsAreAnswered() throws Exception {
        // Level 21 on a scale of 50 is expected to come back as 21 * 100 / 50 = 42 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -55));
        // Runs the pending looper work so the receivers have handled both broadcasts before the
        // jobs query them.
        LuaHost.idle();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Sizes are set in bytes, as megabytes shifted left by 20. The asserts expect them back in
        // megabytes, 2048 and 300. lowMemory true is expected as 1.
        memory.totalMem = 2048L << 20;
        memory.availMem = 300L << 20;
        memory.lowMemory = true;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Install time is set in milliseconds. The job should report whole seconds: 1600000000123
        // / 1000 = 1600000000.
        installed.firstInstallTime = 1600000000123L;
        installed.lastUpdateTime = installed.firstInstallTime;
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("0a:1b:2c:3d:4e:5f");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Each job is called with no argument. The results are read afterwards by name, some as
        // events and some from Dict tables.
        for (String name : new String[]{"getMachineId", "getPhoneInfo", "GetBatteryLevel", "getMemory",
                "getAvailMemoryForLua", "getNetworkType", "GetNetworkAvailability", "GetNetworkActivity",
                "getNetWorkAvalible", "getNetWorkTypeForLua", "initLocalInfoForLua", "getLocalMacAddressForLua",
                "getSignalStrength", "getApkMd5", "getApkInstallTime", "getMetaData", "getScreenOrientation",
                "isSDCardAvailable", "checkAppFirstInstall"}) {
            LuaHost.call(name, null);
        }
        assertEquals(42, event("GetBatteryLevel").getInt("level"));
        assertEquals(-55, event("getSignalStrength").getInt("wifiRssi"));
        assertFalse(event("getMachineId").getString("machineId").isEmpty());
        JSONObject memoryInfo = event("getMemory");
        assertEquals(2048, memoryInfo.getInt("totalMem"));
        assertEquals(300, memoryInfo.getInt("availMem"));
        assertEquals(1, memoryInfo.getInt("lowMemory"));
        assertEquals(300, event("getAvailMemoryForLua").getInt("availMem"));
        assertEquals(1600000000, event("getApkInstallTime").getLong("installTime"));
        byte[] apk = Files.readAllBytes(new File(game.getPackageResourcePath()).toPath());
        // The expected value is computed here from the package file itself, as lowercase hex
        // padded to 32 characters.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        assertEquals(md5, event("getApkMd5").getString("md5"));
        assertEquals("0a:1b:2c:3d:4e:5f", event("getLocalMacAddressForLua").getString("mac"));
        // The LTE mobile network set above is expected to map to type 4 and the name 4g.
        assertEquals(4, event("GetNetworkActivity").getInt("type"));
        assertEquals("4g", event("getNetWorkTypeForLua").getString("name"));
        assertEquals(1, event("GetNetworkAvailability").getInt("available"));
        // getPhoneInfo leaves its answer as a JSON string in Dict rather than in an event.
        assertEquals(android.os.Build.MODEL, new JSONObject(Dict.getString("systemInfo", "phoneInfo")).getString("model"));
        assertEquals(game.getPackageName(), event("initLocalInfoForLua").getString("packageName"));
        // getMetaData leaves an empty string under LuaCallEvent in this setup.
        assertEquals("", Dict.getString("LuaCallEvent", "getMetaData"));
        assertTrue(Dict.table("orientationConfig").containsKey("orientation"));
        assertEquals(1, Dict.getInt("sdCardAvailableResult", "isAvailable", -1));
        // This job is checked two ways: by its Dict result and by its name appearing in the log of
        // recorded calls.
        assertTrue(Sys.calls().toString().contains("isSDCardAvailable()"));
        // The -1 default separates an installState actually written as 0 from a missing entry.
        assertEquals(0, Dict.getInt("appInstall", "installState", -1));
    }

    @Test
    public void deviceControlsTakeEffect() {
        LuaHost.call("DeviceShake", null);
        assertTrue(shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Inputs go into Dict tables before each call, and the call itself passes null. Here the
        // frame rate of 30 must reach the GL view.
        Dict.setInt("SETFPS", "fps", 30);
        LuaHost.call("setFPS", null);
        assertEquals(30, game.getGLView().mFrameRate);
        Dict.setString("lanveria_clipboard", "text", "hello");
        LuaHost.call("clipboardSetText", null);
        // The Dict text is blanked before clipboardGetText. That proves the "hello" read back came
        // from the system clipboard, not from the old Dict entry.
        Dict.setString("lanveria_clipboard", "text", "");
        LuaHost.call("clipboardGetText", null);
        assertEquals("hello", Dict.getString("lanveria_clipboard", "text"));
        LuaHost.call("clipboardClean", null);
        assertFalse(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
        // With the debug switch off, openNetSettings must log nothing under the manager's tag. The
        // switch is turned back on afterwards.
        LuaHost.call("refreshPlatformLogSwitch", "{\"debugSwitch\":false}");
        ShadowLog.clear();
        LuaHost.call("openNetSettings", null);
        assertTrue(ShadowLog.getLogsForTag(LuaCallManager.TAG_LOG).isEmpty());
        LuaHost.call("refreshPlatformLogSwitch", "{\"debugSwitch\":true}");
        // The settings start comes from openNetSettings above. getNextStartedActivity removes and
        // returns the starts in the order they happened, so each assert consumes one.
        assertEquals("android.settings.SETTINGS", shadowOf(game).getNextStartedActivity().getAction());
        LuaHost.call("showTermsOfService", null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(game).getNextStartedActivity().getAction());
        LuaHost.call("hkFeedback", null);
        // Expected to open the store details page for this package.
        assertEquals("market://details?id=" + game.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void remindersPostTheirNotificationsWhenTheAlarmsFire() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With state 1, firing SIGN_TIMER posts no notification.
        Dict.setInt("SignInState", "state", 1);
        LuaHost.call("setSignInState", null);
        DeviceRulesTest.fire("SIGN_TIMER");
        assertEquals(0, shadowOf(nm).size());
        Dict.setInt("SignInState", "state", 0);
        LuaHost.call("setSignInState", null);
        // With the state back at 0, the reminder is set again before the sign-in alarm is fired.
        game.setSignInReminder();
        DeviceRulesTest.fire("SIGN_TIMER");
        DeviceRulesTest.fire("NEWUSER_TIMER");
        Dict.setInt("SubsidyPush", "state", 1);
        LuaHost.call("SubsidyPush", null);
        DeviceRulesTest.fire("SUBSIDY_TIMER");
        // One notification for each of the sign-in, new-user and subsidy alarms. The subsidy one
        // is looked up by its id and must carry the subsidy text.
        assertEquals(3, shadowOf(nm).size());
        assertEquals(game.getString(R.string.lanveria_reminder_subsidy_text),
                shadowOf(shadowOf(nm).getNotification(SignInReceiver.ID_SUBSIDY)).getContentText());
        // The channel these notifications use must have been created.
        assertNotNull(nm.getNotificationChannel(SignInReceiver.CHANNEL_ID));
    }

    /**
     * Answers any query with one row holding a name and a number. The projection must have exactly
     * two columns, or addRow throws. Inserts, deletes and updates change nothing.
     */
    public static class FakeContacts extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] columns, String s, String[] a, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{"Ann", "555-0101"});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void permissionsGrantedAndDenied() throws Exception {
        // Granting notification permission under request code 1006 leaves app_launch_count at 0.
        game.onRequestPermissionsResult(1006, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        LuaHost.idle();
        assertEquals(0, Dict.getInt("android_app_info", "app_launch_count", -1));
        LuaHost.call("requestPermissionRecordAudio", null);
        assertNotNull(Sys.lastEvent("onGotPermissionRecordAudio"));
        LuaHost.call("checkRecordAudioPermissionGranted", null);
        assertEquals(1, Dict.getInt(Game.DictName, "permission", -1));
        // Registers the fake provider under the contacts authority, so getContacts reads its
        // single row.
        Robolectric.setupContentProvider(FakeContacts.class, "com.android.contacts");
        LuaHost.call("getContacts", null);
        JSONObject ann = event("getContacts").getJSONArray("contacts").getJSONObject(0);
        assertEquals("555-0101", ann.getString("phone"));

        // Once READ_CONTACTS is denied, getContacts must ask for it with code 1002 instead of
        // answering. Sys.clear drops the earlier getContacts event, which gives the null check
        // below its meaning.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        Sys.clear();
        LuaHost.call("getContacts", null);
        assertEquals(1002, shadowOf(game).getLastRequestedPermission().requestCode);
        // A denial must send no contacts event, show a toast mentioning contacts, and open this
        // app's details settings screen.
        game.onRequestPermissionsResult(1002, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        LuaHost.idle();
        assertNull(Sys.lastEvent("getContacts"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("contact"));
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(game).getNextStartedActivity().getAction());
    }

    @Test
    public void soundEffectsAndMusicGoThroughAppSound() throws Exception {
        AppSound.end();
        File fx = File.createTempFile("sfx", ".ogg");
        File bg = File.createTempFile("music", ".mp3");
        Files.write(fx.toPath(), new byte[16]);
        Files.write(bg.toPath(), new byte[16]);
        LuaHost.call("preloadSound", "{\"effects\":[\"" + fx.getPath() + "\"]}");
        // The pool is a private static field of AppSound. It is read by reflection so the shadow
        // can report loads and record playbacks.
        Field field = AppSound.class.getDeclaredField("sPool");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(null);
        // Until the file is reported loaded, playEffect returns 0. Once the shadow reports the
        // load, the requested effect is played.
        assertEquals(0, GameActivity.playEffect(fx.getPath(), false));
        shadowOf(pool).notifyPathLoaded(fx.getPath(), true);
        assertTrue(shadowOf(pool).wasPathPlayed(fx.getPath()));
        GameActivity.setEffectsVolume(0.25f);
        // After the volume is set to 0.25, a second play returns a positive stream id. That second
        // playback, index 1, carries a left volume of 0.25.
        assertTrue(GameActivity.playEffect(fx.getPath(), true) > 0);
        assertEquals(0.25f, shadowOf(pool).getPathPlaybacks(fx.getPath()).get(1).leftVolume, 0.001);

        // Registers a 60000 ms duration with no preparation delay, so the shadow media player can
        // prepare this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bg.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        GameActivity.playBackgroundMusic(bg.getPath(), true);
        assertTrue(GameActivity.isBackgroundMusicPlaying());
        GameActivity.pauseBackgroundMusic();
        assertFalse(GameActivity.isBackgroundMusicPlaying());
        GameActivity.resumeBackgroundMusic();
        assertTrue(GameActivity.isBackgroundMusicPlaying());
        // A volume of 2 is expected to be clamped to 1.
        GameActivity.setBackgroundMusicVolume(2f);
        assertEquals(1f, GameActivity.getBackgroundMusicVolume(), 0);
        GameActivity.stopBackgroundMusic();
        assertFalse(GameActivity.isBackgroundMusicPlaying());
    }

    @Test
    public void lifecycleEventsReachLua() throws Exception {
        // A connected wifi broadcast with extra info "home" must land in Dict under network_info
        // once the looper idles.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(wifi).setExtraInfo("home");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        LuaHost.idle();
        assertEquals("home", Dict.getString("network_info", "extra_info"));

        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        game.onWindowFocusChanged(true);
        // The message's arg1, 7, is what the onHttpGetTimeout event reports as its id.
        GameActivity.getHandler().sendMessage(Message.obtain(null, 5, 7, 0, "http://127.0.0.1/update"));
        // The result intent's extras are expected to be flattened into the event, next to the
        // request code.
        game.onActivityResult(4321, Game.RESULT_OK, new Intent().putExtra("k", "v"));
        game.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lanveria://open?boyaadfqpcode=abc")));
        LuaHost.idle();
        assertNotNull(Sys.lastEvent("onKeyBack"));
        assertNotNull(Sys.lastEvent("onKeyMenu"));
        assertNotNull(Sys.lastEvent("onWindowFocusChanged"));
        assertEquals(7, event("onHttpGetTimeout").getInt("id"));
        JSONObject result = event("onActivityResult");
        assertEquals(4321, result.getInt("onRequestCode"));
        assertEquals("v", result.getString("k"));
        assertTrue(event("onNewIntent").getString("data").contains("boyaadfqpcode=abc"));

        // Before the pause, no wake-up call has been sent. Pausing then resuming must send the
        // socket wake-up call, and must not send the dead call.
        assertFalse(Sys.calls().toString().contains("java2lua_socketWakeUp"));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(game);
        LuaHost.idle();
        assertTrue(Sys.calls().toString().contains("java2lua_socketWakeUp"));
        assertFalse(Sys.calls().toString().contains("java2lua_socketDead"));
        // The parameter taken from onNewIntent is handed out once. The second call gets an empty
        // string.
        LuaHost.call("getCallAppParam", null);
        assertEquals("abc", new JSONObject(Dict.getString("getCallAppParam", "param")).getString("boyaadfqpcode"));
        LuaHost.call("getCallAppParam", null);
        assertEquals("", Dict.getString("getCallAppParam", "param"));

        // A copy of the current configuration with smallestScreenWidthDp raised by 100 is expected
        // to make the activity finish.
        Configuration config = new Configuration(game.getResources().getConfiguration());
        config.smallestScreenWidthDp += 100;
        game.onConfigurationChanged(config);
        assertTrue(game.isFinishing());
    }
}
