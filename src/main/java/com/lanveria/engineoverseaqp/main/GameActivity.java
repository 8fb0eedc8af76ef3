/*
 * Runs the game engine's Android activity. CreateApp captures the screen size, a dialog handler
 * and a network watcher. Before scripts load, the Lua hooks publish app, install, device, storage
 * and GodSDK facts into Dict tables. Static entry points forward sound calls to AppSound and post
 * fatal dialogs through the shared AppHandler. Facebook login and share callbacks are registered
 * in onCreate, and their results go back to Lua as JSON events on the Lua thread. The pause and
 * resume hooks pair the NetworkType receiver, the GL view and a delayed background message. All
 * static helpers rely on mActivity and mHandler, which are set in CreateApp.
 */
package com.lanveria.engineoverseaqp.main;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.engine.common.UploadDumpFile;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.AppGLSurfaceView;
import com.lanveria.engine.made.AppHttpGet;
import com.lanveria.engine.made.AppSound;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.GhostLib;
import com.lanveria.engine.made.Sys;
import com.lanveria.entity.godsdk.GodSDKHelper;
import com.lanveria.entity.godsdk.GodSDKWechatHelper;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.SDCardUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends AppActivity {

    /**
     * Message codes read by AppHandler: 0 and 2 show dialogs and 5 is handed to AppHttpGet. Code 3
     * is only posted and cancelled by the pause and resume hooks, and it reaches the default
     * branch.
     */
    private static final int HANDLER_SHOW_DIALOG = 0;

    public static final int HANDLER_OPENGL_NOT_SUPPORT = 2;
    public static final int HANDLER_HTTPPOST_TIMEOUT = 4;
    public static final int HANDLER_BACKGROUND_REMAIN = 3;
    public static final int HANDLER_HTTPGET_UPDATE_TIMEOUT = 5;

    /**
     * Delay before HANDLER_BACKGROUND_REMAIN is delivered after a pause: 1000 × 60 × 5 = 300000
     * ms.
     */
    private static final int BACKGROUND_MAX_MS = 1000 * 60 * 5; //5 minute

    /**
     * Created in CreateApp. showMessageBox posts to it without a null check, so FATAL dialogs need
     * CreateApp to have run.
     */
    private static Handler mHandler;

    /**
     * Assigned first thing in CreateApp, even when startup is refused. AppHandler, NetworkType and
     * terminateProcess all reach the activity through this field.
     */
    public static GameActivity mActivity = null;

    public static final int kFalse = 0;
    public static final int kTrue = 1;
    public static final int kNone = -1;

    public AppGLSurfaceView mGLView = null;

    /**
     * Pixel size of the default display, read once in CreateApp and not updated on configuration
     * changes.
     */
    public int mWidth = 0;
    public int mHeight = 0;

    /**
     * Random per-object id that is published to Lua under the uuid key; every new activity object
     * gets a different value.
     */
    String mUUID = UUID.randomUUID().toString();
    /**
     * Stay empty until OnBeforeLuaLoad fills them from Sys storage keys and adds a trailing
     * separator.
     */
    private String mImagePath = "";
    private String mAudioPath = "";

    private static NetworkType mNetworkType;

    /**
     * Baseline for onConfigurationChanged, which ends the process when a later configuration
     * reports a different value.
     */
    public int mSmallestScreenWidthDp = 0;

    /**
     * Shows a plain alert whose single button only dismisses it; it is used for FATAL messages
     * routed through AppHandler.
     */
    protected void showDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }

    /**
     * Handles messages on the looper of the thread that built it in CreateApp, and uses the static
     * mActivity as the dialog context. Every message is also passed to the base handler after the
     * switch.
     */
    public static class AppHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_SHOW_DIALOG:
                    mActivity.showDialog(((DialogMessage) msg.obj).title, ((DialogMessage) msg.obj).message);
                    break;
                case HANDLER_OPENGL_NOT_SUPPORT:
                    // Shows a notice whose button ends the whole process through terminateProcess
                    // instead of just closing the dialog.
                    AlertDialog dlg = new AlertDialog.Builder(mActivity).setTitle("message").setMessage("device not support!").setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    terminateProcess();
                                }
                            }).create();
                    dlg.show();
                    break;
                case HANDLER_HTTPGET_UPDATE_TIMEOUT:
                    AppHttpGet.HandleTimeout(msg);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    }

    /**
     * Holder for the title and message, carried in Message.obj for HANDLER_SHOW_DIALOG.
     */
    public static class DialogMessage {
        public DialogMessage(String ti, String mess) {
            message = mess;
            title = ti;
        }

        public String message;
        public String title;
    }

    // Called when the activity is first created.
    public boolean CreateApp(Bundle savedInstanceState) {
        // mActivity is set before the keyguard check. A locked keyguard returns false, leaving
        // mHandler and mNetworkType null, so later hooks check them for null.
        mActivity = this;
        mGLView = getGLView();
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (km.isKeyguardLocked()) {
            return false;
        }
        mSmallestScreenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;
        // The Handler is created without a Looper argument, so it binds to the calling thread's
        // looper, and its dialogs run on that thread.
        mHandler = new AppHandler();

        // The receiver is built here but is only registered later, by resumeAfterGotPermissions.
        mNetworkType = new NetworkType(this);

        return true;
    }

    /**
     * 初始化Game环境
     */
    @Override
    public void OnBeforeLuaLoad() {
        super.OnBeforeLuaLoad();

        UploadDumpFile.getInstance().execute(this, "1");//需要此功能先导入相关包作如下调用即可
        // A separator is appended only to non-empty paths, so callers can append file names
        // directly. For example, "/x/images" becomes "/x/images/", while null or "" is left
        // unchanged.
        mImagePath = Sys.getString("storage_user_images");
        if (mImagePath != null && mImagePath.length() > 0) {
            mImagePath = mImagePath + File.separator;
        }

        mAudioPath = Sys.getString("storage_user_audio");
        if (mAudioPath != null && mAudioPath.length() > 0) {
            mAudioPath = mAudioPath + File.separator;
        }

    }

    /**
     * 设置lua环境内容
     */
    @Override
    public void OnSetEnv() {
        super.OnSetEnv();

        String packageName = this.getPackageName();
        ApplicationInfo appInfo = null;
        PackageInfo pckInfo = null;
        PackageManager mPackageManager = getApplication().getPackageManager();
        try {
            appInfo = mPackageManager.getApplicationInfo(packageName, 0);
            pckInfo = mPackageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        int version_code = pckInfo.versionCode;
        String version_name = pckInfo.versionName;
        String apk_path = appInfo.sourceDir;
        String lib_path = getApplicationInfo().nativeLibraryDir;
        String files_path = this.getApplication().getFilesDir().toString();
        String sd_path = SDCardUtil.getExternalStorageDocumentsDirectory();
        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        // replaceInstall codes: 0 = APK size unchanged, 1 = higher versionCode, 2 = same
        // versionCode with a new size, 3 = lower versionCode. Example: stored 120 and installed
        // 121 with a different size gives 1. On first run the stored values are 0, so any positive
        // versionCode yields 1.
        int replaceInstallValue = 0;
        try {
            SharedPreferences spfApkChanged = getSharedPreferences("apkChanged",
                    Context.MODE_PRIVATE);
            long oldApkLength = spfApkChanged.getLong("apkSize", 0);
            int oldApkVersionCode = spfApkChanged.getInt("apkVersionCode", 0);
            File apkFile = new File(this.getApplication().getPackageResourcePath());
            long newApkLength = apkFile.length();
            // Change is detected by byte length alone. The new size and version are saved before
            // the comparison, which still uses the previously stored version code.
            if (oldApkLength != newApkLength) {
                SharedPreferences.Editor edit = spfApkChanged.edit();
                edit.putLong("apkSize", newApkLength);
                edit.putInt("apkVersionCode", version_code);
                edit.commit();
                if (oldApkVersionCode < version_code) {
                    replaceInstallValue = 1;
                } else if (oldApkVersionCode == version_code) {
                    replaceInstallValue = 2;
                } else if (oldApkVersionCode > version_code) {
                    replaceInstallValue = 3;
                }
            }
            Dict.setInt("android_app_info", "replaceInstall", replaceInstallValue);
            Log.v("AppActivity.OnSetEnv", "oldApkLength" + "：" + oldApkLength + ","
                    + "newApkLength" + "：" + newApkLength);
            Log.v("AppActivity.OnSetEnv", "oldApkVersionCode" + "：" + oldApkVersionCode
                    + "," + "newApkVersionCode" + "：" + version_code);
            Log.v("AppActivity.OnSetEnv", "replaceInstallValue" + "：" + replaceInstallValue);
            // Lua receives the number of earlier launches, 0 on first run, and the incremented
            // count is then saved. Successive launches therefore see 0, 1, 2 and so on.
            SharedPreferences mSp = getSharedPreferences("app_launch_count", Context.MODE_PRIVATE);
            int app_launch_count = mSp.getInt("app_launch_count", 0);
            Dict.setInt("android_app_info", "app_launch_count", app_launch_count);
            SharedPreferences.Editor edit = mSp.edit();
            edit.putInt("app_launch_count", app_launch_count + 1);
            edit.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String cache = getCacheDir().getAbsolutePath();
        // Hidden per-package folder under the external root. For example, root "/sdcard" and
        // package "a.b" give "/sdcard/.a.b".
        String rootPath = SDCardUtil.getExternalStorageRootPath() + "/." + getPackageName();
        String androidId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        String phoneModel = android.os.Build.MODEL;
        getSSAID();
        Dict.setInt("android_app_info", "version_code", version_code);
        Dict.setString("android_app_info", "version_name", version_name);
        Dict.setString("android_app_info", "packages", packageName);
        Dict.setString("android_app_info", "apk_path", apk_path);
        Dict.setString("android_app_info", "lib_path", lib_path);
        Dict.setString("android_app_info", "files_path", files_path);
        Dict.setString("android_app_info", "sd_path", sd_path);
        Dict.setString("android_app_info", "lang", lang);
        Dict.setString("android_app_info", "country", country);
        Dict.setString("android_app_info", "uuid", mUUID);
        // device_id, imsi, imei, iccid and phoneNumber are always published as empty strings.
        Dict.setString("android_app_info", "device_id", "");
        Dict.setString("android_app_info", "cache", cache);
        Dict.setString("android_app_info", "rootPath", rootPath);
        Dict.setString("android_app_info", "imsi", "");
        Dict.setString("android_app_info", "imei", "");
        Dict.setString("android_app_info", "iccid", "");
        Dict.setString("android_app_info", "phoneNumber", "");
        Dict.setString("android_app_info", "androidId", androidId);
        Dict.setString("android_app_info", "phoneModel", phoneModel);

        clearAllExternalStorageWhenInstall();
        // Adds GodSDKHelper's pay modes, login tags, quit flag and channel symbol to the GodSDK
        // Dict table.
        setGodSDKInfoForLua();
    }

    @Override
    protected void afterRequestPermission() {
        super.afterRequestPermission();
        // GhostLib is called through queueEvent, so the orientation change runs on the GL view's
        // render thread rather than the UI thread.
        getGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
                GhostLib.setOrientation(2);
            }
        });
    }

    /**
     * Base64 of the build fields and the Android ID, joined with ":".
     */
    public String getSSAID() {
        // Builds the joined string from BOARD, BRAND, DEVICE, DISPLAY, MANUFACTURER, MODEL and the
        // Android ID. For example, fields "a" to "f" with the id "g" give "a:b:c:d:e:f:g". The
        // bytes use the platform default charset, and NO_WRAP keeps the Base64 output on one line.
        StringBuffer buffer = new StringBuffer();
        String androidId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        String format = buffer.append(android.os.Build.BOARD).append(":").append(android.os.Build.BRAND) + ":"
                + android.os.Build.DEVICE + ":" + android.os.Build.DISPLAY + ":" + android.os.Build.MANUFACTURER
                + ":" + android.os.Build.MODEL + ":" + androidId;
        return Base64.encodeToString(format.getBytes(), Base64.NO_WRAP);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("config", "newConfig.smallestScreenWidthDp:" + newConfig.smallestScreenWidthDp + "," +
                "mSmallestScreenWidthDp:" + mSmallestScreenWidthDp);
        // Only a change in the smallest width ends the process. Rotation swaps width and height
        // but keeps the smallest of the two, so rotation alone does not trigger this.
        if (newConfig.smallestScreenWidthDp != mSmallestScreenWidthDp) {
            terminateProcess();
        }
    }

    /**
     * When an activity exists, lets it run onBeforeKillProcess and finish. It then stops sound and
     * kills the current process, and it also works when mActivity is null.
     */
    public static void terminateProcess() {
        if (null != GameActivity.mActivity) {
            GameActivity.mActivity.onBeforeKillProcess();
            GameActivity.mActivity.finish();
        }
        AppSound.end();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void end() {
        AppSound.end();
    }

    public static void showMessageBox(String title, String msg) {
        // Only the exact title "FATAL" produces a dialog; other titles are ignored. Posting to
        // mHandler lets callers on any thread show it on the handler's thread.
        if (title.compareTo("FATAL") == 0) {
            Message message = new Message();
            message.what = HANDLER_SHOW_DIALOG;
            message.obj = new DialogMessage(title, msg);
            mHandler.sendMessage(message);
        }
    }

    public static int call_lua(String event) {
        return Sys.callLua(event);
    }


    /**
     * This accessor and the sound methods below forward their arguments unchanged to AppSound,
     * giving one static entry point on this class.
     */
    public static float getBackgroundMusicVolume() {
        return AppSound.getMusicVolume();
    }

    public static float getEffectsVolume() {
        return AppSound.getEffectVolume();
    }

    public static void preloadBackgroundMusic(String path) {
        AppSound.preloadMusic(path);
    }

    public static void preloadEffect(String path) {
        AppSound.preloadEffect(path);
    }

    public static void unloadEffect(String path) {
        AppSound.unloadEffect(path);
    }

    public static boolean isBackgroundMusicPlaying() {
        return AppSound.isMusicPlaying();
    }

    public static void stopAllEffects() {
        AppSound.stopAllEffect();
    }

    public static void stopBackgroundMusic() {
        AppSound.stopMusic(false);
    }

    public static void stopEffect(int soundId) {
        AppSound.stopEffect(soundId);
    }

    public static void rewindBackgroundMusic() {
        AppSound.rewindMusic();
    }

    public static void resumeAllEffects() {
        AppSound.resumeAllEffects();
    }

    public static void resumeBackgroundMusic() {
        AppSound.resumeMusic();
    }

    public static void resumeEffect(int soundId) {
        AppSound.resumeEffect(soundId);
    }

    public static void pauseAllEffects() {
        AppSound.pauseAllEffects();
    }

    public static void pauseBackgroundMusic() {
        AppSound.pauseMusic();
    }

    public static void pauseEffect(int soundId) {
        AppSound.pauseEffect(soundId);
    }

    public static void playBackgroundMusic(String path, boolean isloop) {
        AppSound.playMusic(path, isloop);
    }

    public static int playEffect(String path, boolean isloop) {
        return AppSound.playEffect(path, isloop);
    }

    public static void setBackgroundMusicVolume(float volume) {
        AppSound.setMusicVolume(volume);
    }

    public static void setEffectsVolume(float volume) {
        AppSound.setEffectVolume(volume);
    }

    public String getAudioPath() {
        return mAudioPath;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public static Handler getHandler() {
        return mHandler;
    }

    /**
     * Returns one {name, path} object per file in rootPath or its subfolders whose name ends with
     * type. It returns null when the directory does not exist or cannot be listed, and an empty
     * array when nothing matches.
     */
    public static JSONArray getAllFiles(String rootPath, String type) {
        JSONArray jarray = new JSONArray();
        File root = new File(rootPath);
        if (!root.exists()) {
            return null;
        }
        File[] files = root.listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(type)) {
                String name = file.getName();
                String path = file.getAbsolutePath();
                // The name drops its last four characters. For example, type ".mp3" and file
                // "song.mp3" give "song".
                String fileName = file.getName().substring(0, name.length() - 4);
                Log.e("LOGCAT", "fileName:" + fileName);
                Log.e("LOGCAT", "filePath:" + path);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", fileName);
                    jsonObject.put("path", path);
                    jarray.put(jsonObject);
                } catch (Exception e) {
                }
            } else if (file.isDirectory()) {
                JSONArray inner = getAllFiles(file.getAbsolutePath(), type);
                for (int i = 0; inner != null && i < inner.length(); i++) {
                    jarray.put(inner.opt(i));
                }
            }
        }
        return jarray;
    }

    /**
     * Each helper writes only the keys it has data for, so Lua sees absent keys rather than empty
     * ones.
     */
    private void setGodSDKInfoForLua() {
        setSupportPmodesForLua();
        setSupportLoginTagForLua();
        setOtherInfos();
    }

    private void setOtherInfos() {
        // The quit requirement is stored as the int 1 or 0.
        Dict.setInt("lanveria_godsdk", "quit", GodSDKHelper.getInstance().isQuitRequired() ? 1 : 0);
        String channelSymbol = GodSDKHelper.getInstance().getChannelSymbol(this);
        if (!TextUtils.isEmpty(channelSymbol)) {
            Dict.setString("lanveria_godsdk", "channel_symbol", channelSymbol);
        }
    }

    private void setSupportLoginTagForLua() {
        Set<String> support_login_tags = GodSDKHelper.getInstance().getSupportLoginTagsForLua();
        if (support_login_tags != null) {
            Dict.setString("lanveria_godsdk", "login_tags", new JSONArray(support_login_tags).toString());
        }
        String default_login_tags = GodSDKHelper.getInstance().getDefaultLoginTagsForLua();
        if (!TextUtils.isEmpty(default_login_tags)) {
            Dict.setString("lanveria_godsdk", "default_login_tag", default_login_tags);
        }
    }

    private void setSupportPmodesForLua() {
        Set<String> pmodes = GodSDKHelper.getInstance().getSupportingPmodesForLua();
        if (pmodes != null) {
            // When isWXAppSupportPayment is false, "431" is removed from the returned set before
            // it is serialised.
            if (pmodes.contains("431") && !GodSDKWechatHelper.isWXAppSupportPayment()) {
                pmodes.remove("431");
            }
            Dict.setString("lanveria_godsdk", "pmodes", new JSONArray(pmodes).toString());
        }
    }

    /**
     * Builds the ThirdPartyLoginCallBack payload. Token is left out when null or empty, as on
     * cancel and error. For example, a successful login with token "t" sends Flag 1, LoginTag
     * "facebook" and Token "t".
     */
    private void loginCallLuaBack(final int flag, final String token, final String loginTag) {
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("Flag", flag);
        paramsMap.put("LoginTag", loginTag);
        if (!TextUtils.isEmpty(token)) {
            paramsMap.put("Token", token);
        }
        // The event is raised inside runOnLuaThread, so Lua receives it on its own thread rather
        // than on the SDK callback thread.
        Game.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                HandlerManager.getHandlerManager().luaCallEvent("ThirdPartyLoginCallBack", new JsonUtil(paramsMap).toString());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before any content is set, so the full-screen setup runs
        // before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mActivity = this;
        super.onCreate(savedInstanceState);
        // 初始化Facebook SDK
        FacebookSdk.sdkInitialize(getApplicationContext());
        // One CallbackManager is shared by the login and share registrations below.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        // 注册Facebook登陆回调
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AccessToken accessToken = loginResult.getAccessToken();
                        String userId = accessToken.getUserId();
                        String token = accessToken.getToken();
                        loginCallLuaBack(1, token, "facebook");
                    }

                    @Override
                    public void onCancel() {
                        // Cancel and error are reported the same way, with Flag 0 and no token.
                        loginCallLuaBack(0, null, "facebook");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        loginCallLuaBack(0, null, "facebook");
                    }
                });
        // 注册Facebook分享回调
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                onFBShareResult(true, "facebook");
            }

            @Override
            public void onCancel() {
                onFBShareResult(false, "facebook");
            }

            @Override
            public void onError(FacebookException error) {
                onFBShareResult(false, "facebook");
            }
        });
    }

    public void requestFaceBookLogOut() {
        // Clears the SDK's current token and profile locally; no event is sent to Lua.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /**
     * Both are created in onCreate and are null before it runs.
     */
    public CallbackManager callbackManager;
    public ShareDialog shareDialog;

    public void requestFaceBookLogin() {
        boolean isLoggedIn = false;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // An existing unexpired token is reported straight back to Lua without opening a login
        // screen. Otherwise the SDK login starts, and its result comes through the callback
        // registered in onCreate.
        isLoggedIn = accessToken != null && !accessToken.isExpired();

        if (isLoggedIn) {
            loginCallLuaBack(1, accessToken.getToken(), "facebook");
        } else {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("gaming_profile"));
        }
    }

    public void requestFaceBookSharePage() {
        try {
            // The payload comes from the fbSendWebPage parameter. A missing key throws
            // JSONException, which is caught, so no dialog appears and no Lua event is sent. The
            // shared content carries only the url.
            JSONObject jsonObject = new JSONObject(HandlerManager.getHandlerManager().getParam("fbSendWebPage"));
            String url = jsonObject.getString("url");
            String title = jsonObject.getString("title");
            String desc = jsonObject.getString("desc");
            String headPath = jsonObject.getString("headPath");
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(url))
                        .build();
                shareDialog.show(linkContent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void requestFaceBookShareImage() {
        try {
            // The image path comes from the fbSendImage parameter. The file is decoded to a Bitmap
            // on the calling thread, and only when the photo dialog can be shown.
            JSONObject jsonObject = new JSONObject(HandlerManager.getHandlerManager().getParam("fbSendImage"));
            String imagePath = jsonObject.getString("imagePath");

            if (ShareDialog.canShow(SharePhotoContent.class)) {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                SharePhoto photo = new SharePhoto.Builder()
                        .setBitmap(bitmap)
                        .build();
                SharePhotoContent photoContent = new SharePhotoContent.Builder()
                        .addPhoto(photo)
                        .build();
                shareDialog.show(photoContent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onFBShareResult(final boolean isSuccess, final String shareChannel) {
        Game.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The TreeMap orders the keys, so success produces
                    // {"isSuccess":1,"shareChannel":"facebook"}. Any exception is swallowed, and
                    // then no event is sent.
                    TreeMap<String, Object> paramsMap = new TreeMap<String, Object>();
                    paramsMap.put("isSuccess", isSuccess ? 1 : 0);
                    paramsMap.put("shareChannel", shareChannel);
                    String jsonData = new JSONObject(paramsMap).toString();
                    HandlerManager.getHandlerManager().luaCallEvent("getShareResultCallback", jsonData);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    protected void resumeAfterGotPermissions() {
        super.resumeAfterGotPermissions();
        // Cancels the background message posted by the previous pause, so returning within five
        // minutes means it is never delivered. It then re-registers the network receiver and
        // resumes the GL view; the null checks cover a refused CreateApp.
        if (mHandler != null) {
            mHandler.removeMessages(HANDLER_BACKGROUND_REMAIN);
        }
        if (mNetworkType != null) {
            mNetworkType.onResume();
        }
        if (mGLView != null) {
            mGLView.onResume();
        }
    }

    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void pauseAfterGotPermissions() {
        super.pauseAfterGotPermissions();
        if (mHandler != null) {
            // Arms the five-minute background message, which the matching resume removes. The
            // receiver is unregistered and GL rendering is paused.
            mHandler.sendEmptyMessageDelayed(HANDLER_BACKGROUND_REMAIN, BACKGROUND_MAX_MS);
        }
        if (mNetworkType != null) {
            mNetworkType.onPause();
        }
        if (mGLView != null) {
            mGLView.onPause();
        }
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Keeps the connectivity receiver's registration in step with pause and resume. isRegistered
     * makes a pause that has no preceding resume a no-op.
     */
    public static class NetworkType {
        private BroadcastReceiver receiver = null;
        private volatile boolean isRegistered;

        public NetworkType(Context context) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The fields are copied on the broadcast thread and written to network_info on
                    // the Lua thread. Null or empty values become "0"; for example, a network with
                    // no subtype stores type_sub_name "0".
                    NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    final String typeName = info.getTypeName();
                    final String subTypeName = info.getSubtypeName();
                    final String extraInfo = info.getExtraInfo();
                    mActivity.runOnLuaThread(new Runnable() {
                        @Override
                        public void run() {
                            String type_name = typeName;
                            String type_sub_name = subTypeName;
                            String extra_info = extraInfo;
                            if (type_name == null || type_name.length() == 0) {
                                type_name = "0";
                            }
                            if (type_sub_name == null || type_sub_name.length() == 0) {
                                type_sub_name = "0";
                            }
                            if (extra_info == null || extra_info.length() == 0) {
                                extra_info = "0";
                            }
                            Dict.setString("network_info", "type_name", type_name);
                            Dict.setString("network_info", "type_sub_name", type_sub_name);
                            Dict.setString("network_info", "extra_info", extra_info);

                        }
                    });
                }

            };
        }

        public void onPause() {
            if (receiver != null && isRegistered) {
                mActivity.unregisterReceiver(receiver);
                isRegistered = false;
            }
        }

        /**
         * Registers the receiver for CONNECTIVITY_ACTION on mActivity each time it is called.
         */
        public void onResume() {
            if (receiver != null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                mActivity.registerReceiver(receiver, filter);
                isRegistered = true;
            }
        }
    }
}
