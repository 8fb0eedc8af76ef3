/*
 * Routes named calls from the Lua side to Android-side work. startLuaCall reads the pending call
 * name from Dict, and invokeMethod matches it against a long chain of string cases, each of which
 * runs one small handler. Handlers read their arguments either from Dict entries keyed by group
 * and name, or from HandlerManager.getParam. They answer in one of three ways: by writing a Dict
 * value at once, by calling HandlerManager.luaCallEvent, or by handing the work to the game
 * Handler, either as a Message whose what code selects the action or as a posted Runnable. Some
 * results are therefore ready as soon as the call returns, while others arrive later through
 * callbacks on the UI, game or Lua thread.
 */
package com.lanveria.engineoverseaqp.main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.appsflyer.AppsFlyerLib;
import com.lanveria.app.LanveriaApplication;
import com.lanveria.app.common.SDTools;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.app.file.FileUtil;
import com.lanveria.app.file.ZipUtil;
import com.lanveria.app.sys.GameSystemInfo;
import com.lanveria.engine.made.APNUtil;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.patchupdate.ApkMerge;
import com.lanveria.entity.QRUtil.QRUtil;
import com.lanveria.entity.common.FPSController;
import com.lanveria.entity.godsdk.GodSDKFacebookHelper;
import com.lanveria.entity.godsdk.GodSDKHelper;
import com.lanveria.entity.godsdk.GodSDKShareHelper;
import com.lanveria.entity.godsdk.GodSDKWechatHelper;
import com.lanveria.entity.godsdk.thirdPartyLogin.ThirdPartyLoginHandler;
import com.lanveria.entity.service.ServiceHelper;
import com.lanveria.entity.videosdk.VideoSDKHelper;
import com.lanveria.extension.Clipboard;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.GodSDKIAP;
import com.lanveria.util.GZIPUtil;
import com.lanveria.util.ImageTools;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.JsonValidator;
import com.lanveria.util.MD5Util;
import com.lanveria.util.MemoryUtil;
import com.lanveria.util.NetworkUtil;
import com.lanveria.util.SDCardUtil;
import com.lanveria.util.ScreenShotUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * lua调用android通用类
 */
public class LuaCallManager {
    /**
     * Log tag used by the dispatcher and by a few of the handlers below.
     */
    public static final String TAG_LOG = "LuaCallManager";
    /**
     * Created on the first getInstance call and reused afterward. No other code here assigns it.
     */
    private static LuaCallManager luaCallManager;

    /**
     * Serves as both the Dict group and the key under which the pending call name is stored for
     * startLuaCall. getMetaData also writes its result into the same group.
     */
    public static final String kluaCallEvent = "LuaCallEvent";

    /**
     * Creates the instance lazily on first use. Every later call returns the same object, so the
     * handlers share no per-call state apart from what they keep in Dict and HandlerManager.
     */
    public static LuaCallManager getInstance() {
        if (luaCallManager == null) {
            luaCallManager = new LuaCallManager();
        }
        return luaCallManager;
    }

    /**
     * Returns the name it dispatched. If the Dict entry is null or empty, nothing runs and an
     * empty string is returned. The value returned by invokeMethod is ignored, because that method
     * always returns an empty string.
     */
    public String startLuaCall() {
        String luaCall = Dict.getString(kluaCallEvent, kluaCallEvent);
        if (luaCall != null && !luaCall.equals("")) {
            invokeMethod(luaCall);
            return luaCall;
        }
        return "";
    }

