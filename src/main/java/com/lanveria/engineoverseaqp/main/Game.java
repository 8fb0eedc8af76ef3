/*
 * Hosts a Lua-scripted game engine as an Android activity and bridges it to platform services,
 * ads, sharing, web views and alarms. Creation first asks for runtime permissions, and only once
 * they are resolved does afterRequestPermission build the engine app, the SDK helpers and the
 * GameHandler. Requests arrive as Messages whose what code selects a branch in onHandleMessage on
 * the main thread, and results go back to Lua through runOnLuaThread and luaCallEvent. Ids
 * registered with SetTimeout double as Lua timers, and static fields (handler, timer map,
 * orientation flags, call-app parameter) are shared with other classes. Pause and resume work is
 * gated on mGotPermission, and rewarded ads are driven by the listener callbacks at the end.
 */
package com.lanveria.engineoverseaqp.main;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.appsflyer.AppsFlyerLib;
import com.lanveria.app.AppStartDialog;
import com.lanveria.app.EmbedWebView;
import com.lanveria.app.common.LanveriaProgressDialog;
import com.lanveria.app.common.LoadingSceneDialog;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.app.file.FileDownload;
import com.lanveria.app.file.FileUnZip;
import com.lanveria.app.image.ChooseImageHandler;
import com.lanveria.app.image.UploadFeedbackImage;
import com.lanveria.app.sys.GameSystemInfo;
import com.lanveria.app.sys.SimStrengthPhoneStateListener;
import com.lanveria.app.sys.WifiStrengthBroadcastReceiver;
import com.lanveria.customerservice.IMImageUtils;
import com.lanveria.customerservice.ImageGallery;
import com.lanveria.downloader.service.DownloadService;
import com.lanveria.downloader.util.ApkInstallHelper;
import com.lanveria.engine.device.Device;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.patchupdate.ApkInstall;
import com.lanveria.entity.QRUtil.QRUtil;
import com.lanveria.entity.community.CommunityViewUtil;
import com.lanveria.entity.godsdk.GodSDKHelper;
import com.lanveria.entity.godsdk.GodSDKShareHelper;
import com.lanveria.entity.godsdk.GodSDKWechatHelper;
import com.lanveria.entity.secrecy.SecrecyViewUtil;
import com.lanveria.entity.service.ServiceHelper;
import com.lanveria.extension.Clipboard;
import com.lanveria.extension.WebPage;
import com.lanveria.godsdk.core.ActivityAgent;
import com.lanveria.util.ImageTools;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.SDCardUtil;
import com.lanveria.widget.LanveriaToast;
import com.lanveria.widget.LoadingDialog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the rewarded-ad listener, so the ad callbacks below share
 * rewardedAd and retryAttempt with playRewardedVideo and initAd.
 */
public class Game extends GameActivity implements MaxRewardedAdListener  {
    public static final boolean DEBUG = true;
    public static String DictName = "DataExchange";
    public static final int HANDLER_CLOSE_START_DIALOG = 3;
    public static final int HANDLER_OPENGL_NOT_SUPPORT = 4;
    private static final int MY_PERMISSIONS_REQUEST = 1001;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1003;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA_FOR_SCAN = 1004;
    private static final int MY_PERMISSIONS_REQUEST_CONTACT = 1002;
		private static final int MY_PERMISSIONS_REQUEST_NOTIFICATIONS = 1006;
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1005;
    /**
     * Timer ids accepted by SetTimeout lie in [1000, 2000): the begin value is included and the
     * end value is excluded, so 2000 is free for the web-view hide message.
     */
    public static final int TIMEOUT_MSG_ID_BEGIN = 1000;
    public static final int TIMEOUT_MSG_ID_END = 2000;
    /**
     * Assigned only in init(), which runs from afterRequestPermission, so SetTimeout, ClearTimeout
     * and the other message senders must not run before permissions are resolved or
     * getGameHandler() returns null.
     */
    private static Handler gameHandler = null;
    public static String mCustomTag = "";
    /**
     * Holds the pending timer ids, each mapped to itself, and is read and written only while
     * holding mSyncMsgIds, because SetTimeout and ClearTimeout are static and can be called off
     * the main thread.
     */
    public static HashMap<Integer, Integer> mTimeoutMsgIds = new HashMap();
    public static Object mSyncMsgIds = new Object();
    public static Object mFeedback = new Object();
    /**
     * Static so that at most one background dialog exists; showBackgroundDialog does nothing while
     * it is non-null, and dismissBackgroundDialog resets it so the next request can show again.
     */
    public static LoadingSceneDialog mBackgroundDialog = null;
    public static boolean isLandscapeState = true;
    /**
     * Once true, changeScreenOrientation ignores further requests, so the orientation chosen by
     * Lua is applied only once unless this is reset through setIsSetScreenOrientation.
     */
    public static boolean isSetScreenOrientation = false;
    public static boolean mIsActivityCreated = false;
    public static boolean mIsAllowInitOkSpin = false;
    /**
     * JSON holding the deep-link code, rebuilt by checkCallAppParam on every resume after
     * permissions were granted.
     */
    private static String mCallAppParam = "";
    public PopupWindow mPopupWindow;
    private UploadFeedbackImage uploadFeedImage = null;
    /**
     * True between a pause and the next wake-up; the counter thread polls it once per second and
     * stops as soon as it turns false.
     */
    private volatile boolean mIsSocketSleeping = false;
    /**
     * Raised by each new counter thread, so an older one still sleeping stops at its next check.
     */
    private volatile int mSocketCountGeneration = 0;
    public LoadingDialog mLoadingDialog;
    private OrientationEventListener mOrientationListener;
    private Bundle mSavedInstanceState;
    private Handler mSocketCounterHander;
    private AppStartDialog mStartDialog;
    public LanveriaProgressDialog progressDialog;
    private MaxRewardedAd rewardedAd;
    /**
     * Exponent for the reload back-off in onAdLoadFailed; onAdLoaded resets it to zero.
     */
    private int retryAttempt;
    SimStrengthPhoneStateListener simListener;
    TelephonyManager telMgr;
    /**
     * Message code the socket counter sends to mSocketCounterHander when the sleep limit is
     * reached.
     */
    private final int DEAD = 1;
    /**
     * Five minutes in milliseconds, the same span the counter thread compares against.
     */
    private final int LIMIT_TIME = 300000;
    WifiStrengthBroadcastReceiver wifiReceiver = null;
    public static int versionCode = 0;
    public static String versionName = "";

    /**
     * Last orientation requested by the sensor listener; it starts at 0, which is
     * SCREEN_ORIENTATION_LANDSCAPE, so turning into the 240–300 degree band does nothing until
     * reverse landscape has been requested once.
     */
    private int m_currentOrientation = 0;
    /**
     * Set by afterRequestPermission; onResume and onPause skip the engine, telephony and socket
     * work until it is true, because those objects are created there.
     */
    private boolean mGotPermission = false;


    /**
     * Two minutes, the same delay init uses before forcing the start dialog closed.
     */
    public static final int CLOSE_START_DIALOG_TIME = 120000;
    public static final int HANDLER_SHOW_START_DIALOG = 6;

    /**
     * Removes both the map entry and any queued message so a cancelled timer neither reaches Lua
     * nor fires later; ids not in the map are left alone, so a normal message sharing that what
     * code is not removed.
     */
    public static void ClearTimeout(int msgId) {
        synchronized (mSyncMsgIds) {
            if (mTimeoutMsgIds.containsKey(msgId)) {
                mTimeoutMsgIds.remove(msgId);
                getGameHandler().removeMessages(msgId);
            }
        }
    }

    public static Handler getGameHandler() {
        return gameHandler;
    }

    /**
     * Reads the saved brightness from private preferences (default 0.8) and writes it to
     * screenBrightness, raising a stored value below 0.1 to 0.1.
     */
    private void loadScreenBrightness() {
        float brightness = getSharedPreferences("set", MODE_PRIVATE).getFloat("brightness", 0.8f);
        android.view.WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        if (brightness < 0.1) {
            brightness = 0.1f;
        }
        lp.screenBrightness = brightness;
        mActivity.getWindow().setAttributes(lp);
    }

