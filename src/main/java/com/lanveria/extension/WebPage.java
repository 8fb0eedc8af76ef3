/*
 * The in-app web page (openWebPage, code 1228): a full-screen dialog holding a web view at the
 * JSON's url, with a close button. The back key goes back in the page's history and closes the
 * page when there is none.
 */
package com.lanveria.extension;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.lanveria.app.debug.Log;
import com.lanveria.engineoverseaqp.main.R;

import org.json.JSONObject;

public class WebPage {
    private static final String TAG = "WebPage";

    public static Dialog load(Context context, String json) {
        return load(context, json, null);
    }

    /**
     * json holds url. Returns the shown page, or null when the JSON gives no url; onClosed (may be
     * null) hears when the page is closed.
     */
    public static Dialog load(final Context context, String json, final DialogInterface.OnDismissListener onClosed) {
        String url = "";
        try {
            url = new JSONObject(json).optString("url", "");
        } catch (Exception e) {
            Log.e(TAG, "bad param: " + json);
        }
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        final WebView webView = newWebView(context);
        FrameLayout layout = new FrameLayout(context);
        layout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(newCloseButton(context, new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        }));
        dialog.setContentView(layout);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                return onBackKey(webView, keyCode, event, new Runnable() {
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                webView.destroy();
                if (onClosed != null) {
                    onClosed.onDismiss(d);
                }
            }
        });
        Log.d(TAG, "load " + url);
        webView.loadUrl(url);
        dialog.show();
        return dialog;
    }

    /**
     * A web view with scripts and storage on that keeps links in itself.
     */
    public static WebView newWebView(Context context) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }

    /**
     * The back key of a web page: consumed, and on its release the page goes back in its history,
     * or close runs when there is none. Other keys are left alone.
     */
    public static boolean onBackKey(WebView webView, int keyCode, KeyEvent event, Runnable close) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                close.run();
            }
        }
        return true;
    }

    /**
     * The back_btn button, 48 dp, in the top left corner.
     */
    public static ImageButton newCloseButton(Context context, View.OnClickListener listener) {
        ImageButton btn = new ImageButton(context);
        btn.setBackgroundResource(R.drawable.back_btn);
        btn.setContentDescription(context.getString(R.string.lanveria_web_close));
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = size / 4;
        params.topMargin = size / 4;
        btn.setLayoutParams(params);
        btn.setOnClickListener(listener);
        return btn;
    }
}
