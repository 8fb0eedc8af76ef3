/*
 * Hosts a single web page inside the game's activity as an overlay, sized and placed from JSON
 * sent by the game, and relays page events back to Lua. newWebView builds the WebView, its padded
 * FrameLayout container, a back button and a loading overlay, then wires navigation, error and
 * file-chooser handling. The WebView reference is static and shared by the singleton, so the other
 * methods do nothing once it is null, which happens after init or delView. Results go back to Lua
 * through runOnLuaThread and HandlerManager events, and into the page by loading javascript: URLs.
 */
package com.lanveria.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.app.util.LocationUtils;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.engineoverseaqp.main.Game;
import com.lanveria.engineoverseaqp.main.GameActivity;
import com.lanveria.engineoverseaqp.main.R;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.NetworkUtil;
import com.safedk.android.utils.Logger;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EmbedWebView {

    /**
     * Built when the class loads, so GameActivity.mActivity must already be set: the constructor
     * reads its window manager for the screen size.
     */
    public static EmbedWebView instance = new EmbedWebView();
    /**
     * Full display size in pixels, refreshed by regetScreenSize and used to turn a requested width
     * and height into right and bottom padding.
     */
    public static int mScreenWidth;
    public static int mScreenHeight;
    /**
     * Static, so every instance shares one page; it is null whenever no page is open.
     */
    private static WebView mWebView = null;

    /**
     * Links that start with this prefix are left for the WebView itself to handle (see
     * shouldOverrideUrlLoading).
     */
    public static String lanveriaSchemes = "lanveria://ddz/";


    /**
     * Values passed to setWebState and sent to Lua as the "state" field.
     */
    public static int STATE_FINISHED = 0x01;
    public static int STATE_ERROR = 0x02;

    private FrameLayout mInnerlayout;

    private ImageButton btn;

    private WebHanlder mWebHanlder;

    /**
     * 1 shows the loading overlay on creation and on each page start; it defaults to 1 when the
     * key is missing from the JSON.
     */
    int isNeedLoading;//是否需要加载框

    /**
     * Held from onShowFileChooser until onKefuImageChooseResult answers it with the picked image
     * or with null.
     */
    public static ValueCallback<Uri[]> mfilePathCallback;

    /**
     * Non-null only while the overlay is attached; showLoading and hideLoading use this as their
     * guard.
     */
    View mLoadingView = null;

    public static final int IMAGE_CHOOSER_REQUEST_CODE = 2007;

    public EmbedWebView() {
        init(GameActivity.mActivity);
    }

    private void regetScreenSize(AppActivity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();

        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();
    }

    /**
     * Clears the WebView reference without destroying it, so call it only when no page is open or
     * when the view is being dropped.
     */
    public void init(AppActivity activity) {
        regetScreenSize(activity);
        mWebView = null;
    }

    /**
     * Every key except isNeedLoading is required, because the getters throw on a missing key and
     * the method then returns before any view is built. Fields read: x, y, w, h give the page
     * rectangle; bx and by place the back button; url, tip, mid, money and isKefu are passed on.
     */
    public void newWebView(String exdata) {
        this.regetScreenSize(GameActivity.mActivity);

        int x = 0, y = 0, w = 0, h = 0, bx = 0, by = 0, bw = 0, bh = 0, mid = 0;
        long money = 0;
        String url = "";
        String tip = "";
        boolean isKefu = false;
        try {
            JSONObject json = new JSONObject(exdata);
            x = json.getInt("x");
            y = json.getInt("y");
            w = json.getInt("w");
            h = json.getInt("h");
            bx = json.getInt("bx");
            by = json.getInt("by");
            bw = json.getInt("bw");
            bh = json.getInt("bh");
            url = json.getString("url");
            tip = json.getString("tip");
            mid = json.getInt("mid");
            money = json.getLong("money");
            isKefu = json.getBoolean("isKefu");
            try {
                //是否需要加载loading
                isNeedLoading = json.getInt("isNeedLoading");
            } catch (JSONException e) {
                isNeedLoading = 1;
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        mWebView = new WebView(GameActivity.mActivity) {
            long lastTime = 0;

            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                // Back goes to the game's GL view, not to the page's history, so page back
                // navigation happens only through goBackWebView.
                if (keyCode == KeyEvent.KEYCODE_BACK && GameActivity.mActivity.mGLView != null) {
                    GameActivity.mActivity.mGLView.onKeyDown(keyCode, event);
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            }

            public boolean onTouchEvent(MotionEvent event) {
                // Ignore touch-downs that follow the previous one within 500 ms
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    long currTime = System.currentTimeMillis();
                    // A rejected press does not move lastTime. For example, presses at 1000 ms,
                    // 1300 ms and 1600 ms: the second (300 ms gap) is dropped, and the third (600
                    // ms after 1000) is accepted.
                    if (currTime - lastTime < 500) {
                        return false;
                    } else {
                        lastTime = currTime;
                    }
                }
                return super.onTouchEvent(event);
            }
        };
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);

        String databasePath = GameActivity.mActivity.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        mWebView.getSettings().setGeolocationDatabasePath(databasePath);
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The cache mode set here is replaced further down by the network check.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        mInnerlayout = new FrameLayout(GameActivity.mActivity);
        mInnerlayout.addView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        btn = new ImageButton(GameActivity.mActivity);
        // The size is fixed at 93x93 pixels; only the position comes from bx and by.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(93, 93);
        params.leftMargin = bx;
        params.topMargin = by;
        btn.setBackgroundResource(R.drawable.back_btn);
        // Starts hidden; other code reaches it through getBackBtn.
        btn.setVisibility(View.INVISIBLE);
        mInnerlayout.addView(btn, params);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goBackWebView();
            }
        });

        // The page is placed with padding rather than view size. With a 1920x1080 screen and
        // x=100, y=50, w=800, h=600, the padding is (100, 50, 1920-800-100=1020, 1080-600-50=430),
        // which leaves an 800x600 area.
        mInnerlayout.setPadding(x, y, mScreenWidth - w - x, mScreenHeight - h - y);
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        GameActivity.mActivity.addContentView(mInnerlayout, contentParams);

        if (isNeedLoading == 1) {
            showLoading(tip);
        }
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setBackgroundColor(0);
        try {
            // Called through reflection, so a missing method only prints a stack trace instead of
            // failing the whole setup.
            mWebView.getClass().getMethod("setOverScrollMode", Integer.TYPE).invoke(mWebView, View.OVER_SCROLL_NEVER);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        WebSettings settings = mWebView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        // Offline, cached copies are served even when stale, so earlier pages can still show.
        if (NetworkUtil.isNetworkAvailable(GameActivity.mActivity)) {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // Gives the page's JavaScript bridge the mid, money and isKefu values from the request,
        // before the first load.
        mWebHanlder = new WebHanlder(GameActivity.mActivity, this);
        mWebHanlder.setMid(mid);
        mWebHanlder.setMoney(money);
        mWebHanlder.setIsKefu(isKefu);
        mWebHanlder.addJSInterface();

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // Always resends POST data instead of asking the user.
                resend.sendToTarget();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the overlay, moves focus to the page only while it is visible, then tells
                // Lua STATE_FINISHED.
                hideLoading();
                if (view.getVisibility() == View.VISIBLE)
                    view.requestFocus();
                Log.v("Emweb", "succes");
                EmbedWebView.this.setWebState(STATE_FINISHED);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (isNeedLoading == 1) {
                    // Passing null makes showLoading fall back to its default text. If an overlay
                    // is already up, nothing changes.
                    showLoading(null);
                }
            }

            // This legacy callback only fires for main-page load failures. It clears the overlay,
            // blanks the page, shows a toast and tells Lua STATE_ERROR.
            public void onReceivedError(WebView view, int erroCode, String description, String failingUrl) {
                hideLoading();

                mWebView.loadUrl("");

                Toast.makeText(GameActivity.mActivity, "Event data upload failed",
                        Toast.LENGTH_SHORT).show();
                Log.v("Emweb", "error");
                EmbedWebView.this.setWebState(STATE_ERROR);
            }

            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.mActivity);
                String message = "SSL Certificate error.";
                // Codes not listed keep the generic message. Both buttons cancel the request, so
                // the page never loads after a certificate error.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                }
                message += " The page is not loaded.";

                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.v("test", url);
                // Returning false lets the WebView load the game's own scheme and links starting
                // with "tel" itself, so this client does not intercept them.
                if (url.indexOf(lanveriaSchemes) == 0) {
                    return false;
                }
                if (url.indexOf("tel") == 0) {
                    return false;
                }
                // Hands the link to another app through deeplink, then steps the page back. If no
                // activity could be started, it shows a toast.
                if (url.indexOf("mqqopensdkapi://") == 0) {
                    boolean result = deeplink(url);
                    goBackWebView();
                    if (!result) {
                        Toast.makeText(GameActivity.mActivity, "未安装QQ或安装的版本不支持", Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }
                // Any other link is loaded in this same WebView rather than in a browser.
                view.loadUrl(url);
                return true;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                safedkStartActivityForResult(Game.mActivity, intent, IMAGE_CHOOSER_REQUEST_CODE);
                mfilePathCallback = filePathCallback;
                return true;
            }
        });

        if (isNeedLoading == 1) {
            mWebView.setVisibility(View.VISIBLE);
        }


        Log.d("webdev", "网活动页1：" + url);
        mWebView.loadUrl(url);
    }

    /**
     * Uses the screen size from the last newWebView call and must follow it, since it needs the
     * container.
     */
    public void changeWebViewPosAndSize(final int x, final int y, final int w, final int h) {
        Log.d("changeWebViewPosAndSize","Morgan: changeWebViewPosAndSize");
        mInnerlayout.setPadding(x, y, mScreenWidth - w - x, mScreenHeight - h - y);
    }

    /**
     * Reuses the open page: it makes it visible again and loads the new url, and does nothing if
     * no page exists.
     */
    public void setWebViewUrl(String exdata) {
        String url = null;
        try {
            JSONObject json = new JSONObject(exdata);
            url = json.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mWebView == null) {
            return;
        }
        mWebView.setVisibility(View.VISIBLE);
        mWebView.loadUrl(url);
    }

    public void showView() {
        Log.v("Emweb", "showView");
        if (mWebView != null) {
            mWebView.setVisibility(View.VISIBLE);
        }
    }

    public void hideView() {
        if (mWebView != null) {
            Log.v("Emweb", "hide");
            mWebView.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the children before destroying the WebView, then drops both references so the later
     * calls return early. The overlay is hidden first so it does not stay on screen.
     */
    public void delView(String exdata) {
        Log.v("Emweb", "delView");
        hideLoading();
        if (mInnerlayout != null && mWebView != null) {
            mInnerlayout.removeAllViews();
            mWebView.setVisibility(View.GONE);
            mWebView.destroy();
        }
        mWebView = null;
        mInnerlayout = null;
    }

    /**
     * Returns false when starting the activity throws, for example when no app can handle the
     * scheme; it returns true otherwise.
     */
    public boolean deeplink(String schemes) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(schemes));
        try {
            safedkStartActivity(Game.mActivity, intent);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Calls the page function with an integer. For example, flag 3 loads
     * "javascript:clientAdCallBack(3)".
     */
    public void clientAdCallBack(int flag) {
        if (mWebView == null) {
            return;
        }
        String url = String.format(Locale.getDefault(), "javascript:clientAdCallBack(%d)", flag);
        mWebView.loadUrl(url);
    }

    /**
     * Only flag 1046 proceeds, and only while a page exists. Without location permission, the
     * request dialog is opened only if ifDlg is true, and the page gets nothing now. Locale.US
     * keeps a dot as the decimal separator in the coordinates.
     */
    public void getGeoLocation(int flag, boolean ifDlg) {
        Toast.makeText(GameActivity.mActivity, "getGeolocation", Toast.LENGTH_LONG).show();
        if (flag != 1046) {
            return;
        }
        if (mWebView == null) {
            return;
        }
        if (!LocationUtils.checkSelfPermission(GameActivity.mActivity)) {
            if (ifDlg) {
                LocationUtils.requestPermission(GameActivity.mActivity, flag);
            }
            return;
        }
        Location location = LocationUtils.getBestLocation(GameActivity.mActivity);
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            String url = String.format(Locale.US, "javascript:getGeolocation(%f, %f)", latitude, longitude);
            mWebView.loadUrl(url);
            Toast.makeText(GameActivity.mActivity, url, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(GameActivity.mActivity, "location == null", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A parse failure sends nothing to the page. For example, flag 2, latitude 31.5 and longitude
     * 121.25 load "javascript:getGeolocation(2, 31.500000, 121.250000)". The load is posted to the
     * view's thread, so callers on other threads can use this.
     */
    public void sendGeoLocation(String exdata) {
        int flag = 0;
        double latitude = 0.0;
        double longitude = 0.0;
        boolean ifsuccess = true;
        try {
            JSONObject json = new JSONObject(exdata);
            flag = json.getInt("flag");
            latitude = json.getDouble("latitude");
            longitude = json.getDouble("longitude");
        } catch (JSONException e) {
            e.printStackTrace();
            ifsuccess = false;
        }
        if (mWebView == null) {
            return;
        }
        if (ifsuccess) {
            final String url = String.format(Locale.US, "javascript:getGeolocation(%d, %f, %f)", flag, latitude, longitude);
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl(url);
                }
            });
        }
    }

    /**
     * Runs on the Lua thread and sends "onWebState" with JSON built from the map, such as
     * {"state":1} for STATE_FINISHED.
     */
    public void setWebState(final int state) {
        GameActivity.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                TreeMap<String, Object> parameters = new TreeMap<String, Object>();
                parameters.put("state", state);
                String msg = new JsonUtil(parameters).toString();
                HandlerManager.getHandlerManager().luaCallEvent("onWebState", msg);
            }
        });
    }

    public boolean canGoBackWebView() {
        if (mWebView != null && mWebView.canGoBack()) {
            return true;
        }
        return false;
    }

    /**
     * Written by goBackWebView and then copied into a final local, because the Runnable cannot
     * capture a non-final field value at that moment.
     */
    boolean flag;

    /**
     * When the page has history, it steps back and Lua hears nothing. When there is none, Lua gets
     * "GoBackWebViewUrl" with State 0, so the game can close or handle the page itself.
     */
    public void goBackWebView() {
        if (canGoBackWebView()) {
            mWebView.goBack();
            flag = true;
        } else {
            flag = false;
        }

        final boolean wentBack = flag;
        GameActivity.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                if (!wentBack) {
                    TreeMap<String, Object> param = new TreeMap<String, Object>();
                    param.put("State", 0);
                    String json = new JsonUtil(param).toString();
                    HandlerManager.getHandlerManager().luaCallEvent("GoBackWebViewUrl", json);
                }
            }
        });
    }

    /**
     * Switches the given WebView to software rendering through reflection; any failure is only
     * printed.
     */
    @SuppressLint("NewApi")
    public static void setLayerType(WebView webView) {
        try {
            Method viewMethod = WebView.class.getMethod("setLayerType", int.class, Paint.class);
            if (viewMethod != null) {

                viewMethod.invoke(webView, View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes scale with display height against an 800-pixel base. For a height of 1080: icon
     * 1080*56/800=75, left padding and text size 43, top and bottom padding 21, right padding 75,
     * and text margin 54.
     */
    public void showLoading(String tip) {
        if (null != mLoadingView) {
            return;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mLoadingView = LayoutInflater.from(GameActivity.mActivity).inflate(R.layout.dfqp_loading_dialog, null);
        TextView text = (TextView) mLoadingView.findViewById(R.id.text);

        // Blank or null tips show "loading...".
        if (tip == null || tip.trim().equals("")) {
            tip = "loading...";
        }
        text.setText(tip);
        GameActivity.mActivity.addContentView(mLoadingView, params);
        /** 屏幕宽高 **/
        WindowManager wm = (WindowManager) GameActivity.mActivity.getSystemService(Context.WINDOW_SERVICE);
        int mHeight = wm.getDefaultDisplay().getHeight();

        int imgSize = mHeight * 56 / 800;
        int padLeft = mHeight * 32 / 800;
        int padTop = mHeight * 16 / 800;
        int padRight = imgSize;
        View main = mLoadingView.findViewById(R.id.main);
        ProgressBar progress = (ProgressBar) mLoadingView.findViewById(R.id.progress);
        main.setPadding(padLeft, padTop, padRight, padTop);
        /** 设置图片大小 **/
        LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams) progress.getLayoutParams();
        imgParams.width = imgSize;
        imgParams.height = imgSize;
        progress.setLayoutParams(imgParams);
        /** 设置文字大小 **/
        LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) text.getLayoutParams();
        int textMargin = mHeight * 40 / 800;
        textParams.setMargins(textMargin, 0, 0, 0);/** 设置文字边距 **/
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, padLeft);
    }

    /**
     * Safe to call repeatedly: without an overlay, it only resets the field.
     */
    public void hideLoading() {
        if (null != mLoadingView) {
            ((ViewGroup) mLoadingView.getParent()).removeView(mLoadingView);
        }
        mLoadingView = null;
    }

    /**
     * Returns true only when a picked image URI reached the stored callback. Otherwise, for this
     * request code, the callback (if any) gets null so the page's chooser is released, and the
     * method returns false. Other request codes are left alone and return false.
     */
    public boolean onKefuImageChooseResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == IMAGE_CHOOSER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String dataString = data.getDataString();
                    Uri[] results;
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    if (dataString != null && mfilePathCallback != null) {
                        mfilePathCallback.onReceiveValue(new Uri[]{Uri.parse(dataString)});
                        return true;
                    }
                }
            }
            if (mfilePathCallback != null) {
                mfilePathCallback.onReceiveValue(null);
            }
        }
        return false;
    }

    /**
     * Grants every origin's geolocation request without keeping the grant (third argument false).
     */
    private class MyWbChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            callback.invoke(origin, true, false);
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }

    public WebView getWebView() {
        return mWebView;
    }

    public ImageButton getBackBtn() {
        return btn;
    }

    /**
     * Logs a tagged line, then starts the activity. A null intent is ignored.
     */
    public static void safedkStartActivity(GameActivity gameActivity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/lanveria/engineoverseaqp/main/GameActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        gameActivity.startActivity(intent);
    }

    /**
     * Same as safedkStartActivity, but the result comes back to the activity under requestCode.
     */
    public static void safedkStartActivityForResult(GameActivity gameActivity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/lanveria/engineoverseaqp/main/GameActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) return;
        gameActivity.startActivityForResult(intent, requestCode);
    }
}