    /**
     * Compares the name with each case in order and runs the first match. A name with no match
     * falls through and does nothing. Matching is case-sensitive except for getGeTuiToken, which
     * uses equalsIgnoreCase. The return value is always empty: results reach Lua through Dict or
     * callbacks, never through this string. A null name throws NullPointerException at the first
     * equals.
     */
    public String invokeMethod(String methodStr) {
        Log.i(TAG_LOG,"LuaCallManager methodStr:" + methodStr);
        if (methodStr.equals("CloseStartScreen")) {
            CloseStartScreen();
        } else if (methodStr.equals("StartSystemTimer")) {
            StartSystemTimer();
        } else if (methodStr.equals("StopSystemTimer")) {
            StopSystemTimer();
        } else if (methodStr.equals("getMachineId")) {
            getMachineId();
        } else if (methodStr.equals("getPhoneInfo")) {
            getPhoneInfo();
        } else if (methodStr.equals("UploadHeadImage")) {
            this.UploadHeadImage();
        } else if (methodStr.equals("UploadQuestionImage")) {
            this.UploadQuestionImage();
        } else if (methodStr.equals("preloadSound")) {
            preloadSound();
        } else if (methodStr.equals("GetNetworkAvailability")) {
            this.GetNetworkAvailability();
        } else if (methodStr.equals("GetNetworkActivity")) {
            this.GetNetworkActivity();
        } else if (methodStr.equals("ShowLoadingScene")) {
            this.ShowLoadingScene();
        } else if (methodStr.equals("HideLoadingScene")) {
            this.HideLoadingScene();
        } else if (methodStr.equals("ShowLoadingDialog")) {
            this.ShowLoadingDialog();
        } else if (methodStr.equals("HideLoadingDialog")) {
            this.HideLoadingDialog();
        } else if (methodStr.equals("ShowToast")) {
            this.ShowToast();
        } else if (methodStr.equals("unzipNewGames")) {
            this.unzipNewGames();
        } else if (methodStr.equals("deleteUpdate")) {
            this.deleteUpdate();
        } else if (methodStr.equals("isSDCardAvailable")) {
            this.isSDCardAvailable();
        } else if (methodStr.equals("DeviceShake")) {
            this.DeviceShake();
        } else if (methodStr.equals("downloadFile")) {
            this.downloadFile();
        } else if (methodStr.equals("showDownloadFileDialog")) {
            this.showDownloadFileDialog();
        } else if (methodStr.equals("closeDownloadFileDialog")) {
            this.closeDownloadFileDialog();
        } else if (methodStr.equals("openCommunity")) {
            this.openCommunity();
        } else if (methodStr.equals("openSecrecy")) {
            this.openSecrecy();
        } else if (methodStr.equals("closeSecrecy")) {
            this.closeSecrecy();
        } else if (methodStr.equals("hideWebView")) {
            hideWebView();
        } else if (methodStr.equals("sendFeedbackInfo")) {
            this.sendFeedbackInfo();
        } else if (methodStr.equals("openHelp")) {
            this.openHelp();
        } else if (methodStr.equals("openFeedback")) {
            this.openFeedback();
        } else if (methodStr.equals("sendFeedbackResult")) {
            this.sendFeedbackResult();
        } else if (methodStr.equals("notifygetFeedback")) {
            this.notifygetFeedback();
        } else if (methodStr.equals("closeTicketResult")) {
            this.closeTicketResult();
        } else if (methodStr.equals("changeBrightness")) {
            this.changeBrightness();
        } else if (methodStr.equals("umengEvent")) {
            this.umengEvent();
        } else if (methodStr.equals("umengError")) {
            this.umengError();
        } else if (methodStr.equals("substringToLua")) {
            this.substringToLua();
        } else if (methodStr.equals("showTermsOfService")) {
            this.showTermsOfService();
        } else if (methodStr.equals("GetBatteryLevel")) {
            this.GetBatteryLevel();
        } else if (methodStr.equals("getMemory")) {
            this.getMemory();
        } else if (methodStr.equals("uploadDumpFile")) {
            this.uploadDumpFile();
        } else if (methodStr.equals("uploadLogFile")) {
            this.uploadLogFile();
        } else if (methodStr.equals("getNetworkType")) {
            this.getNetworkType();
        } else if (methodStr.equals("autoDial") || methodStr.equals("autoSelectDial")) {

        } else if (methodStr.equals("StartTelecomPay")) {
            this.StartTelecomPay();
        } else if (methodStr.equals("NewWebView")) {
            NewWebView();
        } else if (methodStr.equals("SetWebViewUrl")) {
            SetWebViewUrl();
        } else if (methodStr.equals("GoBackWebView")) {
            GoBackWebView();
        } else if (methodStr.equals("sendGeoLocation")) {
            this.sendGeoLocation();
        } else if (methodStr.equals("clientAdCallBack")) {
            this.clientAdCallBack();
        } else if (methodStr.equals("DelView")) {
            this.DelView();
        } else if (methodStr.equals("HideEmbedWebView")) {
            this.hideEmbedWebView();
        } else if (methodStr.equals("ShowEmbedWebView")) {
            this.showEmbedWebView();
        } else if (methodStr.equals("getContacts")) {
            this.getContacts();
        } else if (methodStr.equals("updateAPK")) {
            updateAPK();
        } else if (methodStr.equals("installAPK")) {
            installAPK();
        } else if (methodStr.equals("openWebPage")) {
            openWebPage();
        } else if (methodStr.equals("MergeNewApk")) {
            MergeNewApk();
        } else if (methodStr.equals("PatchApkInstall")) {
            PatchApkInstall();
        } else if (methodStr.equals("VerifyMD5")) {
            VerifyMD5();
        } else if (methodStr.equals("initLocalInfoForLua")) {
            this.initLocalInfoForLua();
        } else if (methodStr.equals("getLocalMacAddressForLua")) {
            this.getLocalMacAddressForLua();
        } else if (methodStr.equals("getNetWorkTypeForLua")) {
            this.getNetWorkTypeForLua();
        } else if (methodStr.equals("getNetWorkAvalible")) {
            this.getNetWorkAvalible();
        } else if (methodStr.equals("startTongYiPay")) {
            this.startTongYiPay();
        } else if (methodStr.equals("noticeCheckOut")) {
            this.noticeCheckOut();
        }else if (methodStr.equals("noticeCheckOutHMS")) {
            this.noticeCheckOutHMS();
        } else if (methodStr.equals("doQueryInventory")) {
            this.doQueryInventory();
        }else if (methodStr.equals("doQueryInventoryHMS")) {
            this.doQueryInventoryHMS();
        }else if (methodStr.equals("isCanReadFile")) {
            // isCanReadFile and isCanWriteFile, like RequestGallery and RequestCapture further
            // down, receive the call name itself as their Dict group. Their argument must
            // therefore be stored under the group named after the call, with the key name plus
            // _parm.
            isCanReadFile(methodStr);
        } else if (methodStr.equals("isCanWriteFile")) {
            isCanWriteFile(methodStr);
        } else if (methodStr.equals("isWXAppSupportPaymentForLua")) {
            this.isWXAppSupportPaymentForLua();
        } else if (methodStr.equals("openWeiXin")) {
            this.openWeiXin();
        } else if (methodStr.equals("weixinCheckSupportSendToFriendsCirCleForLua")) {
            this.weixinCheckSupportSendToFriendsCirCleForLua();
        } else if (methodStr.equals("weixinSendText")) {
            GodSDKWechatHelper.weixinSendText();
        } else if (methodStr.equals("weixinTakeScreenShotAndSendImage")) {
            GodSDKWechatHelper.weixinTakeScreenShotAndSendImage();
        } else if (methodStr.equals("weixinSendImage")) {
            GodSDKWechatHelper.weixinSendImage();
        } else if (methodStr.equals("weixinMergeAndSendImage")) {
            GodSDKWechatHelper.weixinMergeAndSendImage();
        } else if (methodStr.equals("weixinSendWebPage")) {
            GodSDKWechatHelper.weixinSendWebPage();
        } else if (methodStr.equals("weixinTakeScreenShotAndSendWebPage")) {
            GodSDKWechatHelper.weixinTakeScreenShotAndSendWebPage();
        } else if (methodStr.equals("fbTakeScreenShotAndSendImage")) {
            GodSDKFacebookHelper.fbTakeScreenShotAndSendImage();
        } else if (methodStr.equals("fbSendImage")) {
            // The fbSendImage and fbSendWebPage cases call the activity directly. The other fb
            // cases go through GodSDKFacebookHelper.
            Game.mActivity.requestFaceBookShareImage();
        } else if (methodStr.equals("fbMergeAndSendImage")) {
            GodSDKFacebookHelper.fbMergeAndSendImage();
        } else if (methodStr.equals("fbSendWebPage")) {
            Game.mActivity.requestFaceBookSharePage();
        }else if (methodStr.equals("fbTakeScreenShotAndSendWebPage")) {
            GodSDKFacebookHelper.fbTakeScreenShotAndSendWebPage();
        } else if (methodStr.equals("takeScreenShotAndSaveToLocal")) {
            this.takeScreenShotAndSaveToLocal();
        } else if (methodStr.equals("saveImageToPhotoAlbum")) {
            this.saveImageToPhotoAlbum();
        } else if (methodStr.equals("getLocation")) {

        } else if (methodStr.equals("openBrowser")) {
            this.openBrowser();
        } else if (methodStr.equals("getMetaData")) {
            this.getMetaData();
        } else if (methodStr.equals("getSignalStrength")) {
            this.getSignalStrength();
        } else if (methodStr.equals("chooseImage")) {
            this.chooseImage();
        } else if (methodStr.equals("uploadFeedbackImage")) {
            this.uploadFeedbackImage();
        } else if (methodStr.equals("syncUnBase64UngzipCheckJsonFormatForLua")) {
            this.syncUnBase64UngzipCheckJsonFormatForLua();
        } else if (methodStr.equals("syncZipBase64CheckJsonFormatForLua")) {
            this.syncZipBase64CheckJsonFormatForLua();
        } else if (methodStr.equals("createDirectory")) {
            this.createDirectory();
        } else if (methodStr.equals("deleteDirectory")) {
            this.deleteDirectory();
        } else if (methodStr.equals("clearDirectory")) {
            this.clearDirectory();
        } else if (methodStr.equals("requestGodSDKPay")) {
            this.requestGodSDKPay();
        } else if (methodStr.equals("queryProductInfo")) {
            queryProductInfo();
        } else if (methodStr.equals("getApkMd5")) {
            // getApkMd5 calls GameSystemInfo directly, without a wrapper method in this class.
            GameSystemInfo.getApkMd5();
        } else if (methodStr.equalsIgnoreCase("getGeTuiToken")) {
            ((Game)Game.getInstance()).getPushToken();
        } else if (methodStr.equals("getApkInstallTime")) {
            getApkInstallTime();
        }  else if (methodStr.equals("videoLogin")) {
            videoLogin();
        } else if (methodStr.equals("videoLogout")) {
            videoLogout();
        } else if (methodStr.equals("videoOpenMicrophone")) {
            videoOpenMicrophone();
        } else if (methodStr.equals("videoCloseMicrophone")) {
            videoCloseMicrophone();
        } else if (methodStr.equals("openQQ")) {
            openQQ();
        } else if (methodStr.equals("qqShareWebPage")) {
            qqShareWebPage();
        } else if (methodStr.equals("requestThirdPartyLogin")) {
            requestThirdPartyLogin();
        } else if (methodStr.equals("getThirdPartyUserId")) {
            getThirdPartyUserId();
        } else if (methodStr.equals("isThirdPartyLogined")) {
            isThirdPartyLogined();
        } else if (methodStr.equals("isThirdPartySupportSwitchAccount")) {
            isThirdPartySupportSwitchAccount();
        } else if (methodStr.equals("requestThirdPartySwitchAccount")) {
            requestThirdPartySwitchAccount();
        } else if (methodStr.equals("isThirdPartySupportLogout")) {
            isThirdPartySupportLogout();
        } else if (methodStr.equals("requestThirdPartyLogout")) {
            requestThirdPartyLogout();
        } else if (methodStr.equals("requestThirdPartyQuit")) {
            requestThirdPartyQuit();
        } else if (methodStr.equals("checkJsonValid")) {
            checkJsonValid();
        } else if (methodStr.equals("imGetCurrentLocation")) {
            imGetCurrentLocation();
        } else if (methodStr.equals("imGetContractsInfo")) {
            imGetContractsInfo();
        } else if (methodStr.equals("imStopAudioRecord")) {
            imStopAudioRecord();
        } else if (methodStr.equals("imStartAudioRecord")) {
            imStartAudioRecord() ;
        } else if (methodStr.equals("imStartAudioPlay")) {
            imStartAudioPlay();
        } else if (methodStr.equals("imStopAudioPlay")) {
            imStopAudioPlay();
        } else if (methodStr.equals("imGetGotoGps")) {
            imGetGotoGps();
        } else if(methodStr.equals("clipboardSetText")){
            clipboardSetText();
        }else if(methodStr.equals("clipboardGetText")){
            clipboardGetText();
        }else if(methodStr.equals("clipboardClean")){
            clipboardClean();
        } else if (methodStr.equals("createQR")) {
            createQR();
        }else if(methodStr.equals("scanQR")){
            scanQR();
        }else if (methodStr.equals("openNetSettings")) {
            openNetSettings();
        }else if (methodStr.equals("changeScreenOrientation")) {
            changeScreenOrientation();
        }else if (methodStr.equals("getScreenOrientation")) {
            getScreenOrientation();
        }else if (methodStr.equals("setFPS")) {
            setFPS();
        }else if (methodStr.equals("enterServiceChat")) {
            enterServiceChat();
        }else if (methodStr.equals("getAvailMemoryForLua")) {
            getAvailMemoryForLua();
        }else if (methodStr.equals("refreshPlatformLogSwitch")) {
            // The Lua name refreshPlatformLogSwitch runs setLogSwitch, which reads its parameter
            // under refreshPlatformLogSwitch.
            setLogSwitch();
        }else if (methodStr.equals("getCallAppParam")) {
            getCallAppParam();
        }else if (methodStr.equals("getApkComments")) {
            getApkComments();
        }else if (methodStr.equals("resetApkComments")) {
            resetApkComments();
        }else if (methodStr.equals("RequestGallery")) {
            RequestGallery(methodStr);
        }else if (methodStr.equals("RequestCapture")) {
            RequestCapture(methodStr);
        }else if (methodStr.equals("setStartLogoPath")) {
            setStartLogoPath();
        }else if (methodStr.equals("checkIsInstallWeiXin")) {
            checkIsInstallWeiXin();
        }else if (methodStr.equals("setSignInState")) {
            setSignInState();
        }else if (methodStr.equals("SubsidyPush")) {
            SubsidyPush();
        }else if (methodStr.equals("hkFeedback")) {
            hkFeedback();
        }else if (methodStr.equals("whatappShare")) {
            // The four share calls go through appShare, which only forwards to sendMessage. Its
            // first argument is the getParam key and the callLuaEvent name, so instagramShare
            // reads its parameter under instagram, not under instagramShare.
            appShare("whatappShare",1283);
        }else if (methodStr.equals("instagramShare")) {
            appShare("instagram",1284);
        }else if (methodStr.equals("lineShare")) {
            appShare("lineShare",1285);
        }else if (methodStr.equals("lineShareText")) {
            appShare("lineShareText",1286);
        }else if (methodStr.equals("checkIsInstallLine")) {
            checkIsInstallLine();
        }else if (methodStr.equals("requestPermissionRecordAudio")) {
            requestPermissionRecordAudio();
        }else if(methodStr.equals("checkRecordAudioPermissionGranted")){
            checkRecordAudioPermissionGranted();
        }else if (methodStr.equals("checkAppFirstInstall")) {
            checkAppFirstInstall();
        }else if (methodStr.equals("appExit")) {
            appExit();
        }else if(methodStr.equals("appsflyerStatistics")){
            appsflyerStatistics();
        }else if (methodStr.equals("setAppsflyerCustomerId")) {
            setAppsflyerCustomerId();
        }else if(methodStr.equals("facebookStatistics")){
            facebookStatistics();
        }else if(methodStr.equals("preloadRewardedVideo")){
            preloadRewardedVideo();
        }else if(methodStr.equals("playRewardedVideo")){
            playRewardedVideo();
        }else if(methodStr.equals("isAdReady")){
            isAdReady();
        }else if(methodStr.equals("setUserCidToAdtiming")){
            setUserCidToAdtiming();
        }else if(methodStr.equals("setAdCustomTag")){
            setAdCustomTag();
        }else if(methodStr.equals("initAd")){
            initAd();
        }
        return "";
    }

    /**
     * 开启定时器
     */
    protected void StartSystemTimer() {
        // When the Dict entries are missing, the defaults are id 1000 and interval 1.
        int Id = Dict.getInt("SystemTimer", "Id", 1000);
        int time = Dict.getInt("SystemTimer", "Time", 1);
        // Id：唯一标识定时器
        // time：间隔时间
        Game.SetTimeout(Id, time);
    }

