/*
 * PatchApkInstall (code 1240): hands the APK that MergeNewApk built to the system installer.
 * Lua gets event PatchApkInstall with {"newApkPath", "result": 1 when the installer was started,
 * else 0}.
 */
package com.lanveria.engine.patchupdate;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.downloader.util.ApkInstallHelper;
import com.lanveria.engineoverseaqp.main.GameActivity;

import java.util.HashMap;
import java.util.Map;

public class ApkInstall {

    public void startInstall(String apkPath) {
        String path = apkPath == null ? "" : apkPath;
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("newApkPath", path);
        map.put("result", ApkInstallHelper.startInstall(GameActivity.mActivity, path) ? 1 : 0);
        HandlerManager.getHandlerManager().luaCallEventOnLuaThread("PatchApkInstall", map);
    }
}
