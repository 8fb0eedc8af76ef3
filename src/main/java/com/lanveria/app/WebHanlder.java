/*
 * The JavaScript interface of the embedded web view's page, named "lanveria" on the page
 * (window.lanveria). The page reads the player's mid and money and whether it is the customer
 * service (kefu) page, and sends its feedback text to Lua: sendFeedback, reSendFeedback and
 * closeTicket go to Game's codes 1118, 1119 and 1215 with the text in msg.obj.
 */
package com.lanveria.app;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.lanveria.app.debug.Log;
import com.lanveria.engineoverseaqp.main.Game;

public class WebHanlder {
    public static final String JS_NAME = "lanveria";
    private static final String TAG = "WebHanlder";

    private final Activity mActivity;
    private final EmbedWebView mEmbedWebView;
    private int mMid;
    private long mMoney;
    private boolean mIsKefu;

    public WebHanlder(Activity activity, EmbedWebView embedWebView) {
        mActivity = activity;
        mEmbedWebView = embedWebView;
    }

    public void setMid(int mid) {
        mMid = mid;
    }

    public void setMoney(long money) {
        mMoney = money;
    }

    public void setIsKefu(boolean isKefu) {
        mIsKefu = isKefu;
    }

    public void addJSInterface() {
        WebView webView = mEmbedWebView.getWebView();
        if (webView != null) {
            webView.addJavascriptInterface(this, JS_NAME);
        }
    }

    @JavascriptInterface
    public int getMid() {
        return mMid;
    }

    @JavascriptInterface
    public long getMoney() {
        return mMoney;
    }

    @JavascriptInterface
    public boolean isKefu() {
        return mIsKefu;
    }

    @JavascriptInterface
    public void sendFeedback(String text) {
        toGame(1118, text);
    }

    @JavascriptInterface
    public void reSendFeedback(String text) {
        toGame(1119, text);
    }

    @JavascriptInterface
    public void closeTicket(String text) {
        toGame(1215, text);
    }

    /**
     * Shows or hides the view's back button (it goes back in the page, else tells Lua).
     */
    @JavascriptInterface
    public void showBackButton(final boolean show) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                ImageButton btn = mEmbedWebView.getBackBtn();
                if (btn != null) {
                    btn.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    private void toGame(int code, String text) {
        Log.d(TAG, "page sends " + code + ": " + text);
        Handler handler = Game.getGameHandler();
        if (handler != null) {
            handler.obtainMessage(code, text).sendToTarget();
        }
    }
}