    /**
     * Ids outside [1000, 2000) are dropped silently. The id is put in the map before the message
     * is posted so the handler recognises it on delivery, e.g. SetTimeout(1500, 3000) makes
     * onHandleMessage set SystemTimer.Id to 1500 and call event_system_timer three seconds later.
     * Setting the same id twice posts two messages but keeps one map entry, so only the first
     * delivery reaches Lua.
     */
    public static void SetTimeout(int msgId, long millis) {
        if (msgId >= TIMEOUT_MSG_ID_BEGIN && msgId < TIMEOUT_MSG_ID_END) {
            synchronized (mSyncMsgIds) {
                mTimeoutMsgIds.put(msgId, msgId);
            }
            getGameHandler().sendEmptyMessageDelayed(msgId, millis);
        }
    }

    /**
     * The field is always cleared, even when the dialog was not showing, so the next
     * showLoadingDialog builds a new dialog with its own display time.
     */
    private void dismissLoadingDialog() {
        if (this.mLoadingDialog != null && this.mLoadingDialog.isShowing()) {
            this.mLoadingDialog.dismiss();
        }
        this.mLoadingDialog = null;
    }

    /**
     * Expects JSON such as {"msg":"Loading","displayTime":5000}; displayTime defaults to 10000. An
     * empty or missing msg changes nothing, while a non-empty one first dismisses any current
     * dialog so the new display time takes effect.
     */
    private void showLoadingDialog(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String msg = jsonObject.optString("msg", "");
            long displayTime = jsonObject.optLong("displayTime", 10000);
            if (!TextUtils.isEmpty(msg)) {
                dismissLoadingDialog();
                if (this.mLoadingDialog == null) {
                    this.mLoadingDialog = new LoadingDialog(this, displayTime);
                }
                this.mLoadingDialog.showDialog(msg, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects JSON with msg and long; only long equal to 1 gives a long toast, any other value or
     * a missing key gives a short one.
     */
    private void showToast(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String msg = jsonObject.optString("msg", "");
            int isLong = jsonObject.optInt("long", 0);
            LanveriaToast.getInstance().show(mActivity, msg, isLong == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pattern and repeat follow Vibrator.vibrate: repeat is the index in pattern to loop from, or
     * -1 to play once. The service is fetched again on every call and kept in the static vib.
     */
    public static void vibrate(long[] pattern, int repeat) {
        vib = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(pattern, repeat);
    }

    private static Vibrator vib = null;

    /**
     * Every activity launch in this class passes through here: the call is logged, a null intent
     * is dropped, and any exception from startActivity reaches the caller.
     */
    public static void safedkStartActivity(Game game, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/lanveria/engineoverseaqp/main/Game;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        game.startActivity(intent);
    }

    /**
     * Skipped while a dialog already exists or the activity is finishing. After showing, message
     * 517 is queued ten seconds later so the dialog closes by itself even if Lua never asks; if
     * construction or show throws, the half-built dialog is cleared.
     */
    private void showBackgroundDialog(String tips) {
        if (mBackgroundDialog == null && mActivity != null) {
            if (!mActivity.isFinishing()) {
                try {
                    mBackgroundDialog = new LoadingSceneDialog(this, tips);
                    mBackgroundDialog.show();
                    getGameHandler().sendEmptyMessageDelayed(517, 10000);
                } catch (Exception e) {
                    dismissBackgroundDialog();
                }
            }
        }
    }

    private void dismissBackgroundDialog() {
        if (mBackgroundDialog != null) {
            if (mBackgroundDialog.isShowing()) {
                mBackgroundDialog.dismiss();
            }
            mBackgroundDialog = null;
        }
    }

    /**
     * Message 516 leads here, so a Lua dismiss request takes effect one second later through
     * message 517.
     */
    private void sendDelayMessage() {
        getGameHandler().sendEmptyMessageDelayed(517, 1000);
    }

    /**
     * Formats the current time with the default locale and time zone, in the pattern
     * year-month-day hour:minute:second; used as the time value of analytics events.
     */
    public static String getCurTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
    }

    /**
     * rewardedAd is assigned only inside the SDK init callback of initAd, so this must not be
     * called before that callback ran. buyInfo is passed to showAd as the placement.
     */
    public void playRewardedVideo(final String buyInfo) {
        Log.d("debug_adTiming", "playRewardedVideo, " + rewardedAd.isReady());
        if (rewardedAd.isReady()) {
            rewardedAd.showAd(buyInfo);
        } else {
            // When no ad is ready, the advertising id is fetched on a worker thread, since that
            // lookup blocks, and stored under AdvertisingGAID; Lua is told at once that the ad
            // failed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                        String gaid = adInfo.getId();
                        Dict.setString("AdvertisingGAID", "GAID", gaid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            runOnLuaThread(new Runnable() {
                public void run() {
                    HandlerManager.getHandlerManager().luaCallEvent("onRewardedVideoFailed", "The ads provider are preparing, please try again later.");
                }
            });
        }
    }

    /**
     * Runs before the GL surface is set up, so versionName and versionCode are filled early.
     */
    protected void onBeforeInitGL(Bundle b) {
        initVersion(this);
    }

    /**
     * Looks the package up by mActivity's name rather than by the given context; on
     * NameNotFoundException the statics keep their previous values, initially 0 and "".
     */
    public void initVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(mActivity.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i("", e.toString());
        }
    }

    /**
     * Asynchronous: the token reaches Lua only in the completion listener. On failure only a log
     * line is written and Lua is never called.
     */
    public void getPushToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("Fetching FCM registration token failed", Objects.requireNonNull(task.getException()).toString());
                            return;
                        }
                        String pushToken = task.getResult();
                        sendPushTokenToLua(pushToken);
                    }
                });
    }

    /**
     * Lua receives JSON with pushName "google" and clientId set to the token, through the
     * getGetuiClientIdForLua event.
     */
    private void sendPushTokenToLua(final String pushToken) {
        runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> userData = new HashMap();
                userData.put("pushName", "google");
                userData.put("clientId", pushToken);
                JsonUtil jsonUtil = new JsonUtil(userData);
                String json = jsonUtil.toString();
                HandlerManager.getHandlerManager().luaCallEvent("getGetuiClientIdForLua", json);
            }
        });
    }

    /**
     * Only a VIEW intent with a data URI contributes; its boyaadfqpcode query value goes into the
     * map, or null when the parameter is absent. Any other launch stores JSON built from an empty
     * map. onNewIntent replaces the intent, so the newest link is read on the next resume.
     */
    public void checkCallAppParam() {
        Map<String, String> userData = new TreeMap<String, String>();
        Intent intent = mActivity.getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                Log.v("app_param", "getCallAppParam uri " + uri.toString());
                try {
                    String boyaadfqpcode = uri.getQueryParameter("boyaadfqpcode");
                    userData.put("boyaadfqpcode", boyaadfqpcode);
                    Log.v("app_param", "getCallAppParam boyaadfqpcode " + boyaadfqpcode);
                } catch (Exception e) {
                    Log.v("app_param", "getCallAppParam error " + e.toString());
                }
            }
        }
        JsonUtil jsonUtil = new JsonUtil(userData);
        String json = jsonUtil.toString();
        setCallAppParam(json);
    }

    public static String getCallAppParam() {
        return mCallAppParam;
    }

    public static void setCallAppParam(String param) {
        mCallAppParam = param;
    }

    public boolean checkPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * funStr names a Lua function; it is run on the Lua thread because call_lua must not be
     * invoked from the UI thread.
     */
    private void callLua(String funStr) {
        mActivity.runOnLuaThread(new Runnable() {
            public void run() {
                call_lua(funStr);
                Log.d("game_debug", "---------------------调用lua方法：" + funStr);
            }
        });
    }

    private void socketSleepDead() {
        Log.d("android---socketSleepDead", "------------" + System.currentTimeMillis());
        callLua("java2lua_socketDead");
    }

    /**
     * Notifies Lua only if a sleep was in progress, so a resume without an earlier pause sends
     * nothing; clearing the flag also makes the counter thread leave its loop.
     */
    private void socketWakeUp() {
        if (this.mIsSocketSleeping) {
            this.mIsSocketSleeping = false;
            callLua("java2lua_socketWakeUp");
        }
    }

    /**
     * The handler is created lazily on the calling thread, the main thread via onPause, so
     * socketSleepDead runs there.
     */
    private void startSocketCount() {
        if (this.mSocketCounterHander == null) {
            this.mSocketCounterHander = new Handler() {
                public void handleMessage(Message msg) {
                    if (msg.what == DEAD) {
                        socketSleepDead();
                    }
                }
            };
        }
        // Each pass sleeps one second and compares the count from before the increment, so after
        // the 301st second count 300 gives 300000 ms and DEAD is sent once. An interrupt counts as
        // a wake-up.
        final int generation = ++mSocketCountGeneration;
        new Thread() {
            private int count = 0;

            public void run() {
                while (mIsSocketSleeping && generation == mSocketCountGeneration) {
                    try {
                        sleep(1000);
                        if (this.count++ * 1000 >= LIMIT_TIME) {
                            Log.d("android---startSocketCount", "------------" + System.currentTimeMillis());
                            mSocketCounterHander.sendEmptyMessage(DEAD);
                            return;
                        }
                    } catch (InterruptedException e) {
                        socketWakeUp();
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }.start();
    }

    /**
     * The guard keeps repeated pauses from starting a second counter while one sleep period is
     * running.
     */
    private void startSocketSleep() {
        if (!this.mIsSocketSleeping) {
            Log.d("android---startSocketSleep", "------------" + System.currentTimeMillis());
            this.mIsSocketSleeping = true;
            startSocketCount();
        }
    }

    /**
     * json is used as the event name; every event carries the current time and the tag built by
     * setAdCustomTag.
     */
    public void logAppsFlyerEvent(String json) {
        String curTime = getCurTime();
        Map eventValue = new HashMap();
        eventValue.put("time", curTime);
        eventValue.put("adFlag", mCustomTag);
        AppsFlyerLib.getInstance().logEvent(getInstance().getApplicationContext(), json, eventValue);
    }

    /**
     * Takes comma-separated integers; values 1–7 add "adFlag=N" and any other value adds
     * ",adFlagN=N". For "3,9" the tag becomes "adFlag=3,adFlag9=9". A non-numeric entry makes
     * Integer.parseInt throw NumberFormatException out of this method.
     */
    public void setAdCustomTag(String msg) {
        Log.d("xx_debug_adTiming", "setAdCustomTag :" + msg);
        mCustomTag = "";
        String[] arrays = msg.split(",");
        for (String a : arrays) {
            int adFlag = Integer.parseInt(a);
            if (adFlag < 1 || adFlag > 7) {
                mCustomTag += ",adFlag" + a + "=" + a;
            } else {
                mCustomTag += "adFlag=" + a;
            }
        }
    }

    //初始化广告/
    public void initAd() {
        // onCreate resets the isAdInit flag to 0, so the SDK is initialised once per activity
        // creation and later calls only refresh targeting. Keywords come from the rewardedVideo
        // table, e.g. adLevel 3 and nobleLevel 0 give "adLevel:3" and "nobleLevel:0".
        final int isAdInit = Dict.getInt("isAdInit", "adInit", 0);
        final int adLevel = Dict.getInt("rewardedVideo", "adLevel", 0);
        final int nobleLevel = Dict.getInt("rewardedVideo", "nobleLevel", 0);
        AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(this);
        // Targeting is cleared on every call so old keywords do not stay mixed with the new ones.
        appLovinSdk.getTargetingData().clearAll();
        if (isAdInit == 0) {
            Log.i("AdDebug", "initAd 初始化广告");
            AppLovinSdk.getInstance(getInstance().getApplicationContext()).setMediationProvider("max");
            AppLovinSdk.initializeSdk(getInstance().getApplicationContext(), new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                    AppLovinSdk.getInstance(Game.this).getTargetingData().setKeywords(Arrays.asList("adLevel:" + adLevel, "nobleLevel:" + nobleLevel));
                    AppLovinSdk.getInstance(getInstance().getApplicationContext()).getSettings().setMuted(true);
                    // The rewarded ad only exists after initialisation completes; until then
                    // rewardedAd stays null, so isAdReady and playRewardedVideo depend on this
                    // callback having run.
                    rewardedAd = MaxRewardedAd.getInstance("YOUR_AD_UNIT_ID", Game.this);
                    rewardedAd.setListener(Game.this);
                    rewardedAd.loadAd();
                }
            });

            // Set right after starting initialisation, before the callback, so a second call
            // during initialisation takes the keyword-only branch.
            Dict.setInt("isAdInit", "adInit", 1);
        } else {
            AppLovinSdk.getInstance(this).getTargetingData().setKeywords(Arrays.asList("adLevel:" + adLevel, "nobleLevel:" + nobleLevel));
        }
    }

    /**
     * Only logs the value it receives.
     */
    public void setUserCidToAdtiming(String msg) {
        Log.d("xx_debug_adTiming", "setUserCidToAdtiming :" + msg);
    }

    /**
     * Dereferences rewardedAd, so it needs the SDK init callback of initAd to have run first.
     */
    public boolean isAdReady() {
        Log.d("debug_adTiming", "isAdReady, " + rewardedAd.isReady());
        return rewardedAd.isReady();
    }

    public static boolean getIsLandscapeState() {
        return isLandscapeState;
    }

    public static boolean getIsSetScreenOrientation() {
        return isSetScreenOrientation;
    }

    public static void setIsSetScreenOrientation(boolean isSet) {
        isSetScreenOrientation = isSet;
    }

    /**
     * Expects JSON with isLandscapeState; true requests orientation 0 (landscape) and false
     * requests 1 (portrait). If the key is missing, getBoolean throws before the flag is set, so a
     * later call can still apply an orientation.
     */
    private void changeScreenOrientation(String data) {
        if (data == "") {
            return;
        }
        try {
            if (!isSetScreenOrientation) {
                isLandscapeState = new JSONObject(data).getBoolean("isLandscapeState");
                isSetScreenOrientation = true;
                if (isLandscapeState) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only on Android P and above, where layoutInDisplayCutoutMode exists; it lets the
     * full-screen layout extend into the cutout on the short edges.
     */
    private void fixedNotch() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);
    }

    /**
     * Reads the framework's config_showNavigationBar flag; when that resource cannot be found the
     * id is 0 and the device counts as having no bar.
     */
    private boolean hasNavigationBar() {
        int resourceId = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        return resourceId > 0 ? getResources().getBoolean(resourceId) : false;
    }

    /**
     * Returns 0 when there is no navigation bar or the dimension is missing, so callers can
     * subtract it unconditionally.
     */
    public int getNavigationBarHeight() {
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return hasNavigationBar() && resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Runs from afterRequestPermission after CreateApp. The game handler must exist before
     * anything posts to it, and the two-minute close message for the start dialog is queued only
     * when one was created in onCreate.
     */
    protected void init() {
        loadScreenBrightness();
        gameHandler = new GameHandler();
        if (mStartDialog != null) {
            getGameHandler().sendEmptyMessageDelayed(HANDLER_CLOSE_START_DIALOG, CLOSE_START_DIALOG_TIME);
        }
        this.simListener = new SimStrengthPhoneStateListener();
        this.telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        setSignInReminder();
        setNewUserReminder();
    }

    /**
     * Moves the trigger to targetHour:00 today, or to tomorrow if that time has passed, e.g. at
     * 16:30 with targetHour 15 the alarm is due at 15:00 the next day. Sign-in and new-user
     * reminders share request code 0 but differ by action, so they stay separate PendingIntents.
     */
    public void setReminder(int targetHour, String action) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        long currentTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(currentTime);
        calendar.set(Calendar.HOUR_OF_DAY, targetHour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        if (currentTime > calendar.getTimeInMillis()) {
            calendar.setTimeInMillis(calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY);
        }

        Intent sendIntent = new Intent(this, SignInReceiver.class);
        sendIntent.setAction(action);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the receiver even if the app was
        // force-stopped.
        sendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // Android 12 (API 31) and later require a mutability flag; FLAG_CANCEL_CURRENT replaces
        // any earlier alarm intent with the same action, so calling this again reschedules instead
        // of adding a second alarm.
        PendingIntent sendPending = PendingIntent.getBroadcast(
                this, 0, sendIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT);
        // On API 19 and later setWindow delivers once inside a one-day window from the trigger
        // time, while setRepeating on older versions repeats daily.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sendPending);
        } else {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sendPending);
        }
    }

    public void setSignInReminder() {
        setReminder(15, "SIGN_TIMER");
    }

    public void setNewUserReminder() {
        setReminder(12, "NEWUSER_TIMER");
    }

    /**
     * state 1 schedules the subsidy alarm pushDelayTime plus ten seconds from now, e.g. 60 gives
     * 70 seconds; any other state cancels it.
     */
    private void sendBankruptMessage(int state, int pushDelayTime) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.add(Calendar.SECOND, pushDelayTime + 10);
        Intent sendIntent = new Intent(this, SubsidyReceiver.class);
        sendIntent.setAction("SUBSIDY_TIMER");
        sendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent sendPending = PendingIntent.getBroadcast(
                this, 0, sendIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (state == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setWindow(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sendPending);
            } else {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sendPending);
            }
        } else {
            // Cancelling matches by the same action and receiver, so the freshly built
            // PendingIntent removes an alarm set by an earlier call.
            alarmManager.cancel(sendPending);
        }
    }

    /**
     * Sends the image as a file URI to one named package only; startActivity is used without a
     * chooser, so the target app opens directly.
     */
    private void shareWithPackage(String packageName, String imagePath) {
        Log.d("lineshare", "------------" + imagePath);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        intent.setType("image/*");
        intent.setPackage(packageName);
        safedkStartActivity(this, intent);
    }

    /**
     * Same single-package send as shareWithPackage but with plain text in EXTRA_TEXT.
     */
    private void shareTextWithPackage(String packageName, String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(packageName);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        safedkStartActivity(this, intent);
    }

    /**
     * Tells Lua the splash has finished; any exception from the Lua call is swallowed so it cannot
     * break the handler.
     */
    public void splashScreenFinish() {
        mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                try {
                    HandlerManager.getHandlerManager().luaCallEvent("splashScreenFinish", "true");
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Overrides the base dialog with an empty body, so calls to it show nothing.
     */
    @Override
    protected void showDialog(String title, String message) {
    }

    /**
     * The only button ends the process, since the game cannot run without external storage.
     */
    protected void showdialog() {
        new AlertDialog.Builder(this).setTitle("Tips").setMessage("SD card not found, unable to start the game")
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        terminateProcess();
                    }
                }).create().show();
    }

    /**
     * Runs on the main thread through GameHandler. Registered timer ids are handled first and may
     * also match a switch case below, in which case both the Lua timer event and that case run.
     */
    protected void onHandleMessage(Message msg) {
        synchronized (mSyncMsgIds) {
            // The id is removed under the lock before posting to Lua, so each SetTimeout fires at
            // most once.
            if (mTimeoutMsgIds.containsKey(msg.what)) {
                final int timerId = msg.what;
                mTimeoutMsgIds.remove(timerId);
                mActivity.runOnLuaThread(new Runnable() {
                    public void run() {
                        Dict.setInt("SystemTimer", "Id", timerId);
                        call_lua("event_system_timer");
                    }
                });
            }
        }

        // Almost every case returns here; only 511 and 514 break to the generic HandlerManager
        // call after the switch.
        switch (msg.what) {
            case HANDLER_CLOSE_START_DIALOG:
                dismissStartDialogByJavaAndLua();
                return;
            case 511:
            case 514:
                // passed on to the handler manager after the switch
                break;
            // The bundle's data entry is the tip text, cast straight to String.
            case 515:
                showBackgroundDialog((String) msg.getData().get("data"));
                return;
            case 516:
                sendDelayMessage();
                return;
            // Also queued by showBackgroundDialog ten seconds after showing, as an automatic
            // close.
            case 517:
                dismissBackgroundDialog();
                return;
            // Codes 710–719 all pass their data string to HandlerManager under the same code.
            case 710:
            case 711:
            case 712:
            case 713:
            case 714:
            case 715:
            case 716:
            case 717:
            case 718:
            case 719:
                HandlerManager.getHandlerManager().handler(msg.what, msg.getData().getString("data"), "");
                return;
            case 813: {
                Bundle bundle = msg.getData();
                ChooseImageHandler.getInstance(this).startUploadHeadImage(bundle);
                return;
            }
            case 814: {
                Bundle bundle = msg.getData();
                ChooseImageHandler.getInstance(this).startUploadQuestionImage(bundle);
                return;
            }
            case 1010: {
                Bundle bundle = msg.getData();
                HandlerManager.getHandlerManager().handler(msg.what, bundle.get("data"), "");
                return;
            }
            case 1115:
                SecrecyViewUtil.getInstance().init((String) msg.getData().get("data"));
                return;
            case 1116:
                SecrecyViewUtil.getInstance().delView();
                return;
            // The feedback text travels in msg.obj, not in the bundle, unlike most other cases.
            case 1118: {
                final String send_feedback = (String) msg.obj;
                mActivity.runOnLuaThread(new Runnable() {
                    public void run() {
                        HandlerManager.getHandlerManager().luaCallEvent("sendFeedback", send_feedback);
                    }
                });
                return;
            }
            case 1119: {
                final String re_send_feedback = (String) msg.obj;
                mActivity.runOnLuaThread(new Runnable() {
                    public void run() {
                        HandlerManager.getHandlerManager().luaCallEvent("reSendFeedback", re_send_feedback);
                    }
                });
                return;
            }
            // Defaults to the current window brightness, so bad JSON leaves it as is; values below
            // 0.1 are also ignored, e.g. 0.05 keeps the old level while 0.5 is applied.
            case 1202: {
                String data = msg.getData().getString("data");
                float brightness = mActivity.getWindow().getAttributes().screenBrightness;
                try {
                    brightness = (float) new JSONObject(data).getDouble("brightness");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                android.view.WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
                if (brightness >= 0.1d) {
                    lp.screenBrightness = brightness;
                }
                mActivity.getWindow().setAttributes(lp);
                return;
            }
            case 1203: {
                String turnWebView = msg.getData().getString("data");
                EmbedWebView.instance.newWebView(turnWebView);
                return;
            }
            case 1204: {
                String changeWebView = msg.getData().getString("data");
                EmbedWebView.instance.setWebViewUrl(changeWebView);
                return;
            }
            case 1205:
                EmbedWebView.instance.goBackWebView();
                return;
            case 1206: {
                String delWebView = msg.getData().getString("data");
                EmbedWebView.instance.delView(delWebView);
                return;
            }
            // JSON keys download_path and save_path default to empty strings and are passed to
            // DownloadService with start_type 2.
            case 1207: {
                String downloadData = msg.getData().getString("data");
                try {
                    JSONObject obj = new JSONObject(downloadData);
                    String downloadUrl = obj.optString("download_path", "");
                    String savePath = obj.optString("save_path", "");
                    Intent intent = new Intent(this, DownloadService.class);
                    intent.putExtra("download_path", downloadUrl);
                    intent.putExtra("save_path", savePath);
                    intent.putExtra("start_type", DownloadService.START_TYPE_UPDATE_APK);
                    startService(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }
            case 1208:
                ApkInstallHelper.installApk(this, msg);
                return;
            // Lua receives JSON with isSuccess and shareChannel from the bundle.
            case 1209: {
                Bundle bundle = msg.getData();
                final int isSuccess = bundle.getInt("isSuccess");
                final String shareChannel = bundle.getString("shareChannel");
                mActivity.runOnLuaThread(new Runnable() {
                    public void run() {
                        try {
                            Map userData = new TreeMap();
                            userData.put("isSuccess", isSuccess);
                            userData.put("shareChannel", shareChannel);
                            String json = new JSONObject(userData).toString();
                            HandlerManager.getHandlerManager().luaCallEvent("getShareResultCallback", json);
                        } catch (Exception e) {
                        }
                    }
                });
                return;
            }
            // Reuses the isSuccess key for resultCode, so Lua reads both share callbacks with the
            // same keys.
            case 1210: {
                Bundle bundle = msg.getData();
                final int resultCode = bundle.getInt("resultCode");
                final String openShareChannel = bundle.getString("openShareChannel");
                mActivity.runOnLuaThread(new Runnable() {
                    public void run() {
                        try {
                            Map userData = new TreeMap();
                            userData.put("isSuccess", resultCode);
                            userData.put("shareChannel", openShareChannel);
                            String json = new JSONObject(userData).toString();
                            HandlerManager.getHandlerManager().luaCallEvent("openShareAppCallBack", json);
                        } catch (Exception e) {
                        }
                    }
                });
                return;
            }
            // Opens a fixed terms-of-service web page in whatever app handles VIEW.
            case 1212: {
                final Uri url = Uri.parse("http://www.studio.example/mobile/termsofservice1.html");
                safedkStartActivity(Game.this, new Intent(Intent.ACTION_VIEW, url));
                return;
            }
            case 1215: {
                final String send_feedback_closeTicket = (String) msg.obj;
                mActivity.runOnLuaThread(new Runnable() {
                    public void run() {
                        HandlerManager.getHandlerManager().luaCallEvent("closeTicket", send_feedback_closeTicket);
                    }
                });
                return;
            }
            // The bundle's callLuaEvent names the Lua event the handler answers with.
            case 1218: {
                Bundle bundle = msg.getData();
                HandlerManager.getHandlerManager().handler(msg.what, bundle.get("data"), (String) bundle.get("callLuaEvent"));
                return;
            }
            // Downloads httpUrl to savePath; getInt returns 0 when timeout is absent.
            case 1219: {
                Bundle bundle = msg.getData();
                String downUrl = bundle.getString("httpUrl");
                String saveFilePath = bundle.getString("savePath");
                int timeout = bundle.getInt("timeout");
                FileDownload downFile = new FileDownload();
                downFile.onDoDownload(downUrl, saveFilePath, timeout, (String) bundle.get("callLuaEvent"));
                return;
            }
            case 1220: {
                Bundle bundle = msg.getData();
                String downUrl = bundle.getString("httpUrl");
                String saveFilePath = bundle.getString("savePath");
                int timeout = bundle.getInt("timeout");
                new FileUnZip().doDownLoad(downUrl, saveFilePath, timeout);
                return;
            }
            // Keeps the dialog in progressDialog so message 1222 can close it.
            case 1221: {
                Bundle bundle = msg.getData();
                String dialogTips = bundle.getString("tips");
                progressDialog = LanveriaProgressDialog.show(mActivity, dialogTips);
                return;
            }
            // Clears the field after dismissing, so a second close request does nothing.
            case 1222:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                return;
            case 1228:
                WebPage.load(this, (String) msg.getData().get("data"));
                return;
            case 1240: {
                Bundle bundle = msg.getData();
                String apkPath = bundle.getString("newApkPath");
                ApkInstall apkInstall = new ApkInstall();
                apkInstall.startInstall(apkPath);
                return;
            }
            case 1241:
                showLoadingDialog((String) msg.getData().get("data"));
                return;
            case 1242:
                dismissLoadingDialog();
                return;
            case 1243:
                showToast((String) msg.getData().get("data"));
                return;
            case 1246: {
                Bundle bundle = msg.getData();
                ChooseImageHandler.getInstance(this).startUploadFeedbackImage(bundle);
                return;
            }
            case 1247: {
                Bundle bundle = msg.getData();
                uploadFeedImage = new UploadFeedbackImage(this, bundle);
                uploadFeedImage.doUploadPhotoAction();
                return;
            }
            case 1261:
                EmbedWebView.instance.hideView();
                return;
            case 1262:
                EmbedWebView.instance.showView();
                return;
            case 1263: {
                final String result = (String) msg.obj;
                mActivity.runOnLuaThread(new Runnable() {
                    public void run() {
                        HandlerManager.getHandlerManager().luaCallEvent("videoResultCallback", result);
                    }
                });
                return;
            }
            case ImageGallery.MSG_IM_RESULT: {
                final String imResult = (String) msg.obj;
                mActivity.runOnLuaThread(new Runnable() {
                    public void run() {
                        HandlerManager.getHandlerManager().luaCallEvent("kImSdkResultCallBack", imResult);
                    }
                });
                return;
            }
            case 1269:
                requestPermissionCameraForScan();
                return;
            case QRUtil.MSG_CREATE_RESULT: {
                final String qrCreateResult = (String) msg.obj;
                mActivity.runOnLuaThread(new Runnable() {
                    public void run() {
                        HandlerManager.getHandlerManager().luaCallEvent("onCreateQRCallBack", qrCreateResult);
                    }
                });
                return;
            }
            case QRUtil.MSG_SCAN_RESULT: {
                final String qrScanResult = (String) msg.obj;
                mActivity.runOnLuaThread(new Runnable() {
                    public void run() {
                        HandlerManager.getHandlerManager().luaCallEvent("onScanQRCallBack", qrScanResult);
                    }
                });
                return;
            }
            case 1274:
                safedkStartActivity(Game.this, new Intent(android.provider.Settings.ACTION_SETTINGS));
                return;
            case 1275:
                changeScreenOrientation((String) msg.getData().get("data"));
                return;
            // Lua receives imagePath, photoName and isSuccess as JSON; exceptions while building
            // it are swallowed.
            case ImageTools.MSG_SAVE_PHOTO_RESULT: {
                Bundle bundle = msg.getData();
                final String path = bundle.getString("path");
                final String photoName = bundle.getString("photoName");
                final int saveImageIsSuccess = bundle.getInt("isSuccess");
                mActivity.runOnLuaThread(new Runnable() {
                    public void run() {
                        try {
                            Map userData = new TreeMap();
                            userData.put("imagePath", path);
                            userData.put("photoName", photoName);
                            userData.put("isSuccess", saveImageIsSuccess);
                            JSONObject jsonObject = new JSONObject(userData);
                            String json = jsonObject.toString();
                            HandlerManager.getHandlerManager().luaCallEvent("saveImageToPhotoAlbumCallBack", json);
                        } catch (Exception e) {
                        }
                    }
                });
                return;
            }
            case 1279: {
                final String enterServiceResult = (String) msg.obj;
                mActivity.runOnLuaThread(new Runnable() {
                    public void run() {
                        HandlerManager.getHandlerManager().luaCallEvent("onCustomerServiceCallBack", enterServiceResult);
                    }
                });
                return;
            }
            // Stores signstate 0 in private preferences; commit writes synchronously so the
            // reminder receiver reads the new value.
            case 1280: {
                Log.d("Reminder", "hi,not sign");
                SharedPreferences spNotSign = getSharedPreferences("SignInFlag", MODE_PRIVATE);
                SharedPreferences.Editor editNotSign = spNotSign.edit();
                editNotSign.putInt("signstate", 0);
                editNotSign.commit();
                return;
            }
            // Same as 1280 but stores 1, marking today's sign-in as done.
            case 1281: {
                Log.d("Reminder", "hi,signed");
                SharedPreferences spSign = getSharedPreferences("SignInFlag", MODE_PRIVATE);
                SharedPreferences.Editor editSign = spSign.edit();
                editSign.putInt("signstate", 1);
                editSign.commit();
                return;
            }
            // Missing bundle keys read as 0, which cancels the subsidy alarm.
            case 1282: {
                Bundle bundle = msg.getData();
                int state = bundle.getInt("state");
                int pushDelayTime = bundle.getInt("pushDelayTime");
                Log.d("Reminder--pushDelayTime", "" + pushDelayTime);
                Log.d("Reminder--canGetState", "" + state);
                sendBankruptMessage(state, pushDelayTime);
                return;
            }
            case 1283:
            case 1284:
            // The JSON path key gives the image file; a missing key throws JSONException and
            // nothing is shared.
            case 1285: {
                String imageJson = msg.getData().getString("data");
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(imageJson);
                    String imagePath = jsonObject.getString("path");
                    shareWithPackage(msg.what == 1283 ? "com.whatsapp" : msg.what == 1284 ? "com.instagram.android" : "jp.naver.line.android", imagePath);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }
            // The text comes from the lineShareText table, which Lua fills before sending this
            // code.
            case 1286: {
                String text = Dict.getString("lineShareText", "text");
                shareTextWithPackage("jp.naver.line.android", text);
                return;
            }
            case 1287: {
                String geoData = msg.getData().getString("data");
                EmbedWebView.instance.sendGeoLocation(geoData);
                return;
            }
            case 1288:
                CommunityViewUtil.getInstance().init((String) msg.getData().get("data"));
                return;
            // The flag defaults to 0 when Lua has not set clientAdCallBack.
            case 1289: {
                int clientAdFlag = Dict.getInt("clientAdCallBack", "flag", 0);
                EmbedWebView.instance.clientAdCallBack(clientAdFlag);
                return;
            }
            case 1290:
                initAd();
                return;
            // 2000 lies outside the timer range, so it never collides with a SetTimeout id. Views
            // hide after the bundle's delay, default 0, while Lua is told at once, so the event
            // can arrive before the views are hidden.
            case 2000: {
                Bundle d = msg.getData();
                long delayTime = 0;
                if (d != null && d.containsKey("delay")) {
                    delayTime = d.getLong("delay");
                }
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        SecrecyViewUtil.getInstance().hideWebView();
                        CommunityViewUtil.getInstance().hideWebView();
                    }
                }, delayTime);
                mActivity.runOnLuaThread(new Runnable() {
                    public void run() {
                        HandlerManager.getHandlerManager().luaCallEvent("hideWebView", null);
                    }
                });
                return;
            }
            // Unknown codes are dropped without reaching HandlerManager.
            default:
                return;
        }
        // Reached only by codes 511 and 514, which carry no payload.
        HandlerManager.getHandlerManager().handler(msg.what, "", "");
    }

    /**
     * Only builds the dialog; onStart shows it. The listener dismisses it and clears the field so
     * later lifecycle calls skip it.
     */
    public void showStartDialog() {
        if (this.mStartDialog == null) {
            this.mStartDialog = new AppStartDialog(this);
            this.mStartDialog.setLoadingListener(new AppStartDialog.AppLoadingListener() {
                @Override
                public void onFinished() {
                    if (mStartDialog != null && mStartDialog.isShowing()) {
                        mStartDialog.dismiss();
                        mStartDialog = null;
                    }
                }
            });
        }
    }


    /**
     * When no start dialog is showing, Lua is told the splash is over. Otherwise the reference is
     * dropped only if dismissOnLuaLoaded reports the dialog closed, so a later call can try again.
     */
    public void dismissStartDialogByJavaAndLua() {
        if (mStartDialog == null || !this.mStartDialog.isShowing()) {
            splashScreenFinish();
        } else if (mStartDialog.dismissOnLuaLoaded()) {
            mStartDialog = null;
        }
    }

    /**
     * Codes match the request constants. Both the startup request and the notification request
     * call afterRequestPermission when fully granted, the notification one only if startup has not
     * run yet (requestPermission runs it at once when nothing else is missing, always so on API
     * 33+); any denial shows a tip and opens the app's settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST:
                if (hasAllPermissionsGranted(results)) {
                    afterRequestPermission();
                } else {
                    showNeedPermissionsTips("Please give permission to access your contact and storage by go to the setting.");
                }
                break;
            case MY_PERMISSIONS_REQUEST_CONTACT:
                if (hasAllPermissionsGranted(results)) {
                    HandlerManager.getHandlerManager().handler(1227, "getContacts", "");
                } else {
                    showNeedPermissionsTips("Please give permission to access your contact by go to the setting.");
                }
                break;
            case MY_PERMISSIONS_REQUEST_CAMERA:
                if (hasAllPermissionsGranted(results)) {
                    ChooseImageHandler.getInstance(this).doTakePhoto();
                } else {
                    showNeedPermissionsTips("Please give permission to access your camera by go to the setting.");
                }
                break;
            case MY_PERMISSIONS_REQUEST_CAMERA_FOR_SCAN:
                if (hasAllPermissionsGranted(results)) {
                    QRUtil.getInstance().scanQR();
                } else {
                    showNeedPermissionsTips("Please give permission to access your camera by go to the setting.");
                }
                break;
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO:
                if (hasAllPermissionsGranted(results)) {
                    runOnLuaThread(new Runnable() {
                        public void run() {
                            HandlerManager.getHandlerManager().luaCallEvent("onGotPermissionRecordAudio", null);
                        }
                    });

                } else {
                    showNeedPermissionsTips("Please give permission to access your microphone by go to the setting.");
                }
                break;
						case MY_PERMISSIONS_REQUEST_NOTIFICATIONS:
			          if (hasAllPermissionsGranted(results)) {
			              if (!mGotPermission) {
			                  afterRequestPermission();
			              }
			          } else {
			              showNeedPermissionsTips("Please give the notification permission.");
			          }
			          break;
        }
    }

    /**
     * Shows the reason as a long toast, then opens this app's details screen in system settings so
     * the user can grant it there.
     */
    private void showNeedPermissionsTips(String showTip) {
        Toast.makeText(this, showTip, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        safedkStartActivity(this, intent);
    }

    /**
     * A denied entry fails the check, while an empty array, as given when a request is
     * interrupted, counts as all granted.
     */
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Back and menu are passed to Lua on its thread and reported as handled; other keys
     * fall through to default handling.
     */
    protected boolean onHandleKeyDown(final int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                runOnLuaThread(new Runnable() {
                    public void run() {
                        HandlerManager.getHandlerManager().handler(keyCode, "", "");
                    }
                });
                return true;
            default:
                return false;
        }
    }

    /**
     * Created in init on the main thread, so every message, including timers, runs there.
     */
    public class GameHandler extends Handler {
        public void handleMessage(Message msg) {
            onHandleMessage(msg);
        }
    }

    /**
     * Asks only on API 33 and later, only if not yet granted, and not when a rationale should be
     * shown, so after a denial that calls for a rationale the prompt is not repeated.
     */
    private void askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, MY_PERMISSIONS_REQUEST_NOTIFICATIONS);
        }
    }

    /**
     * Phone-state is asked for below API 29 and storage below API 33, so on newer devices the list
     * is often empty and startup continues at once while the separate notification prompt may
     * still be open.
     */
    private void requestPermission() {
        List<String> permissionsList = new ArrayList<String>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            askNotificationPermission();
        }

        if (permissionsList.size() == 0) {
            afterRequestPermission();
        } else {
            String[] permissions = new String[permissionsList.size()];
            permissionsList.toArray(permissions);
            ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST);
        }
    }

    /**
     * With the grant already held, contacts are fetched immediately through handler code 1227;
     * otherwise the result arrives in onRequestPermissionsResult under 1002.
     */
    public void requestPermissionContact() {
        if (ContextCompat.checkSelfPermission(getInstance(), Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getInstance(), new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_CONTACT);
        } else {
            HandlerManager.getHandlerManager().handler(1227, "getContacts", "");
        }
    }

    /**
     * Takes the photo at once if the camera is allowed, otherwise it waits for result code 1003.
     */
    public void requestPermissionCamera() {
        if (ContextCompat.checkSelfPermission(getInstance(), Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getInstance(), new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
        } else {
            ChooseImageHandler.getInstance(this).doTakePhoto();
        }
    }

    /**
     * Scans immediately when allowed, otherwise resumes in onRequestPermissionsResult under 1004.
     */
    public void requestPermissionCameraForScan() {
        if (ContextCompat.checkSelfPermission(getInstance(), Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getInstance(), new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA_FOR_SCAN);
        } else {
            QRUtil.getInstance().scanQR();
        }
    }

    /**
     * Either path ends with onGotPermissionRecordAudio on the Lua thread; a denial instead opens
     * settings.
     */
    public void requestPermissionRecordAudio() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getInstance(), new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
        } else {
            runOnLuaThread(new Runnable() {
                public void run() {
                    HandlerManager.getHandlerManager().luaCallEvent("onGotPermissionRecordAudio", null);
                }
            });
        }
    }

    /**
     * Order matters: CreateApp uses the state saved in onCreate, the SDK helpers are set up before
     * init creates the handler and alarms, and mGotPermission is set first so the next resume runs
     * the full path. 128 is FLAG_KEEP_SCREEN_ON.
     */
    @Override
    protected void afterRequestPermission() {
        mGotPermission = true;
        super.afterRequestPermission();
        super.CreateApp(mSavedInstanceState);
        GodSDKHelper.getInstance().init();
        GodSDKHelper.getInstance().onCreate();
        ServiceHelper.getInstance().init();
        init();
        mIsAllowInitOkSpin = true;
        Device.getInstance().init(this, 39321, 39321);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Clipboard.init(mActivity);
        startOrientationChangeListener();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            fixedNotch();
        }
        // Fetches the advertising id only when Google Play services report SUCCESS, since the
        // lookup needs them.
        if (GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(getApplicationContext())==ConnectionResult.SUCCESS) {
            getGAID();
        }
    }

    /**
     * Runs on a worker thread because the lookup blocks; the id is stored in the AdvertisingID
     * table, not the AdvertisingGAID table written by playRewardedVideo, and then sent to Lua.
     */
    private void getGAID() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //子线程执行的代码
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                    final String advertisingId = adInfo.getId();
                    Log.d("debug_advertisingId", advertisingId);
                    Dict.setString("AdvertisingID","GAID", advertisingId);
                    runOnLuaThread(new Runnable() {
                        @Override
                        public void run() {
                            HandlerManager.getHandlerManager().luaCallEvent("onGotGoogleAdvertisingID", advertisingId);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * The lifecycle agent is always notified; engine resume work waits until permissions are
     * resolved.
     */
    protected void onResume() {
        Log.d("game_debug", "---------------------onResume------------");
        super.onResume();
        ActivityAgent.onResume(mActivity);
        if (mGotPermission) {
            resumeAfterGotPermissions();
        }
    }

    /**
     * Mirrors onResume: the agent is always notified, but the socket timer and listeners are
     * touched only after permissions were granted.
     */
    @Override
    protected void onPause() {
        Log.d("android---onPause", "---------------------开始sockect休眠计时------------" + System.currentTimeMillis());
        super.onPause();
        ActivityAgent.onPause(mActivity);
        if (mGotPermission) {
            pauseAfterGotPermissions();
        }
    }

    /**
     * Rereads the launch intent, ends any socket sleep, and listens for signal strength (256). The
     * wifi receiver is registered only when not already registered, matching the unregister on
     * pause. Without a storage card the dialog's button kills the process.
     */
    protected void resumeAfterGotPermissions() {
        Log.d("crash debug", "onresume");
        checkCallAppParam();
        socketWakeUp();
        Device.getInstance().onResume();
        mIsActivityCreated = true;
        super.resumeAfterGotPermissions();
        GodSDKHelper.getInstance().onResume();
        this.telMgr.listen(this.simListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        if (this.wifiReceiver == null) {
            this.wifiReceiver = new WifiStrengthBroadcastReceiver();
            registerReceiver(this.wifiReceiver, new IntentFilter("android.net.wifi.RSSI_CHANGED"));
        }
        if (!SDCardUtil.isSDCardAvailable()) {
            Log.v("Game onResume()", "no sd !");
            new AlertDialog.Builder(this).setTitle(R.string.lanveria_sd_prompt_title).setMessage(R.string.lanveria_sd_prompt_content).setPositiveButton(R.string.lanveria_sd_prompt_confirmText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }).show();
        }
    }

    /**
     * Starts the five-minute socket sleep count, stops telephony callbacks by listening with 0,
     * and unregisters the wifi receiver so it is not leaked while paused.
     */
    protected void pauseAfterGotPermissions() {
        startSocketSleep();
        Log.d("android---onPause", "---------------------onPause------------" + System.currentTimeMillis());
        Device.getInstance().onPause();
        super.pauseAfterGotPermissions();
        GodSDKHelper.getInstance().onPause();
        this.telMgr.listen(this.simListener, PhoneStateListener.LISTEN_NONE);
        if (this.wifiReceiver != null) {
            unregisterReceiver(this.wifiReceiver);
            this.wifiReceiver = null;
        }
    }

    /**
     * Runs once per install: a preference flag records that the shortcut broadcast was sent, and
     * the install time is recorded at the same moment.
     */
    public void addShortcut() {
        SharedPreferences sp = getSharedPreferences("InstallShortcut", MODE_PRIVATE);
        if (!sp.getBoolean("isInstallShortcut", false)) {
            GameSystemInfo.setApkInstallTime();
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcut.putExtra("android.intent.extra.shortcut.NAME", getResources().getString(R.string.lanveria_app_name));
            shortcut.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
            shortcut.putExtra("duplicate", false);
            shortcut.putExtra("android.intent.extra.shortcut.INTENT", new Intent(this, Game.class));
            sendBroadcast(shortcut);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("isInstallShortcut", true);
            editor.commit();
        }
    }

    /**
     * callbackManager comes from the base class. If Device handles the result it returns early,
     * skipping the cases below and super.onActivityResult.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if (Device.getInstance().onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        GodSDKHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        Intent intent;
        switch (requestCode) {
            // The photo, gallery and save-bitmap results are each ignored unless RESULT_OK.
            case ChooseImageHandler.REQUEST_TAKE_PHOTO:
                if (resultCode == RESULT_OK) {
                    ChooseImageHandler.getInstance(this).onTakePhotoFinish(data);
                }
                break;
            case ChooseImageHandler.REQUEST_PICK_PHOTO:
                if (resultCode == RESULT_OK) {
                    ChooseImageHandler.getInstance(this).onPickPhotoFromGalleryFinish(data);
                }
                break;
            case ChooseImageHandler.REQUEST_CROP_BITMAP:
                if (resultCode == RESULT_OK) {
                    ChooseImageHandler.getInstance(this).onSaveBitmap(data);
                }
                break;
            default:
                switch (requestCode) {
                    case ChooseImageHandler.REQUEST_CROP_FILE: {
                        if (resultCode == RESULT_OK) {
                            ChooseImageHandler.getInstance(this).handleCropResult(data);
                        }
                    }
                    break;
                    case EmbedWebView.IMAGE_CHOOSER_REQUEST_CODE: {
                        if (resultCode == RESULT_OK) {
                            EmbedWebView.instance.onKefuImageChooseResult(requestCode, resultCode, data);
                        }
                    }
                    break;
                    // Counts as failure only when the result is not OK and data is present, so a
                    // cancel with null data is reported as success.
                    case 4101: {
                        boolean isSuccess = true;
                        if (resultCode != RESULT_OK && data != null) {
                            isSuccess = false;
                        }
                        GodSDKWechatHelper.onOpenWeiXinResult(isSuccess);
                    }
                    break;

                    case 4100: {
                        boolean isSuccess = true;
                        if (resultCode != RESULT_OK && data != null) {
                            isSuccess = false;
                        }
                        GodSDKShareHelper.getInstance().onOpenQQResult(isSuccess);
                    }
                    break;

                    // Success follows resultCode alone, and a missing intent gives an empty scan
                    // result instead of null.
                    case QRUtil.REQUEST_SCAN: {
                        final String scanData;
                        boolean isSuccess = true;
                        if (resultCode != RESULT_OK) {
                            isSuccess = false;
                        }
                        if (data != null) {
                            scanData = data.getStringExtra("result");
                        } else {
                            scanData = "";
                        }
                        QRUtil.getInstance().responseScanQR(isSuccess, scanData);
                    }
                    break;
                    // An empty savePath returns without calling super.onActivityResult.
                    case 101: {
                        if (resultCode == RESULT_OK) {
                            if (TextUtils.isEmpty(ImageGallery.savePath)) {
                                return;
                            }
                            File dstFile = new File(ImageGallery.savePath);
                            ImageGallery.sendFileToLua(dstFile, ImageGallery.savePath);
                        }
                    }
                    break;
                    // The path is resolved from the picked URI; an empty path returns early and
                    // skips super.onActivityResult, while the gallery's savePath is still the
                    // second argument.
                    case 100: {
                        if (resultCode == RESULT_OK && data != null) {
                            String originalPath = IMImageUtils.getPath(this, data.getData(), 100);
                            if (TextUtils.isEmpty(originalPath)) {
                                return;
                            }
                            File dstFile = new File(originalPath);
                            ImageGallery.sendFileToLua(dstFile, ImageGallery.savePath);
                        }
                    }
                    break;
                    // Any other request code goes to handler 1225 with the request and result
                    // codes added as extras, creating an empty intent when data is null.
                    default:
                        if (data == null) {
                            intent = new Intent();
                        } else {
                            intent = data;
                        }
                        intent.putExtra("onRequestCode", requestCode);
                        intent.putExtra("onResultCode", resultCode);
                        HandlerManager.getHandlerManager().handler(1225, intent, "");
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * setIntent makes checkCallAppParam read the new link on the next resume; a null intent is
     * still passed to the SDK helper and super.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        GodSDKHelper.getInstance().onNewIntent(intent);
        if (intent != null) {
            setIntent(intent);
            HandlerManager.getHandlerManager().handle("onNewIntent", intent);
        }
        super.onNewIntent(intent);
    }

    /**
     * Only gaining focus is reported to Lua; losing it is passed to super alone.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            mActivity.runOnLuaThread(new Runnable() {
                @Override
                public void run() {
                    HandlerManager.getHandlerManager().luaCallEvent("onWindowFocusChanged", "onWindowFocusChanged");
                }
            });
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Readings of 60–120 degrees request reverse landscape and set Lua orientation type 4; 240–300
     * request landscape and type 3. Other angles, including the -1 given when the device lies
     * flat, are ignored, and the current-orientation check stops repeated requests inside a band.
     */
    private void startOrientationChangeListener() {
        this.mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int rotation) {
                if (rotation >= 60 && rotation <= 120 && m_currentOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                    m_currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    setRequestedOrientation(m_currentOrientation);
                    AppActivity.getInstance().runOnLuaThread(new Runnable() {
                        @Override
                        public void run() {
                            Dict.setInt("InterfaceOrientationType", "type", 4);
                        }
                    });
                } else if (rotation >= 240 && rotation <= 300 && m_currentOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    m_currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    setRequestedOrientation(m_currentOrientation);
                    AppActivity.getInstance().runOnLuaThread(new Runnable() {
                        @Override
                        public void run() {
                            Dict.setInt("InterfaceOrientationType", "type", 3);
                        }
                    });
                }
            }
        };
        this.mOrientationListener.enable();
    }


    /**
     * The start dialog is shown here rather than on creation and stretched to the full display
     * size in pixels.
     */
    @Override
    protected void onStart() {
        Log.d("android---onStart", "------------" + System.currentTimeMillis());
        super.onStart();
        ActivityAgent.onStart(mActivity);
        GodSDKHelper.getInstance().onStart();
        if (mStartDialog != null) {
            mStartDialog.show();
            android.view.WindowManager.LayoutParams lp = mStartDialog.getWindow().getAttributes();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            lp.width = dm.widthPixels;
            lp.height = dm.heightPixels;
            mStartDialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * The start dialog is told its parent stopped before the base class stops.
     */
    @Override
    protected void onStop() {
        Log.d("game_debug", "---------------------onStop------------");

        if (mStartDialog != null) {
            mStartDialog.stopByParent();
        }
        super.onStop();
        ActivityAgent.onStop(mActivity);
        GodSDKHelper.getInstance().onStop();
    }

    /**
     * Lets the start dialog resume whatever it paused in onStop.
     */
    @Override
    protected void onRestart() {
        Log.d("game_debug", "---------------------onRestart------------");
        super.onRestart();
        if (mStartDialog != null) {
            mStartDialog.restartByParent();
        }
        GodSDKHelper.getInstance().onRestart();
        ActivityAgent.onRestart(mActivity);
    }

    /**
     * After the base handling, LuaCallManager starts its Lua-side work.
     */
    public void OnLuaCall() {
        super.OnLuaCall();
        LuaCallManager.getInstance().startLuaCall();
    }

    /**
     * The saved state is kept for CreateApp. A recreated activity skips the start dialog, and the
     * ad and OkSpin flags are reset so initAd initialises the SDK again. From API 23 startup waits
     * for the permission flow, otherwise it continues at once.
     */
    protected void onCreate(Bundle savedInstanceState) {
        this.mSavedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);
        ActivityAgent.onCreate(mActivity);
        if (this.mSavedInstanceState == null) {
            showStartDialog();
        } else {
            this.mStartDialog = null;
        }
        Dict.setInt("isAdInit", "adInit", 0);
        Dict.setInt("isOkSpinInit", "okInit", 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.mGotPermission = false;
            requestPermission();
            return;
        }
        afterRequestPermission();
    }

    /**
     * Clearing mIsSocketSleeping lets the counter thread leave its loop after its current
     * one-second sleep instead of reporting a dead socket.
     */
    protected void onDestroy() {
        dismissBackgroundDialog();
        dismissLoadingDialog();
        if (mStartDialog != null && mStartDialog.isShowing()) {
            mStartDialog.dimissDialogImmediately();
            mStartDialog = null;
        }
        EmbedWebView.instance.delView(null);
        this.mIsSocketSleeping = false;
        if (this.mOrientationListener != null) {
            this.mOrientationListener.disable();
        }
        GodSDKHelper.getInstance().onDestroy();
        ActivityAgent.onDestroy(mActivity);
        super.onDestroy();
    }

    /**
     * The reward is forwarded to Lua on its thread as onRewardedVideoComplete.
     */
    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        runOnLuaThread(new Runnable() {
            public void run() {
                HandlerManager.getHandlerManager().luaCallEvent("onRewardedVideoComplete", null);
            }
        });
    }

    /**
     * Unlike the other ad callbacks, this calls luaCallEvent on the calling thread instead of
     * posting to the Lua thread.
     */
    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
        HandlerManager.getHandlerManager().luaCallEvent("onRewardedVideoEnded", null);
    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {

    }

    /**
     * A successful load resets the back-off and tells Lua availability changed so it can query
     * isAdReady.
     */
    @Override
    public void onAdLoaded(MaxAd ad) {
        // Reset retry attempt
        retryAttempt = 0;
        runOnLuaThread(new Runnable() {
            public void run() {
                HandlerManager.getHandlerManager().luaCallEvent("onRewardedVideoAvailabilityChanged", null);
            }
        });
    }

    /**
     * The delay doubles per failure up to a cap: attempt 1 waits 2 s, attempt 3 waits 8 s, and
     * attempt 6 or later waits 64 s. Lua is told availability changed just before each reload.
     */
    @Override
    public void onAdLoadFailed(String adUnitId, final MaxError error) {
        retryAttempt++;
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnLuaThread(new Runnable() {
                    public void run() {
                        HandlerManager.getHandlerManager().luaCallEvent("onRewardedVideoAvailabilityChanged", null);
                    }
                });
                rewardedAd.loadAd();
            }
        }, delayMillis);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
    }

    @Override
    public void onAdClicked(MaxAd ad) {
    }

    /**
     * Loading the next ad here keeps one ready for the next show; Lua then receives
     * onUserEarnedReward.
     */
    @Override
    public void onAdHidden(MaxAd ad) {
        // rewarded ad is hidden. Pre-load the next ad.
        rewardedAd.loadAd();

        runOnLuaThread(new Runnable() {
            public void run() {
                HandlerManager.getHandlerManager().luaCallEvent("onUserEarnedReward", null);
            }
        });
    }

    /**
     * A failed show only reloads; Lua is not notified.
     */
    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        rewardedAd.loadAd();
    }
}
