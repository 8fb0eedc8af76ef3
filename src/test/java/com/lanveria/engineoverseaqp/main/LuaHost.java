/*
 * Plays the host and the Lua side for the tests and the start: Robolectric launches Game, and
 * call() does what a Lua script does before it calls into Java.
 */
package com.lanveria.engineoverseaqp.main;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.Sys;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class LuaHost {
    public static Game game;

    public static Game launch() {
        Dict.clear();
        Sys.clear();
        synchronized (Game.mSyncMsgIds) {
            Game.mTimeoutMsgIds.clear();
        }
        Game.mBackgroundDialog = null;
        Game.isSetScreenOrientation = false;
        HandlerManager.kUploadHeadImage = "UploadHeadImage";
        HandlerManager.kUploadQuestionImage = "UploadQuestionImage";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        game = Robolectric.buildActivity(Game.class).setup().get();
        idle();
        return game;
    }

    /**
     * What Lua does for a call: the JSON under name/name_parm, the name under
     * LuaCallEvent/LuaCallEvent, then OnLuaCall on the Lua thread.
     */
    public static void call(final String name, String json) {
        if (json != null) {
            Dict.setString(name, name + "_parm", json);
        }
        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        game.runOnLuaThread(new Runnable() {
            public void run() {
                try {
                    Dict.setString(LuaCallManager.kluaCallEvent, LuaCallManager.kluaCallEvent, name);
                    game.OnLuaCall();
                } catch (Throwable t) {
                    failure.set(t);
                }
            }
        });
        idle();
        if (failure.get() != null) {
            throw new AssertionError("Lua call " + name + " failed", failure.get());
        }
    }

    private static void drainLua() {
        final CountDownLatch latch = new CountDownLatch(1);
        game.getGLView().queueEvent(new Runnable() {
            public void run() {
                latch.countDown();
            }
        });
        try {
            if (!latch.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("the Lua thread does not answer");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the Lua thread and the main looper until neither has work left.
     */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            drainLua();
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                drainLua();
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    return;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Moves the main looper's clock on by ms, running what falls due, then idles.
     */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        idle();
    }

    /**
     * Idles until the condition holds (work on worker threads), ten seconds at most.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