    /**
     * 关闭定时器
     */
    protected void StopSystemTimer() {
        // Uses the same Dict id and the same default as StartSystemTimer, so a timer started
        // without an explicit id is cleared the same way. Changing only one of the two defaults
        // would leave such a timer running.
        int Id = Dict.getInt("SystemTimer", "Id", 1000);

        Game.ClearTimeout(Id);
    }

    /**
     * 关闭启动页面
     */
    protected void CloseStartScreen() {
        // Sends a bare message with what set to HANDLER_CLOSE_START_DIALOG and no bundle to the
        // game handler. Nothing is read from Dict.
        Message msg = new Message();
        msg.what = Game.HANDLER_CLOSE_START_DIALOG;
        Game.getGameHandler().sendMessage(msg);
    }

    /**
     * 判断有无网络
     */
    protected void GetNetworkAvailability() {
        // Passes code 512 with empty arguments to HandlerManager, which produces the answer.
        // Nothing is computed here.
        HandlerManager.getHandlerManager().handler(512, "", "");
    }

    /**
     * 判断网络类型
     */
    protected void GetNetworkActivity() {
        // Same pattern as GetNetworkAvailability, with code 513.
        HandlerManager.getHandlerManager().handler(513, "", "");

    }

    /**
     * 显示 LoadingScene
     */
    protected void ShowLoadingScene() {
        // Like most UI handlers in this class, it only forwards to sendMessage. sendMessage looks
        // up the Lua parameter under the same event name and posts it with code 515.
        sendMessage("ShowLoadingScene", 515);
    }

    /**
     * 隐藏 LoadingScene
     */
    protected void HideLoadingScene() {
        sendMessage("HideLoadingScene", 516);
    }

    /**
     * 显示 LoadingDialog
     */
    protected void ShowLoadingDialog() {
        sendMessage("ShowLoadingDialog", 1241);
    }

    /**
     * 隐藏LoadingDialog
     */
    protected void HideLoadingDialog() {
        sendMessage("HideLoadingDialog", 1242);
    }

    /**
     * unzipNewGames stores JSON with the fields msg and long under Dict group ShowToast, key
     * ShowToast_parm, just before calling this method.
     */
    protected void ShowToast() {
        sendMessage("ShowToast", 1243);
    }

