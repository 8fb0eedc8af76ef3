/*
 * The community web view (openCommunity, code 1288): a full-screen web view over the game at the
 * JSON's url, made once per activity and reused. Its close button, and the back key when the
 * page has no history, close it the way Lua's hideWebView does: Game's code 2000 hides the web
 * views and tells Lua. SecrecyViewUtil is the same view for the privacy terms.
 */
package com.lanveria.entity.community;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.lanveria.app.debug.Log;
import com.lanveria.engineoverseaqp.main.Game;
import com.lanveria.engineoverseaqp.main.GameActivity;
import com.lanveria.extension.WebPage;

import org.json.JSONObject;

public class CommunityViewUtil {
    private static CommunityViewUtil sInstance;
    protected FrameLayout mLayout;
    protected WebView mWebView;
    private Activity mOwner;

    public static synchronized CommunityViewUtil getInstance() {
        if (sInstance == null) {
            sInstance = new CommunityViewUtil();
        }
        return sInstance;
    }

    protected CommunityViewUtil() {
    }

    /**
     * json holds url; the view is shown at it.
     */
    public void init(String json) {
        String url = "";
        try {
            url = new JSONObject(json).optString("url", "");
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "bad param: " + json);
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final Activity activity = GameActivity.mActivity;
        if (mLayout == null || mOwner != activity) {
            mOwner = activity;
            mWebView = WebPage.newWebView(activity);
            mWebView.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return WebPage.onBackKey(mWebView, keyCode, event, new Runnable() {
                        public void run() {
                            close();
                        }
                    });
                }
            });
            mLayout = new FrameLayout(activity);
            mLayout.addView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mLayout.addView(WebPage.newCloseButton(activity, new View.OnClickListener() {
                public void onClick(View v) {
                    close();
                }
            }));
            activity.addContentView(mLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        Log.d(getClass().getSimpleName(), "open " + url);
        mLayout.setVisibility(View.VISIBLE);
        mWebView.loadUrl(url);
        mWebView.requestFocus();
    }

    public void hideWebView() {
        if (mLayout != null) {
            mLayout.setVisibility(View.GONE);
        }
    }

    private void close() {
        Handler handler = Game.getGameHandler();
        if (handler != null) {
            handler.sendEmptyMessage(2000);
        } else {
            hideWebView();
        }
    }
}
