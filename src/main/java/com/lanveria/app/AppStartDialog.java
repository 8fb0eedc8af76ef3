/*
 * The start screen shown over the game while Lua loads. It shows the start image and logo that
 * Lua saved through setStartLogoPath (default shared preferences startPath and logoPath), or the
 * placeholders when none was saved or the file cannot be read. Once shown it stays at least
 * MIN_SHOW_TIME; that time is only counted while the activity is visible (stopByParent and
 * restartByParent pause and resume it).
 */
package com.lanveria.app;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lanveria.app.debug.Log;
import com.lanveria.engineoverseaqp.main.R;

import java.io.File;

public class AppStartDialog extends Dialog {

    public interface AppLoadingListener {
        void onFinished();
    }

    /**
     * The shortest time the start screen stays up once shown, so that it does not flash.
     */
    public static final long MIN_SHOW_TIME = 2000;
    private static final String TAG = "AppStartDialog";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AppLoadingListener mLoadingListener;
    /**
     * Shown time counted before the last pause; mCountFrom is the uptime the count went on from,
     * or -1 while not counting (not shown yet, or the activity is stopped).
     */
    private long mShownTime = 0;
    private long mCountFrom = -1;
    /**
     * Set when Lua asked to close before MIN_SHOW_TIME; the close then waits for mFinish.
     */
    private boolean mCloseWaiting = false;

    private final Runnable mFinish = new Runnable() {
        @Override
        public void run() {
            mCloseWaiting = false;
            Log.d(TAG, "minimum time passed, finished");
            if (mLoadingListener != null) {
                mLoadingListener.onFinished();
            } else {
                dismiss();
            }
        }
    };

    public AppStartDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setContentView(R.layout.lanveria_start_dialog);
        setCancelable(false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        showImage((ImageView) findViewById(R.id.start_image), sp.getString("startPath", ""));
        showImage((ImageView) findViewById(R.id.start_logo), sp.getString("logoPath", ""));
    }

    /**
     * Keeps the placeholder of the layout unless path names a readable image.
     */
    private static void showImage(ImageView view, String path) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            Log.w(TAG, "cannot read " + path);
        }
    }

    public void setLoadingListener(AppLoadingListener listener) {
        mLoadingListener = listener;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mCountFrom < 0) {
            mCountFrom = SystemClock.uptimeMillis();
        }
    }

    private long shownTime() {
        return mShownTime + (mCountFrom < 0 ? 0 : SystemClock.uptimeMillis() - mCountFrom);
    }

    /**
     * Lua has loaded. Returns true when the dialog closed at once; false when it stays until its
     * minimum time has passed and then calls onFinished (or closes itself without a listener).
     */
    public boolean dismissOnLuaLoaded() {
        long shown = shownTime();
        if (shown >= MIN_SHOW_TIME) {
            dimissDialogImmediately();
            return true;
        }
        mCloseWaiting = true;
        mHandler.removeCallbacks(mFinish);
        if (mCountFrom >= 0) {
            mHandler.postDelayed(mFinish, MIN_SHOW_TIME - shown);
        }
        return false;
    }

    /**
     * The activity stopped: the shown time stops counting and a waiting close is held.
     */
    public void stopByParent() {
        mShownTime = shownTime();
        mCountFrom = -1;
        mHandler.removeCallbacks(mFinish);
    }

    /**
     * The activity restarted: counting goes on and a held close gets the time still left.
     */
    public void restartByParent() {
        if (isShowing()) {
            mCountFrom = SystemClock.uptimeMillis();
            if (mCloseWaiting) {
                mHandler.postDelayed(mFinish, Math.max(0, MIN_SHOW_TIME - mShownTime));
            }
        }
    }

    public void dimissDialogImmediately() {
        mHandler.removeCallbacks(mFinish);
        mCloseWaiting = false;
        if (isShowing()) {
            dismiss();
        }
    }
}
