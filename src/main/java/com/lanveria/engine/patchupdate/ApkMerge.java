/*
 * MergeNewApk: on a worker thread, bspatches the installed APK with the patch at Dict
 * patchUpdate/patchPath into patchUpdate/newApkPath (io.sigpipe:jbsdiff, bsdiff 4 patches).
 * Lua gets event MergeNewApk with {"newApkPath", "result": 1 merged, else 0}; a failed merge
 * leaves no new APK behind.
 */
package com.lanveria.engine.patchupdate;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.engine.made.Dict;
import com.lanveria.engineoverseaqp.main.GameActivity;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class ApkMerge {
    private static final String TAG = "ApkMerge";

    public void Execute() {
        // The three paths are read once on the calling thread, and the worker uses these captured
        // values, so Dict changes made after Execute returns do not affect this merge.
        final String oldApkPath = GameActivity.mActivity.getPackageResourcePath();
        final String patchPath = Dict.getString("patchUpdate", "patchPath");
        final String newApkPath = Dict.getString("patchUpdate", "newApkPath");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("newApkPath", newApkPath);
                // Runs merge to completion before the event is sent, so Lua hears only once the
                // new file is written or removed.
                map.put("result", merge(oldApkPath, patchPath, newApkPath) ? 1 : 0);
                HandlerManager.getHandlerManager().luaCallEventOnLuaThread("MergeNewApk", map);
            }
        }, TAG).start();
    }

    /**
     * Both files are read whole into memory and the output is streamed to newApkPath. True only
     * when reading, patching and closing all finished without an exception.
     */
    static boolean merge(String oldApkPath, String patchPath, String newApkPath) {
        File newApk = new File(newApkPath);
        try {
            byte[] oldBytes = Files.readAllBytes(new File(oldApkPath).toPath());
            byte[] patch = Files.readAllBytes(new File(patchPath).toPath());
            if (newApk.getParentFile() != null) {
                newApk.getParentFile().mkdirs();
            }
            // Closing the stream is part of the try, so a failure while flushing the last bytes is
            // also reported as a failed merge.
            try (OutputStream out = new FileOutputStream(newApk)) {
                Patch.patch(oldBytes, patch, out);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "merge " + oldApkPath + " + " + patchPath + " -> " + newApkPath + ": " + e);
            // Also removes a file already at newApkPath from an earlier run, even when the failure
            // came before anything was written.
            newApk.delete();
            return false;
        }
    }
}
