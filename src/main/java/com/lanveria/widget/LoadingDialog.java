/*
 * The loading dialog Lua shows with ShowLoadingDialog (code 1241): a spinner with a message that
 * closes itself after displayTime milliseconds unless HideLoadingDialog closes it first. It is the
 * loading scene's dialog with a message and a timer.
 */
package com.lanveria.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.lanveria.app.common.LoadingSceneDialog;
import com.lanveria.engineoverseaqp.main.R;

public class LoadingDialog extends LoadingSceneDialog {
    private final long mDisplayTime;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mAutoClose = new Runnable() {
        @Override
        public void run() {
            if (isShowing()) {
                dismiss();
            }
        }
    };

    public LoadingDialog(Context context, long displayTime) {
        super(context, null);
        mDisplayTime = displayTime;
    }

    /**
     * Shows msg and starts the display time anew.
     */
    public void showDialog(String msg, boolean cancelable) {
        ((TextView) findViewById(R.id.text)).setText(msg);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        show();
        mHandler.removeCallbacks(mAutoClose);
        mHandler.postDelayed(mAutoClose, mDisplayTime);
    }

    @Override
    protected void onStop() {
        mHandler.removeCallbacks(mAutoClose);
        super.onStop();
    }
}
