/*
 * The download-file dialog (codes 1221/1222): the tips text over a bar. While it shows it listens
 * to the download_progress broadcast of LocalBroadcastUtil and shows the percentage; dismiss stops
 * listening. Lua closes it (closeDownloadFileDialog), so it does not cancel on back.
 */
package com.lanveria.app.common;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanveria.downloader.util.LocalBroadcastUtil;

/**
 * Content is built in code, not from a layout: a vertical box holding the text above a horizontal
 * bar that runs from 0 to 100.
 */
public class LanveriaProgressDialog extends Dialog {
    private final String mTips;
    private final TextView mText;
    private final ProgressBar mBar;
    /**
     * True only between the registration in show and the first dismiss, so the receiver is
     * unregistered once; a dialog made with the constructor alone never registers, and its dismiss
     * skips unregistering.
     */
    private boolean mListening;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the download_progress extra reads as 0 percent.
            setProgress(intent.getIntExtra("download_progress", 0));
        }
    };

    public LanveriaProgressDialog(Context context, String tips) {
        super(context);
        // A null tips becomes "", so the text reads " 0%" rather than "null 0%".
        mTips = tips == null ? "" : tips;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        // Converts 16dp of padding to pixels; at density 2.0 this gives (int)(16 * 2.0) = 32 px on
        // each side.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        mText = new TextView(context);
        mBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mBar.setMax(100);
        layout.addView(mText);
        layout.addView(mBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
        // Sets the text to "tips 0%" before any broadcast arrives.
        setProgress(0);
    }

    public static LanveriaProgressDialog show(Context context, String tips) {
        LanveriaProgressDialog dialog = new LanveriaProgressDialog(context, tips);
        dialog.show();
        // The receiver is registered only after show, so only a dialog that has been shown listens
        // for progress.
        LocalBroadcastUtil.registerDownloadUpdateReceiver(context, dialog.mReceiver);
        dialog.mListening = true;
        return dialog;
    }

    private void setProgress(int progress) {
        mBar.setProgress(progress);
        mText.setText(mTips + " " + progress + "%");
    }

    @Override
    public void dismiss() {
        if (mListening) {
            LocalBroadcastUtil.unregisterReceiver(mReceiver);
            mListening = false;
        }
        super.dismiss();
    }
}
