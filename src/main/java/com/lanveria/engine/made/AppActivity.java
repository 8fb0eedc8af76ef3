/*
 * The engine's activity. onCreate keeps the running instance, lets the subclass prepare through
 * onBeforeInitGL and shows the engine view. afterRequestPermission loads Lua on the Lua thread:
 * OnBeforeLuaLoad, then OnSetEnv. The other hooks are empty here and are overridden by the game's
 * activity.
 */
package com.lanveria.engine.made;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.lanveria.app.debug.Log;
import com.lanveria.util.SDCardUtil;


public class AppActivity extends Activity {
    private static AppActivity sInstance;
    private AppGLSurfaceView mGLSurfaceView;

    public static AppActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        onBeforeInitGL(savedInstanceState);
        mGLSurfaceView = new AppGLSurfaceView(this);
        setContentView(mGLSurfaceView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mGLSurfaceView.quit();
    }

    protected void onBeforeInitGL(Bundle savedInstanceState) {
    }

    /**
     * Loads the Lua side once the permissions are settled: as the engine does when its surface is
     * ready, after the activity has finished setting up, on the Lua thread.
     */
    protected void afterRequestPermission() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                runOnLuaThread(new Runnable() {
                    public void run() {
                        OnBeforeLuaLoad();
                        OnSetEnv();
                    }
                });
            }
        });
    }

    public void OnBeforeLuaLoad() {
    }

    public void OnSetEnv() {
    }

    public void OnLuaCall() {
    }

    protected void resumeAfterGotPermissions() {
    }

    protected void pauseAfterGotPermissions() {
    }

    protected void onBeforeKillProcess() {
    }

    protected boolean onHandleKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (onHandleKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public AppGLSurfaceView getGLView() {
        return mGLSurfaceView;
    }

    public void runOnLuaThread(Runnable r) {
        mGLSurfaceView.queueEvent(r);
    }

    /**
     * After an install that replaced the APK (android_app_info replaceInstall not 0), the
     * per-package external folder holding the old updates is deleted.
     */
    protected void clearAllExternalStorageWhenInstall() {
        if (Dict.getInt("android_app_info", "replaceInstall", 0) != 0) {
            String rootPath = SDCardUtil.getExternalStorageRootPath() + "/." + getPackageName();
            Log.i("AppActivity", "replaceInstall, clear " + rootPath);
            SDCardUtil.deleteDirectory(rootPath);
        }
    }
}
