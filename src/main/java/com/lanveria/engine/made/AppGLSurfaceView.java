/*
 * The engine's view. The native renderer draws into it and runs the Lua scripts on its own
 * thread; that thread is kept here as a looper thread, and queueEvent runs work on it in the
 * order given. onPause and onResume stop and start the drawing, onKeyDown passes keys to the
 * engine's key handling (the activity's onHandleKeyDown).
 */
package com.lanveria.engine.made;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.SurfaceView;

import com.lanveria.app.debug.Log;

public class AppGLSurfaceView extends SurfaceView {
    private final HandlerThread mLuaThread;
    private final Handler mLuaHandler;
    private volatile boolean mPaused = false;
    /** Frames a second the renderer draws at; FPSController sets it for Lua's setFPS. */
    public volatile int mFrameRate = 60;

    public AppGLSurfaceView(Context context) {
        super(context);
        setFocusableInTouchMode(true);
        mLuaThread = new HandlerThread("LuaThread");
        mLuaThread.start();
        mLuaHandler = new Handler(mLuaThread.getLooper());
    }

    public void queueEvent(Runnable r) {
        mLuaHandler.post(r);
    }

    public void onPause() {
        mPaused = true;
    }

    public void onResume() {
        mPaused = false;
    }

    public boolean isPaused() {
        return mPaused;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("AppGLSurfaceView", "onKeyDown " + keyCode);
        if (getContext() instanceof AppActivity && ((AppActivity) getContext()).onHandleKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Ends the Lua thread after the work already queued.
     */
    void quit() {
        mLuaThread.quitSafely();
    }
}