    /**
     * 解压assets中的游戏包
     */
    protected void unzipNewGames() {
        // Collects the names of the archives that unzipped successfully, separated by semicolons.
        // It is only logged at the end and is never returned to Lua.
        final StringBuilder successZip = new StringBuilder();
        AssetManager assetManager = Game.mActivity.getAssets();
        // The trailing slash matters because ZipUtil.Unzip receives this string as the extraction
        // root inside the app's private files directory.
        String savePath = Game.mActivity.getApplication().getFilesDir().toString() + "/";
        ZipUtil zipUtil = new ZipUtil();
        boolean flag = false;
        try {
            // Starts true and is cleared by any archive that fails, so flag ends up true only when
            // every listed archive unzipped. An empty games listing leaves it true, and no toast
            // is shown.
            boolean allUnzipped = true;

            // If listing the assets throws, the outer catch leaves flag false and the failure
            // toast is shown.
            String[] list = assetManager.list("games");

            for (String fileName : list) {
                try {
                    boolean result = false;
                    // The old files are deleted at the moment hall.zip comes up in the listing,
                    // not before the loop starts. Any archives listed before it have already been
                    // extracted when the deletion runs.
                    if (fileName.equals("hall.zip")) {
                        /** 删除之前版本的文件和文件夹 */
                        zipUtil.deleteOlderFiles();
                    }

                    InputStream open = assetManager.open("games/" + fileName);
                    try {
                        result = zipUtil.Unzip(open, savePath);
                    } finally {
                        open.close();
                    }
                    if (result) {
                        successZip.append(fileName).append(";");
                    } else {
                        allUnzipped = false;
                    }
                } catch (Exception e) {
                    allUnzipped = false;
                    e.printStackTrace();
                }
            }
            // This assignment is reached only if the listing itself succeeded.
            flag = allUnzipped;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On any failure, a toast is queued through ShowToast with long set to 1. The caller gets
        // no return value or flag either way.
        if (!flag) {
            try {
                JSONObject json = new JSONObject();
                json.put("msg", "数据加载失败，请确认手机内存是否充足~");
                json.put("long", 1);
                Dict.setString("ShowToast", "ShowToast_parm", json.toString());
                ShowToast();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.v(TAG_LOG,"successZip:" + successZip.toString());
    }

    /**
     * 删除游戏OTA 更新文件
     */
    protected void deleteUpdate() {
        // The deletion runs on a new background thread, so the call returns immediately. Lua gets
        // no completion signal, and exceptions are only printed.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The path is the external storage root, then a slash and a dot, then the
                    // package name, then /update. For example, root /sdcard and package a.b give
                    // /sdcard/.a.b/update.
                    String update_file_path = SDCardUtil.getExternalStorageRootPath() + "/."
                            + Game.mActivity.getPackageName() + "/update";
                    FileUtil.deleteDirectory(new File(update_file_path));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 检测SD卡 返回值是否可用：可读可写=true；只读或者不可用=false
     */
    protected void isSDCardAvailable() {
        // Writes 1 only when external storage is writable. Read-only or absent storage writes 0.
        // The value is stored before call_lua so the Lua side can read it in its callback.
        Dict.setInt("sdCardAvailableResult", "isAvailable", SDTools.isExternalStorageWriteable() ? 1 : 0);
        GameActivity.call_lua("isSDCardAvailable");
    }

    /**
     * 振动
     */
    protected void DeviceShake() {
        // Forwards code 1112 with empty arguments to HandlerManager.
        HandlerManager.getHandlerManager().handler(1112, "", "");
    }

    /**
     * 下载文件
     */
    protected void downloadFile() {
        Log.i("getVersion", "downloadFile start ... ");
        // The work is done by the receiver of code 1218, which gets the downloadFile parameter.
        sendMessage("downloadFile", 1218);
    }

    /**
     * 显示文件下载提示框
     */
    protected void showDownloadFileDialog() {
        // Reads tips directly from Dict instead of through getParam. It is sent in the bundle
        // under tips with code 1221. Unlike sendMessage, no callLuaEvent name is attached.
        String tips = Dict.getString("showDownloadFileDialog", "tips");

        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("tips", tips);
        msg.what = 1221;
        msg.setData(data);
        Game.getGameHandler().sendMessage(msg);
    }

    /**
     * 关闭文件下载提示框
     */
    protected void closeDownloadFileDialog() {
        // Sends code 1222 with no bundle.
        Message msg = new Message();
        msg.what = 1222;
        Game.getGameHandler().sendMessage(msg);
    }

    /**
     * 打开社区
     */
    protected void openCommunity() {
        // Forwarded through sendMessage with code 1288.
        sendMessage("openCommunity", 1288);
    }

    /**
     * 打开帮助
     */
    protected void openHelp() {
        sendMessage("openHelp", 1117);
    }

    protected void openFeedback() {
        sendMessage("openFeedback", 1200);
    }

    /**
     * 打开客户端内嵌网页
     */
    public void NewWebView() {
        // The embedded web view calls below all forward through sendMessage. Each uses its own
        // code, from 1203 to 1206, or 1261 and 1262 for the embedded variants.
        sendMessage("NewWebView", 1203);
    }

    /**
     * 设置客户端内嵌网页URL
     */
    public void SetWebViewUrl() {
        sendMessage("SetWebViewUrl", 1204);
    }

    /**
     * 客户端内嵌网页后退
     */
    public void GoBackWebView() {
        // The event name is GoBackWebViewUrl, not the Lua call name. Its parameter lookup and
        // callLuaEvent both use that string.
        sendMessage("GoBackWebViewUrl", 1205);
    }

    /**
     * 删除内嵌网页
     */
    public void DelView() {
        // The event name is DelWebView, which differs from the Lua call name DelView.
        sendMessage("DelWebView", 1206);
    }

    /**
     * 隐藏嵌入式网页
     */
    public void hideEmbedWebView() {
        sendMessage("HideEmbedWebView", 1261);
    }

    /**
     * 显示嵌入式网页
     */
    public void showEmbedWebView() {
        sendMessage("ShowEmbedWebView", 1262);
    }

    /**
     * 隐藏客户端内嵌网页
     */
    protected void hideWebView() {
        // Forwarded with code 2000 under the event name hideWebView.
        sendMessage("hideWebView", 2000);
    }

    /**
     * 客户端内嵌网页 隐私协议
     */
    protected void openSecrecy() {
        sendMessage("openSecrecy", 1115);
    }

    /**
     * 关闭隐私协议
     */
    protected void closeSecrecy() {
        sendMessage("closeSecrecy", 1116);
    }

    /**
     * 发送反馈内容
     */
    protected void sendFeedbackInfo() {
        sendMessage("sendFeedbackInfo", 1223);
    }

    /**
     * 收到反馈内容回执
     */
    protected void sendFeedbackResult() {
        sendMessage("sendFeedbackResult", 1213);
    }

    /**
     * 告诉native有新的反馈未读
     */
    protected void notifygetFeedback() {
        sendMessage("notifygetFeedback", 1201);
    }

    /**
     * feedback界面监听返回键事件
     */
    protected void closeTicketResult() {
        sendMessage("closeTicketResult", 1216);
    }

    /**
     * 修改屏幕亮度
     */
    protected void changeBrightness() {
        sendMessage("changeBrightness", 1202);
    }

    /**
     * 发送友盟统计自定义事件
     */
    protected void umengEvent() {
        sendMessage("umengEvent", 1211);
    }

    /**
     * 发送友盟异常统计
     */
    protected void umengError() {
        sendMessage("umengError", 1217);
    }

    /**
     * 按长度截取字符串并写回lua
     */
    protected void substringToLua() {
        // Expects JSON with lua_str and lua_str_len.
        String jsonStr = HandlerManager.getHandlerManager().getParam("substringToLua");
        try {
            JSONObject jsonParams = new JSONObject(jsonStr);

            String str = jsonParams.getString("lua_str");
            int length = jsonParams.getInt("lua_str_len");
            String substring = spiltString(str, length);
            // fits is 1 when the whole string fits, which tells Lua that nothing was cut. For
            // lua_str abcdef with length 3, the result is abc with 0. With length 10, the result is
            // abcdef with 1.
            int fits = length >= str.length() ? 1 : 0;

            // Both results are written synchronously, so Lua can read them as soon as the call
            // returns. If parsing throws, neither entry is updated, and earlier values stay in
            // Dict.
            Dict.setString("substringToLua", "substringToLua_result", substring);
            Dict.setInt("substringToLua", "substringToLua_result_len", fits);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 截取前length个字符，length不小于字符串长度时返回原串
     */
    protected static String spiltString(String str, int length) {
        // When length is at least the string length, the original string is returned unchanged
        // without building a new one.
        if (length >= str.length()) {
            return str;
        }
        StringBuffer buffer = new StringBuffer();
        int count = 0;
        int index = 0;
        // Each pass appends one character and advances count and index together on either path, so
        // the output is exactly the first length characters. A length of zero or less yields an
        // empty string.
        while (count < length) {
            if (str.charAt(index) < '\u00ff' && str.charAt(index) > '\0' || Character.isDigit(str.charAt(index))) {
                buffer.append(str.charAt(index));
                count++;
                index++;
                continue;
            }
            buffer.append(str.charAt(index));
            index++;
            count++;
        }
        return buffer.toString();
    }

    /**
     * 打开显示服务条款
     */
    protected void showTermsOfService() {
        sendMessage("showTermsOfService", 1212);
    }

    /**
     * 电池电量
     */
    protected void GetBatteryLevel() {
        // Forwards code 523 with empty arguments. The answer comes from HandlerManager.
        HandlerManager.getHandlerManager().handler(523, "", "");
    }

    /**
     * 内存
     */
    protected void getMemory() {
        // Forwards code 524 with empty arguments.
        HandlerManager.getHandlerManager().handler(524, "", "");
    }

    /**
     * 上传dump文件
     */
    protected void uploadDumpFile() {
        // Unlike the calls that pass no arguments, this one passes its JSON parameter as the
        // second argument to handler, with code 1224.
        String jsonStr = HandlerManager.getHandlerManager().getParam("uploadDumpFile");
        HandlerManager.getHandlerManager().handler(1224, jsonStr, "");
    }

    /**
     * 上传log文件
     */
    protected void uploadLogFile() {
        // Same pattern as uploadDumpFile, with code 1248.
        String jsonStr = HandlerManager.getHandlerManager().getParam("uploadLogFile");
        HandlerManager.getHandlerManager().handler(1248, jsonStr, "");
    }

    /**
     * 网络类型
     */
    protected void getNetworkType() {
        // Synchronous: writes the value from NetworkUtil to networkType/type for Lua to read on
        // return.
        Dict.setInt("networkType", "type", NetworkUtil.getNetworkType(Game.mActivity));
    }

    protected void StartTelecomPay() {
        // Copies json_data to IAPPayInfo_parm in the same Dict group before sending. Every
        // Start...Pay method sends under the event name IAPPayInfo, so only the message code tells
        // the payment paths apart.
        Dict.setString("IAPPayInfo", "IAPPayInfo_parm", Dict.getString("IAPPayInfo", "json_data"));
        sendMessage("IAPPayInfo", 713);
    }

    protected void StartUnionPay() {
        // Same copy-then-send pattern as StartTelecomPay, with code 715. The other Start...Pay
        // methods below differ only in their codes.
        Dict.setString("IAPPayInfo", "IAPPayInfo_parm", Dict.getString("IAPPayInfo", "json_data"));
        sendMessage("IAPPayInfo", 715);
    }

    protected void startTongYiPay() {
        // Unlike the Start...Pay methods, this one sends its own parameter under startTongYiPay,
        // without copying json_data.
        sendMessage("startTongYiPay", 720);
    }

    protected void StartYiBaoPay() {
        Dict.setString("IAPPayInfo", "IAPPayInfo_parm", Dict.getString("IAPPayInfo", "json_data"));
        sendMessage("IAPPayInfo", 716);
    }

    protected void StartAlixPay() {
        Dict.setString("IAPPayInfo", "IAPPayInfo_parm", Dict.getString("IAPPayInfo", "json_data"));
        sendMessage("IAPPayInfo", 714);
    }

    protected void StartQianChiPay() {
        Dict.setString("IAPPayInfo", "IAPPayInfo_parm", Dict.getString("IAPPayInfo", "json_data"));
        sendMessage("IAPPayInfo", 717);
    }

    protected void StartHuaFuBaoPay() {
        Dict.setString("IAPPayInfo", "IAPPayInfo_parm", Dict.getString("IAPPayInfo", "json_data"));
        sendMessage("IAPPayInfo", 718);
    }

    protected void StartMobilePay() {
        Dict.setString("IAPPayInfo", "IAPPayInfo_parm", Dict.getString("IAPPayInfo", "json_data"));
        sendMessage("IAPPayInfo", 710);
    }

    protected void StartWoPay() {
        Dict.setString("IAPPayInfo", "IAPPayInfo_parm", Dict.getString("IAPPayInfo", "json_data"));
        sendMessage("IAPPayInfo", 712);
    }

    protected void StartHuaJianPay() {
        Dict.setString("IAPPayInfo", "IAPPayInfo_parm", Dict.getString("IAPPayInfo", "json_data"));
        sendMessage("IAPPayInfo", 711);
    }

    /**
     * 获取设备ID
     */
    protected void getMachineId() {
        // Forwards code 519 with empty arguments.
        HandlerManager.getHandlerManager().handler(519, "", "");
    }

    /**
     * 获取手机信息
     */
    protected void getPhoneInfo() {
        // Synchronous: stores the string from GameSystemInfo.LocalInfo under systemInfo/phoneInfo.
        Dict.setString("systemInfo", "phoneInfo", GameSystemInfo.LocalInfo(Game.mActivity));
    }

    /**
     * 上传头像
     */
    protected void UploadHeadImage() {
        // The event name is the current value of HandlerManager.kUploadHeadImage. That value is
        // used to read this call's parameter. sendMessage may then replace it with the
        // upLoadFileCallBack name from the parameter, and the new name is used on the next upload.
        sendMessage(HandlerManager.kUploadHeadImage, 813);
    }

    /**
     * lua 调地图接口，获取地理位置
     */
    public void sendGeoLocation() {
        // Forwarded with code 1287.
        sendMessage("sendGeoLocation", 1287);
    }

    public void clientAdCallBack() {
        // Forwarded with code 1289.
        sendMessage("clientAdCallBack", 1289);
    }

    /**
     * 调打电话
     */
    protected void autoDial() {
        sendMessage("autoDial", 1226);
    }

    protected void changeScreenOrientation() {
        // Forwarded with code 1275. The new orientation is read later through
        // getScreenOrientation.
        sendMessage("changeScreenOrientation", 1275);
    }

    /**
     * 当前屏幕方向，横屏写入0，否则写入1
     */
    protected void getScreenOrientation() {
        // Landscape writes 0. Portrait and undefined both write 1.
        int orientation = Game.mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1;
        Dict.setInt("orientationConfig", "orientation", orientation);
    }

    /*
     * 调打电话
     */
    protected void autoSelectDial() {
        sendMessage("autoSelectDial", 1272);
    }

    protected void UploadQuestionImage() {
        // Same renaming behaviour as UploadHeadImage, but through kUploadQuestionImage and code
        // 814.
        sendMessage(HandlerManager.kUploadQuestionImage, 814);
    }

    /**
     * 预加载声音
     */
    protected void preloadSound() {
        // Forwarded with code 1010.
        sendMessage("preloadSound", 1010);
    }

    /**
     * 发送消息
     *
     * @param eventName
     * @param eventCode
     */
    protected void sendMessage(String eventName, int eventCode) {
        // Every forwarding handler goes through here. The parameter string is looked up by
        // eventName and packed under data, with the name under callLuaEvent. The message is posted
        // to the game handler with what set to eventCode. The receiver of the message decides what
        // the code does.
        String jsonString = HandlerManager.getHandlerManager().getParam(eventName);

        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("callLuaEvent", eventName);
        data.putString("data", jsonString);
        // For code 813, the upLoadFileCallBack field renames kUploadHeadImage so that later
        // lookups and callbacks use that name. An empty field keeps the old name.
        if (813 == eventCode) {
            try {
                JSONObject json = new JSONObject(jsonString);
                String fileName = json.getString("upLoadFileCallBack");
                if (!TextUtils.isEmpty(fileName)) {
                    HandlerManager.kUploadHeadImage = fileName;
                }
                Log.d("ben.ford", "HandlerManager.kUploadHeadImage=" + HandlerManager.kUploadHeadImage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (814 == eventCode) {
            try {
                JSONObject json = new JSONObject(jsonString);
                String fileName = json.getString("upLoadFileCallBack");
                if (!TextUtils.isEmpty(fileName)) {
                    HandlerManager.kUploadQuestionImage = fileName;
                }
                Log.d("ben.ford", "HandlerManager.kUploadQuestionImage=" + HandlerManager.kUploadQuestionImage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The what code is set last, after the optional renaming, so the bundle always carries the
        // parameter that was read with the old name.
        msg.what = eventCode;
        msg.setData(data);
        Game.getGameHandler().sendMessage(msg);
    }

    /**
     * 发送消息
     *
     * @param eventName
     * @param eventCode
     * @param params
     */
    protected void sendMessage(String eventName, int eventCode, String[] params) {
        // Passes the extra params to getParam and leaves callLuaEvent out of the bundle, so the
        // receiver gets only data.
        String jsonString = HandlerManager.getHandlerManager().getParam(eventName, params);

        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("data", jsonString);
        msg.what = eventCode;
        msg.setData(data);
        Game.getGameHandler().sendMessage(msg);
    }

    /**
     * 更新APK
     */
    public void updateAPK() {
        // Forwarded with code 1207.
        sendMessage("updateAPK", 1207);
    }

    /**
     * 安装APK
     */
    public void installAPK() {
        // Forwarded with code 1208.
        sendMessage("installAPK", 1208);
    }

    /**
     * 打开内嵌网页
     */
    protected void openWebPage() {
        // Forwarded with code 1228.
        sendMessage("openWebPage", 1228);
    }

    /**
     * patch升级合并新apk
     */
    protected void MergeNewApk() {
        // Creates a new ApkMerge on each call and starts it. Nothing is written back to Dict here.
        ApkMerge merge = new ApkMerge();
        merge.Execute();
    }
    /**
     * patch升级自动安装
     */
    protected void PatchApkInstall() {
        // The path comes from Dict patchUpdate/newApkPath. It is sent in the bundle under
        // newApkPath with code 1240.
        String newApkPath = Dict.getString("patchUpdate", "newApkPath");
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("newApkPath", newApkPath);
        msg.what = 1240;
        msg.setData(data);
        Game.getGameHandler().sendMessage(msg);
    }

    /**
     * 校验MD5
     */
    protected void VerifyMD5() {
        // Delegates completely to MD5Util. No arguments are read here.
        MD5Util.startVerify();
    }

    /**
     * 初始化界面信息
     */
    public void initLocalInfoForLua() {
        // Delegates to GameSystemInfo, passing the activity.
        GameSystemInfo.initLocalInfoForLua(Game.mActivity);
    }

    /**
     * 获取mac地址
     */
    public void getLocalMacAddressForLua() {
        GameSystemInfo.getLocalMacAddressForLua(Game.mActivity);
    }

    /**
     * 判断当前网络类型
     */
    public void getNetWorkTypeForLua() {
        GameSystemInfo.getNetWorkTypeForLua(Game.mActivity);
    }

    /**
     * 获取应用 Meta Data 中的 UMENG_APPKEY
     */
    public void getMetaData() {
        ApplicationInfo appInfo = null;
        PackageManager pm = Game.mActivity.getApplication().getPackageManager();
        try {
            // GET_META_DATA is needed so that metaData is filled in on the returned
            // ApplicationInfo.
            appInfo = pm.getApplicationInfo(Game.mActivity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Reads only the UMENG_APPKEY meta-data entry. If the key is absent, the result becomes an
        // empty string below.
        String msg = appInfo.metaData.getString("UMENG_APPKEY");

        if (null == msg) {
            msg = "";
        }
        // Written to the LuaCallEvent group, the same group that holds the pending call name.
        Dict.setString("LuaCallEvent", "getMetaData", msg);
    }

    /**
     * 当前网络是否可用，可用写入1，不可用写入0
     */
    public void getNetWorkAvalible() {
        boolean isAvailable;
        boolean isNetAvailable;

        // Both checks must pass for 1 to be written. For example, an active network that
        // isNetworkAvailable rejects still writes 0.
        isAvailable = APNUtil.isActiveNetworkAvailable(Game.mActivity);
        isNetAvailable = APNUtil.isNetworkAvailable(Game.mActivity);
        Dict.setInt("networkType", "avalible", isAvailable && isNetAvailable ? 1 : 0);
    }

    /**
     * 微信是否支持支付操作.
     */
    public void isWXAppSupportPaymentForLua() {
        GodSDKWechatHelper.isWXAppSupportPaymentForLua();
    }

    /**
     * 微信检测是否支持分享到朋友圈
     */
    public void weixinCheckSupportSendToFriendsCirCleForLua() {
        GodSDKWechatHelper.isSupportSendToFriendsCirCleForLua();
    }

    /**
     * The result goes to group LuaEventCall under the call name: 1 for writable, 0 otherwise.
     */
    public void isCanWriteFile(String key) {
        String path = Dict.getString(key, key + "_parm");
        Dict.setInt("LuaEventCall", key, FileUtil.isCanWriteFile(path) ? 1 : 0);
    }

    /**
     * Same layout as isCanWriteFile, with 1 for readable.
     */
    public void isCanReadFile(String key) {
        String path = Dict.getString(key, key + "_parm");
        Dict.setInt("LuaEventCall", key, FileUtil.isCanReadFile(path) ? 1 : 0);
    }

    // 打开微信
    public void openWeiXin() {
        // Posted to the game handler, so the helper runs on that handler's thread after this
        // method returns.
        Game.getGameHandler().post(new Runnable() {

            @Override
            public void run() {
                GodSDKWechatHelper.openWeiXin();
            }
        });
    }

    /**
     * 跳转到其他应用自带的webview页面
     */
    public void openBrowser() {
            // The parameter JSON must contain url. An empty url opens nothing. A missing url
            // throws JSONException, which is printed.
            String browserParams = HandlerManager.getHandlerManager().getParam("openBrowser");

        try {
            Log.v(TAG_LOG, "openBrowser() param:" + browserParams);

            JSONObject json = new JSONObject(browserParams);
            String browserUrl = json.getString("url");

            if(!TextUtils.isEmpty(browserUrl)){
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(browserUrl));
                // NEW_TASK is required because the intent is started from the application context,
                // not from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Started through the static helper at the end of this class, which does nothing
                // when given a null intent.
                safedkStartActivity(Game.mActivity.getApplicationContext(),intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * <br>功能简述:保存相册图片
     */
    public void saveImageToPhotoAlbum() {
        try {
            // Only JSONException is caught here. The image path comes from the imagePath field.
            String params = HandlerManager.getHandlerManager().getParam("saveImageToPhotoAlbum");
            JSONObject json = new JSONObject(params);
            String imagePath = json.getString("imagePath");
            // The file name is taken from the source path and given a .png suffix, whatever format
            // the source file has.
            String fileName = ImageTools.getFileName(imagePath) + ".png";
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            // The bitmap is decoded synchronously on this thread, then written asynchronously into
            // DCIM/Camera under the pictures directory.
            ImageTools.savePhotoToSDCardAsync(bitmap, SDCardUtil.getExternalStoragePicturesDirectory()
                            + "/DCIM/" + "Camera",
                    fileName);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * <br>功能简述:截屏保存为图片文件
     */
    public void takeScreenShotAndSaveToLocal() {
        // Any failure before luaCallEvent answers Lua with flag 0.
        try {
            String params = HandlerManager.getHandlerManager().getParam("takeScreenShotAndSaveToLocal");
            JSONObject json = new JSONObject(params);
            String fileName = json.getString("title");

            // optInt returns 0 for a missing field, so an omitted x or y captures from the origin.
            int x = json.optInt("x");
            int y = json.optInt("y");
            int width = json.optInt("width");
            int height = json.optInt("height");

            // A width or height of zero or less falls back to the full activity size. For example,
            // JSON with only a title captures from 0,0 at mWidth by mHeight.
            if (width <= 0 || height <= 0) {
                width = Game.mActivity.mWidth;
                height = Game.mActivity.mHeight;
            }
            Bitmap bitmap = ScreenShotUtil.saveGLPixels(x, y, width, height, Bitmap.Config.ARGB_8888);
            //返回结果
            Map<String,Integer> resultMap = new HashMap<String,Integer>();
            // flag 1 is reported before the save starts. It means the capture ran, not that the
            // file was written.
            resultMap.put("flag",1);
            JsonUtil jsonUtil = new JsonUtil(resultMap);
            HandlerManager.getHandlerManager().luaCallEvent("takeScreenShotAndSaveToLocal", jsonUtil.toString());
            // The screenshot is saved asynchronously under DCIM/Camera in the screenshots
            // directory, with the title as its file name.
            ImageTools.savePhotoToSDCardAsync(bitmap, SDCardUtil.getExternalStorageScreenShotsDirectory()
                            + "/DCIM/" + "Camera",
                    fileName);
        } catch (Exception e) {
            HandlerManager.getHandlerManager().luaCallEvent("takeScreenShotAndSaveToLocal", "{\"flag\":0}");
        }
    }

    private void imGetCurrentLocation() {
    
    }

    private void imGetContractsInfo() {
        
    }
    
    private void imStartAudioRecord() {
        
    }
    
    private void imStopAudioRecord() {
        
    }
    
    private void imStartAudioPlay() {
        
    }
    
    private void imStopAudioPlay() {
        
    }

    private void imGetGotoGps() {
        
    }
    
    private void clipboardSetText(){
        // Copies text from Dict lanveria_clipboard/text to the clipboard. clipboardGetText writes
        // back into the same entry.
        Clipboard.setText(Dict.getString("lanveria_clipboard","text"));
        
    }
    private void clipboardGetText(){
        // Synchronous: Lua reads the clipboard text from lanveria_clipboard/text after the call.
        Dict.setString("lanveria_clipboard","text", Clipboard.getText());
    }
    private void clipboardClean(){
        Clipboard.clean();
    }

    /**
     * 生成二维码
     */
    private void createQR() {
        // The parameter is read on the calling thread and captured as final. The posted Runnable
        // therefore uses this call's value, even if the entry changes before it runs.
        final String jsonStr = HandlerManager.getHandlerManager().getParam("createQR");
        Game.getGameHandler().post(new Runnable() {
            @Override
            public void run() {
               QRUtil.getInstance().createQR(jsonStr);
            }
        });
    }

    private void scanQR(){
        // Sends code 1269 with no bundle. The scan result is delivered by whoever handles that
        // code.
        Message msg = new Message();
        msg.what = 1269;
        Game.getGameHandler().sendMessage(msg);
    }

    /**
     * 打开网络设置界面
     */
    protected void openNetSettings() {
        // Forwarded with code 1274.
        sendMessage("openNetSettings", 1274);
    }
    
    /**
     * 设置程序帧频
     */
    private void setFPS(){
        // Defaults to 60 when Lua has not set SETFPS/fps.
        int fps = Dict.getInt("SETFPS", "fps", 60);
        FPSController.setFPS(fps);
    }

    /**
     * 进入客服聊天
     */
    private void enterServiceChat() {
        // Read now and captured, then entered on the game handler's thread.
        final String serviceChatStr = HandlerManager.getHandlerManager().getParam("enterServiceChat");
        Game.getGameHandler().post(new Runnable() {
            @Override
            public void run() {
                ServiceHelper.getInstance().enter(serviceChatStr);
            }
        });
    }

    private void getAvailMemoryForLua() {
        // Delegates to MemoryUtil, which delivers the result itself.
        MemoryUtil.getAvailMemoryForLua();
    }

    private void getApkInstallTime() {
        GameSystemInfo.getApkInstallTime();
    }

    /**
     * 通知facebook上报事件
     */
    private void facebookStatistics() {
        // The token is read at call time and reported later on the game handler's thread.
        final String eventToken = Dict.getString("facebook_Statistics", "eventToken");
        Game.getGameHandler().post(new Runnable() {
            @Override
            public void run() {
                GodSDKHelper.getInstance().reportEvent(eventToken);
            }
        });
    }

    /**
     * 设置appsflyer customerID
     */
    private void setAppsflyerCustomerId() {
        String customerId = Dict.getString("appsflyer_customerId", "customer_id");
        // The customer id is set from Dict together with the application object returned by
        // LanveriaApplication.getMyApplication.
        AppsFlyerLib.getInstance().setCustomerIdAndLogSession(customerId, LanveriaApplication.getMyApplication());
    }

    /**
     * 上报事件到appsflyer和firebase
     */
    private void appsflyerStatistics() {
        // The event name comes from eventToken, and the optional JSON parameters come from
        // reportData.
        String eventToken = Dict.getString("appsflyer_Statistics", "eventToken");
        String eventData = Dict.getString("appsflyer_Statistics", "reportData");
        try {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            Bundle firebaseBundle = new Bundle();
            // Each JSON field goes into both the AppsFlyer map and the Firebase bundle. For JSON
            // with value 9.99 and currency USD, the bundle gets value as the double 9.99 and
            // currency as a string.
            if (!TextUtils.isEmpty(eventData)) {
                JSONObject json = new JSONObject(eventData);
                @SuppressWarnings("rawtypes")
                Iterator iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = String.valueOf(iterator.next());
                    Object value = json.get(key);
                    if (key.equals("value")) {
                        eventValue.put(key, value);
                        // Only the field named value is stored as a double. A non-numeric value
                        // throws NumberFormatException, and the catch then drops the whole report.
                        firebaseBundle.putDouble(key, Double.parseDouble(value.toString()));
                    } else {
                        eventValue.put(key, value);
                        firebaseBundle.putString(key, String.valueOf(value));
                    }

                }
            }

            // When reportData is empty or has no fields, both libraries receive null instead of
            // empty collections.
            if (!eventValue.isEmpty()) {
                AppsFlyerLib.getInstance().logEvent(Game.getInstance().getApplication(), eventToken, eventValue);
                FirebaseAnalytics.getInstance(Game.getInstance().getApplication()).logEvent(eventToken, firebaseBundle);
            } else {
                AppsFlyerLib.getInstance().logEvent(Game.getInstance().getApplication(), eventToken, null);
                FirebaseAnalytics.getInstance(Game.getInstance().getApplication()).logEvent(eventToken, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 描述：选择图片.
     */
    private void chooseImage() {
        // Forwarded with code 1246.
        sendMessage("chooseImage" , 1246);
    }

    /**
     * 描述：提交反馈，上传图片.
     */
    private void uploadFeedbackImage() {
        // Forwarded with code 1247.
        sendMessage("uploadFeedbackImage" , 1247);
    }

    /** 信号强度发送给lua */
    public void getSignalStrength() {
        // Forwards code 1245 with empty arguments.
        HandlerManager.getHandlerManager().handler(1245, "", "");
    }


    /**
     * 同步压缩为base64校验JSON格式
     */
    public void syncZipBase64CheckJsonFormatForLua() {
        Log.i("===========AlexRiver====================", "LuaCallManager syncZipBase64CheckJsonFormatForLua");
        // The parameter is JSON with content and optional srcCharset and outCharset fields.
        String jsonStr = HandlerManager.getHandlerManager().getParam("syncZipBase64CheckJsonFormatForLua");

        // result starts as the raw parameter, so a failure reports the input back with flag 0.
        String result = jsonStr;

        int flag = 0;
        try {
            Log.i("===========AlexRiver====================", "LuaCallManager syncZipBase64CheckJsonFormatForLua trytrytrytry");
            JSONObject jsonParams = new JSONObject(jsonStr);
            String content = jsonParams.getString("content");
            // The defaults are utf-8 for the source text and ISO-8859-1 for the output.
            String srcCharset = jsonParams.optString("srcCharset", "utf-8");
            String outCharset = jsonParams.optString("outCharset", "ISO-8859-1");

            byte[] srcByte = GZIPUtil.zipString(content, srcCharset, outCharset);
            // Base64.DEFAULT wraps the output with line breaks every 76 characters. The receiver
            // must accept them.
            byte[] newByte = Base64.encode(srcByte, Base64.DEFAULT);

            // Base64 output is plain ASCII, so building the string with either default charset
            // gives the same text.
            result = new String(newByte, outCharset);
            // flag 1 means compression and encoding succeeded. The content itself is not parsed as
            // JSON on this path.
            flag = 1;
            Log.i("===========AlexRiver====================", "LuaCallManager syncZipBase64CheckJsonFormatForLua trytrytrytrytry result result");

        } catch (Exception e) {
            Log.i("===========AlexRiver====================", "LuaCallManager syncZipBase64CheckJsonFormatForLua Exception e Exception e" +
                    "Exception eException eException e");
        } finally {
            Log.i("===========AlexRiver====================", "LuaCallManager syncZipBase64CheckJsonFormatForLua finallyfinallyfinallyfinally");
            // The finally block sends the callback on both success and failure. flag tells Lua
            // which one happened.
            Map<String,Object> resultMap = new HashMap<String,Object>();
            resultMap.put("flag",flag);
            resultMap.put("result",result);
            JsonUtil jsonUtil = new JsonUtil(resultMap);
            HandlerManager.getHandlerManager().luaCallEvent("syncZipBase64CheckJsonFormatForLua", jsonUtil.toString());

        }
    }

    public void syncUnBase64UngzipCheckJsonFormatForLua() {
        // Reverses syncZipBase64CheckJsonFormatForLua, using the same content, srcCharset and
        // outCharset fields.
        String jsonStr = HandlerManager.getHandlerManager().getParam("syncUnBase64UngzipCheckJsonFormatForLua");

        String result = jsonStr;
        int flag = 0;
        try {
            JSONObject jsonParams = new JSONObject(jsonStr);
            String content = jsonParams.getString("content");
            // The defaults are swapped relative to the zip path: ISO-8859-1 for the decoded bytes
            // and utf-8 for the output.
            String srcCharset = jsonParams.optString("srcCharset", "ISO-8859-1");
            String outCharset = jsonParams.optString("outCharset", "utf-8");

            byte[] srcByte = Base64.decode(content,Base64.DEFAULT);
            // ISO-8859-1 maps each byte to one character, so the compressed bytes survive the trip
            // through a String before GZIPUtil.unzipString.
            String bStringTmp = new String(srcByte,srcCharset);
            result = GZIPUtil.unzipString(bStringTmp, srcCharset, outCharset);

            // flag becomes 1 only when the decompressed text parses as a JSON object or, failing
            // that, as a JSON array. Other text keeps flag 0 but is still returned.
            try {
                JSONObject json = new JSONObject(result);
                flag = 1;
            } catch (JSONException e) {
                try {
                    JSONArray jArray = new JSONArray(result);
                    flag = 1;
                } catch (JSONException e2) {

                }
            }

            // An empty decompressed result falls back to the decoded string, which is still
            // compressed.
            if (TextUtils.isEmpty(result)) {
                result = bStringTmp;
            }

        } catch (Exception e) {
            // Any exception in decoding or decompression reverts result to the raw parameter. flag
            // stays 0.
            result = jsonStr;
        } finally {
            Map<String,Object> resultMap = new HashMap<String,Object>();
            resultMap.put("flag",flag);
            resultMap.put("result",result);
            JsonUtil jsonUtil = new JsonUtil(resultMap);
            HandlerManager.getHandlerManager().luaCallEvent("syncUnBase64UngzipCheckJsonFormatForLua", jsonUtil.toString());
        }
    }

    public void createDirectory() {
        // result_flag becomes 1 only when the path is read and createDirectoryIfNotExist returns
        // without throwing.
        int result_flag = 0;
        String jsonStr = HandlerManager.getHandlerManager().getParam("createDirectory");
        try {
            JSONObject json = new JSONObject(jsonStr);
            String path = json.getString("path");
            SDCardUtil.createDirectoryIfNotExist(path);
            result_flag = 1;
        } catch (Exception e) {
        } finally {
            // The callback is always sent from finally, even when the parameter is missing or
            // unparsable.
            Map<String,Object> resultMap = new HashMap<String,Object>();
            resultMap.put("flag",result_flag);
            Log.i("===========AlexRiver====================", "LuaCallManager createDirectory result_flag = " + result_flag);
            JsonUtil jsonUtil = new JsonUtil(resultMap);
            HandlerManager.getHandlerManager().luaCallEvent("createDirectory", jsonUtil.toString());
        }
    }


    public void deleteDirectory() {
        // As in createDirectory, flag 1 means only that SDCardUtil.deleteDirectory returned
        // without throwing.
        int result_flag = 0;
        String jsonStr = HandlerManager.getHandlerManager().getParam("deleteDirectory");

        try {
            JSONObject json = new JSONObject(jsonStr);
            String path = json.getString("path");

            SDCardUtil.deleteDirectory(path);
            result_flag = 1;
        } catch (Exception e) {
        } finally {
            Map<String,Object> resultMap = new HashMap<String,Object>();
            resultMap.put("flag",result_flag);
            Log.i("===========AlexRiver====================", "LuaCallManager deleteDirectory result_flag = " + result_flag);
            JsonUtil jsonUtil = new JsonUtil(resultMap);
            HandlerManager.getHandlerManager().luaCallEvent("deleteDirectory", jsonUtil.toString());
        }
    }


    public void clearDirectory() {
        int result_flag = 0;
        String jsonStr = HandlerManager.getHandlerManager().getParam("clearDirectory");

        try {
            JSONObject json = new JSONObject(jsonStr);
            String path = json.getString("path");

            // Unlike the two methods above, this one uses the boolean returned by clearDirectory,
            // so a false return reports 0.
            boolean flag = SDCardUtil.clearDirectory(path);

            if (flag) {
                result_flag = 1;
            } else {
                result_flag = 0;
            }

        } catch (Exception e) {
        } finally {
            Map<String,Object> resultMap = new HashMap<String,Object>();
            resultMap.put("flag",result_flag);
            Log.i("===========AlexRiver====================", "LuaCallManager clearDirectory result_flag = " + result_flag);
            JsonUtil jsonUtil = new JsonUtil(resultMap);
            HandlerManager.getHandlerManager().luaCallEvent("clearDirectory", jsonUtil.toString());
        }
    }

    /**
     * 检查json字符串是否合法
     */
    protected void checkJsonValid() {
        String jsonData = Dict.getString("jsonValid", "json_data");
        // Stores the integer returned by JsonValidator under jsonValid/valid for Lua to read
        // synchronously.
        Dict.setInt("jsonValid", "valid", JsonValidator.instance().validate(jsonData));
    }

    private void requestGodSDKPay() {
        // All three values are read on the calling thread before the post.
        final String payParams = Dict.getString("lanveria_godsdk", "pay_params");
        final String pmode = Dict.getString("lanveria_godsdk", "pay_pmode");
        final String sku = Dict.getString("lanveria_godsdk", "productId");
        Game.getGameHandler().post(new Runnable() {
            @Override
            public void run() {
                // An empty or missing pay_params string switches from paying to loading the
                // product list for pmode and productId.
                if (payParams == null || payParams.equals("")) {
                    GodSDKHelper.getInstance().godSdkLoadProductList(pmode, sku);
                } else {
                    GodSDKHelper.getInstance().requestGodSDKPay(payParams, pmode);
                }
            }
        });
    }

    private void queryProductInfo() {
        // The product id string is passed to queryProductInfo unchanged, together with pay_pmode.
        final String productId = Dict.getString("lanveria_godsdk", "product_id_csv");
        final String pmode = Dict.getString("lanveria_godsdk", "pay_pmode");
        Game.getGameHandler().post(new Runnable() {
            @Override
            public void run() {
                GodSDKHelper.getInstance().queryProductInfo(pmode, productId);
            }
        });
    }

    private void videoLogin() {
        // The defaults are 0 for the ids and the 2G flag, and 1 for version.
        final int appId = Dict.getInt("lanveria_videosdk", "app_id", 0);
        final int userId = Dict.getInt("lanveria_videosdk", "user_id", 0);
        final int roomId = Dict.getInt("lanveria_videosdk", "room_id", 0);
        final int support2G = Dict.getInt("lanveria_videosdk", "support_2g", 0);
        final int version = Dict.getInt("lanveria_videosdk", "version", 1);
        Game.getGameHandler().post(new Runnable() {
            @Override
            public void run() {
                // Only support_2g equal to 1 enables 2G. Any other value is treated as false.
                boolean isSupport2G = support2G == 1;
                VideoSDKHelper.getInstance().login(appId, userId, roomId, isSupport2G, version);
            }
        });
    }

    private void videoLogout() {
        // Posted to the game handler, like the other video SDK calls.
        Game.getGameHandler().post(new Runnable() {
            @Override
            public void run() {
                VideoSDKHelper.getInstance().logout();
            }
        });
    }

    private void videoOpenMicrophone() {
        // The tips text is read now and handed to openMicrophone on the handler thread.
        final String networkTips = Dict.getString("lanveria_videosdk", "network_tips");
        Game.getGameHandler().post(new Runnable() {
            @Override
            public void run() {
                VideoSDKHelper.getInstance().openMicrophone(networkTips);
            }
        });
    }

    private void videoCloseMicrophone() {
        // No arguments. Runs on the game handler's thread.
        Game.getGameHandler().post(new Runnable() {
            @Override
            public void run() {
                VideoSDKHelper.getInstance().closeMicrophone();
            }
        });
    }

    private void openQQ() {
        // Posted, so openQQ runs after this method returns.
        Game.getGameHandler().post(new Runnable() {
            @Override
            public void run() {
                GodSDKShareHelper.getInstance().openQQ();
            }
        });
    }

    private void qqShareWebPage() {
        // The JSON is read on the calling thread and passed unchanged to qqShareWebPage.
        final String jsonStr = HandlerManager.getHandlerManager().getParam("qqShareWebPage");
        Game.getGameHandler().post(new Runnable() {
            @Override
            public void run() {
                GodSDKShareHelper.getInstance().qqShareWebPage(jsonStr);
            }
        });
    }

    private void requestThirdPartyLogin() {
        // The third-party login calls run directly on the calling thread, unlike the posted SDK
        // calls above. ThirdPartyLoginHandler produces any results.
        ThirdPartyLoginHandler.getInstance().requestThirdPartyLogin();
    }

    private void getThirdPartyUserId() {
        Log.d("SamReed getUserId getThirdPartyUserId", "");
        ThirdPartyLoginHandler.getInstance().getThirdPartyUserId();
    }

    private void isThirdPartyLogined() {
        Log.d("SamReed isThirdPartyLogined", "");
        ThirdPartyLoginHandler.getInstance().isThirdPartyLogined();
    }

    private void isThirdPartySupportSwitchAccount() {
        ThirdPartyLoginHandler.getInstance().isThirdPartySupportSwitchAccount();
    }

    private void requestThirdPartySwitchAccount() {
        ThirdPartyLoginHandler.getInstance().requestThirdPartySwitchAccount();
    }

    private void isThirdPartySupportLogout() {
        ThirdPartyLoginHandler.getInstance().isThirdPartySupportLogout();
    }

    private void requestThirdPartyLogout() {
        ThirdPartyLoginHandler.getInstance().requestThirdPartyLogout();
    }

    private void requestThirdPartyQuit() {
        ThirdPartyLoginHandler.getInstance().requestThirdPartyQuit();
    }
    
    public void doQueryInventory(){
        // The SDK call is made on the UI thread with the identifiers 12 and doQueryInventory and
        // no params.
        GameActivity.mActivity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {

                GodSDKIAP.getInstance().callSpecialMethod("12", "doQueryInventory", null, new SpecialMethodListener() {
                    
                    @Override
                    public void onCallSuccess(CallbackStatus sts, Map data) {
                        // purchaseOwns is expected to be a JSON array string of objects that each
                        // carry OriginalJson and Signature.
                        String result = (String)data.get("purchaseOwns");
                        JSONArray jsonArray = null;
                        System.out.println("doQueryInventory result= "+result);
                        try {
                            jsonArray = new JSONArray(result);
                            // Sends one Lua callback per purchase, each moved to the Lua thread.
                            // An empty array sends nothing. A parse error stops the loop, so items
                            // after the bad one are not sent.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject goodsInfo = (JSONObject) jsonArray.get(i);
                                String OriginalJson = (String)goodsInfo.get("OriginalJson");
                                String Signature = (String)goodsInfo.get("Signature");
                                // A new map is built per iteration so that each queued Runnable
                                // keeps its own pair.
                                final Map params = new HashMap();
                                params.put("OriginalJson", OriginalJson);
                                params.put("Signature", Signature);
                                Game.mActivity.runOnLuaThread(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        HandlerManager.getHandlerManager().luaCallEvent("doQueryInventory", new JsonUtil(params).toString());                            
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }                        
                    }
                    
                    // Failure is ignored, and Lua receives no callback.
                    @Override
                    public void onCallFailed(CallbackStatus sts, Map data) {
                        
                    }
                });

            }
        });

    }
    //huawei
    public void doQueryInventoryHMS(){
        Log.d("SamReed", "doQueryInventoryHMS");
        GameActivity.mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // The activity is passed in params because doCheckOrder under identifier 883 takes
                // it from there.
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("activity", Game.mActivity);
                GodSDKIAP.getInstance().callSpecialMethod("883", "doCheckOrder", params, new SpecialMethodListener() {

                    @Override
                    public void onCallSuccess(CallbackStatus sts, Map data) {
                        Log.d("SamReed", "doQueryInventoryHMS onCallSuccess status " + sts);
                        // The purchase data is read from the status extras, not from the data map.
                        // Null extras send nothing to Lua.
                        Map extras = sts.getExtras();
                        if (extras != null) {
                            final Map<String, String> resultMap = new HashMap<String, String>();
                            String inAppSignedData = (String) extras.get("inAppPurchaseData");
                            String signature = (String) extras.get("inAppDataSignature");
                            resultMap.put("inAppPurchaseData", inAppSignedData);
                            // signedData is the purchase data Base64-encoded from the platform
                            // default charset. It is sent alongside the raw string and the
                            // signature.
                            String signedData = Base64.encodeToString(inAppSignedData.getBytes(), Base64.DEFAULT);
                            resultMap.put("signedData", signedData);
                            resultMap.put("signature", signature);
                            // Moved to the Lua thread before luaCallEvent, as in doQueryInventory.
                            Game.mActivity.runOnLuaThread(new Runnable() {

                                @Override
                                public void run() {
                                    HandlerManager.getHandlerManager().luaCallEvent("doQueryInventoryHMS", new JsonUtil(resultMap).toString());
                                }
                            });
                        }
                    }

                    @Override
                    public void onCallFailed(CallbackStatus sts, Map data) {
                        Log.d("SamReed", "doQueryInventoryHMS onCallFailed status " + sts);
                    }
                });
            }
        });
    }
    
    public void noticeCheckOut(){

        GameActivity.mActivity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {

                // Unlike most handlers, the product id is read inside the UI-thread Runnable, so
                // it is the Dict value at the time that Runnable runs.
                String productId = Dict.getString("checkoutId", "productId");
                Map params = new HashMap<String,String>();
                // A null product id leaves params empty, and doConsumeSku is still called.
                if(productId != null){
                    params.put("sku", productId);
                    System.out.println("谷歌支付sku= "+productId);
                }
  
                // Both callbacks are empty, so Lua gets no result from the consume call.
                GodSDKIAP.getInstance().callSpecialMethod("12", "doConsumeSku", params, new SpecialMethodListener() {
                    
                    @Override
                    public void onCallSuccess(CallbackStatus sts, Map data) {
                        
                    }
                    
                    @Override
                    public void onCallFailed(CallbackStatus sts, Map data) {
                        
                    }
                });

            }
        });
    }

    public void noticeCheckOutHMS(){
        Log.d("SamReed", "noticeCheckOutHMS");
        GameActivity.mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The purchase data is read on the UI thread and passed with the activity to
                // doConsume under identifier 883.
                String inAppPurchaseData = Dict.getString("checkoutId", "inAppPurchaseData");
                Map params = new HashMap<String,String>();
                params.put("inAppPurchaseData", inAppPurchaseData);
                params.put("activity", GameActivity.mActivity);

                GodSDKIAP.getInstance().callSpecialMethod("883", "doConsume", params, new SpecialMethodListener() {

                    @Override
                    public void onCallSuccess(CallbackStatus sts, Map data) {


                    }

                    @Override
                    public void onCallFailed(CallbackStatus sts, Map data) {


                    }
                });

            }
        });
    }

    /**
     * Logs the call, returns at once for a null intent, and otherwise starts the activity on the
     * given context.
     */
    public static void safedkStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    protected void getCallAppParam(){
        // Read-once: the value is cleared right after it is copied into Dict, so a second call
        // gets an empty string.
        Dict.setString("getCallAppParam", "param", Game.getCallAppParam());
        Game.setCallAppParam("");
    }

    private void hkFeedback() {
        // Builds the market details URI for this app's own package and opens it from the
        // application context.
        String listing = "market://details?id=" + Game.mActivity.getPackageName();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(listing));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Log.v("tomhale","hkFeedback " + listing);
        safedkStartActivity(Game.mActivity.getApplicationContext() ,intent);
    }

    //app分享
    private void appShare(String eventName, int eventCode){
        // eventName is used for the parameter lookup and for callLuaEvent, not as an installed
        // package name.
        sendMessage(eventName, eventCode);
    }

    private void getApkComments(){
        Log.v("tomhale","start " + System.currentTimeMillis());
        // Reads the zip comment of the installed APK file and stores it under apkInfo/apkComments.
        // The two timestamp logs around it time the read.
        String apkPath = Game.mActivity.getPackageResourcePath();
        String apkComments = ZipUtil.getZipComment(apkPath);

        Log.v("getApkComments","comments = " + apkComments);

        Dict.setString("apkInfo", "apkComments", apkComments);

        Log.v("tomhale","end " + System.currentTimeMillis());
    }

    /**
    * 复制当前APK到目标路径并重置其ZipComment
    * */
    private void resetApkComments(){
        // The destination path comes from destApkPath. Any failure is swallowed, and nothing is
        // reported to Lua.
        try{
            String jsonStr = HandlerManager.getHandlerManager().getParam("resetApkComments");
            JSONObject json = new JSONObject(jsonStr);
            String destApkPath = json.getString("destApkPath");
            String apkPath = Game.mActivity.getPackageResourcePath();

            // The old file is deleted first, then the installed APK is copied over. Only the
            // copy's comment is reset, so the installed APK is left unchanged.
            FileUtil.deleteFile(destApkPath);
            FileUtil.copyFile(apkPath, destApkPath);

            ZipUtil.resetZipComment(destApkPath);
        } catch (Exception e){

        }
    }


    /**
     * lua 调起相片 
     */
    private void RequestGallery(String key){
        // Code 120 carries only data, read from Dict group RequestGallery, key
        // RequestGallery_parm.
        Message msg = new Message();

        msg.what = 120;

        Bundle data = new Bundle();
        String Lua_param = Dict.getString(key, key + "_parm");
        data.putString("data", Lua_param);
        msg.setData(data);
        Game.getGameHandler().sendMessage(msg);
    }
    /**
     * lua 调起拍照 
     */
    private void RequestCapture(String key){
        Message msg = new Message();
        // Same layout as RequestGallery, with code 121 and the RequestCapture entry.
        msg.what = 121;
        Bundle data = new Bundle();
        String Lua_param = Dict.getString(key, key + "_parm");
        data.putString("data", Lua_param);
        msg.setData(data);
        Game.getGameHandler().sendMessage(msg);
    }
    
    private void setStartLogoPath(){
        String startPath = Dict.getString("startLogoPath", "startPath");
        String logoPath = Dict.getString("startLogoPath", "logoPath");
        // Both paths go to the default shared preferences under startPath and logoPath.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppActivity.getInstance().getApplication());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("startPath", startPath);
        editor.putString("logoPath", logoPath);
        // commit writes synchronously, so the values are on disk when the method returns.
        editor.commit();
    }
    
    private void setLogSwitch(){
        try {
            String logSwitch = HandlerManager.getHandlerManager().getParam("refreshPlatformLogSwitch");
            JSONObject json = new JSONObject(logSwitch);
            // debugSwitch must be a boolean field. If it is missing or unparsable, the current log
            // switch is left unchanged.
            boolean debugSwitch = json.getBoolean("debugSwitch");
            Log.setLogSwitch(debugSwitch);
        } catch (Exception e) {
        }
    }
    
    private void checkIsInstallWeiXin() {
        // Synchronous: 1 when GodSDKWechatHelper reports the app installed, otherwise 0.
        Dict.setInt("IsInstallWeixinApp", "isInstall", GodSDKWechatHelper.isWechatInstalled() ? 1 : 0);
    }
    
    private void setSignInState(){
       // A missing state defaults to 0, which sends the unsigned event with code 1280. Any other
       // value sends the signed event with code 1281.
       int  result = Dict.getInt("SignInState", "state", 0);
       if (result == 0) {
           sendMessage("SignInStateUnSign", 1280 );
       } else {
           sendMessage("SignInStateSigned", 1281 );
       }
    }
    
    private void SubsidyPush(){
        // Both values default to 0. time is sent in the bundle as pushDelayTime, with code 1282.
        int state = Dict.getInt("SubsidyPush", "state",0);
        int time = Dict.getInt("SubsidyPush", "time",0);
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("state", state);
        data.putInt("pushDelayTime", time);
        msg.what = 1282;
        msg.setData(data);
        Game.getGameHandler().sendMessage(msg);
    }

    //请求录音权限
     private void requestPermissionRecordAudio(){
         ((Game)Game.getInstance()).requestPermissionRecordAudio();
     }

    //是否有录音权限
    private void checkRecordAudioPermissionGranted(){
        // The answer lands in the shared permission entry written by checkPermissionGranted.
        checkPermissionGranted(Manifest.permission.RECORD_AUDIO);
    }

    //获取通讯录
    protected void getContacts(){
        ((Game)Game.getInstance()).requestPermissionContact();
    }

    //是否已打开某个权限，已打开写入1，未打开 写入0
    private void checkPermissionGranted(String permission){
        // Every permission check writes to the same key, permission, under Game.DictName. A later
        // check overwrites this answer, so Lua must read it before making the next check.
        boolean state = ((Game)Game.getInstance()).checkPermissionGranted(permission);
        Dict.setInt(Game.DictName,"permission", state ? 1 : 0);
    }

    //检查是否安装LINE
    private void checkIsInstallLine() {
        // Scans every installed package for one fixed package name, case-insensitively.
        PackageManager packageManager = Game.mActivity.getPackageManager();
        List<PackageInfo> pInfo = packageManager.getInstalledPackages(0);
        // 0 is written first, so the entry is reset even when no package matches.
        Dict.setInt("IsInstallLineApp", "isInstall",0);
        for(int i = 0;i < pInfo.size(); i++) {
            if (pInfo.get(i).packageName.equalsIgnoreCase("jp.naver.line.android")) {
                Dict.setInt("IsInstallLineApp", "isInstall",1);
            }
        }
    }

    //app是否首次安装
    private void checkAppFirstInstall(){
        PackageManager packageManager = Game.mActivity.getPackageManager();
        String packageName = Game.mActivity.getPackageName();
        PackageInfo packageInfo = null;
        try {
            // Looks up this app's own package for its install and update times.
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

       // Equal first-install and last-update times mean the app has never been updated since
       // install, which writes 0. Any later update writes 1.
       boolean  isInstall = packageInfo.firstInstallTime == packageInfo.lastUpdateTime ? true : false;
        Dict.setInt("appInstall", "installState",   isInstall ? 0 : 1);
    }

    //app退出
    private void appExit(){
        // The exit is queued on the UI thread and terminates the process with status 0.
        Game.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        });
    }

    private void preloadRewardedVideo(){
        // Preloading happens only when isHuaWeiChannel is 1. Otherwise this call does nothing.
        int channel = Dict.getInt("rewardedVideo", "isHuaWeiChannel", 0);
        if(channel == 1){
            GodSDKHelper.getInstance().preloadAds();
        }
    }

    private void playRewardedVideo(){
        // initAd is sent on every play before branching, even when ads were already initialized.
        initAd();
        // Channel 1 shows through GodSDKHelper. Any other value plays through Game with the scene
        // name from Dict.
        int channel = Dict.getInt("rewardedVideo", "isHuaWeiChannel", 0);
        String adSceneName = Dict.getString("rewardedVideo", "sceneName");
        if(channel == 1){
            GodSDKHelper.getInstance().showAds();
        }else{
           ((Game)Game.getInstance()).playRewardedVideo(adSceneName);
        }
    }

    protected void initAd(){
        Log.i("LuaCallManager.initAd","HandlerManager.HANDLER_INIT_AD");
        // Forwarded with code 1290.
        sendMessage("initAd" , 1290);
    }

    public void setAdCustomTag(){
        // The tag is read from setAdCustomTag/adFlag and passed to Game unchanged.
        String adFlag = Dict.getString("setAdCustomTag", "adFlag");
        ((Game)Game.getInstance()).setAdCustomTag(adFlag);
    }

    private void isAdReady(){
        // 0 is written first, then changed to 1 only when Game reports an ad ready, so a stale 1
        // never survives.
        Dict.setInt("isAdReady", "adReady", 0);
        if(((Game)Game.getInstance()).isAdReady()){
            Dict.setInt("isAdReady", "adReady", 1);
        }
    }

    private void setUserCidToAdtiming(){
        // The user id is forwarded only when isHuaWeiChannel is 0, the opposite of the preload
        // check.
        int channel = Dict.getInt("rewardedVideo", "isHuaWeiChannel", 0);
        if(channel == 0){
            String adTimingUserCid = Dict.getString("rewardedVideo", "adTimingUserCid");
            ((Game)Game.getInstance()).setUserCidToAdtiming(adTimingUserCid);
        }
    }
}
