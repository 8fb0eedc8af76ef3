/*
 * Exercises the screens Lua opens, each through LuaHost.call on a freshly launched Game. Each test
 * then checks the dialogs, views, toasts and started intents through Robolectric shadows. What the
 * app sent back to Lua is read with the lua helper as the data of the last Sys event. The embedded
 * web view is a static singleton, and the tests change the default locale, so tearDown removes the
 * view and restores the locale.
 */
package com.lanveria.engineoverseaqp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.app.EmbedWebView;
import com.lanveria.app.WebHanlder;
import com.lanveria.app.common.LoadingSceneDialog;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.Sys;
import com.lanveria.widget.LoadingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Screens as Lua opens them: loading scene and dialog, toast, the embedded web view, the
 * community and privacy views, the in-app page, the service chat, the browser, and Game's public
 * screen calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String URL = "http://127.0.0.1/a";
    /**
     * The call's JSON for NewWebView: an 800x480 frame, a 93x93 button box, the page url, the tip
     * shown while loading, and the mid, money and isKefu values the page can read back.
     */
    private static final String WEB = "{\"x\":0,\"y\":0,\"w\":800,\"h\":480,\"bx\":10,\"by\":10,\"bw\":93,\"bh\":93,"
            + "\"url\":\"" + URL + "\",\"tip\":\"Opening\",\"mid\":7,\"money\":900,\"isKefu\":true}";
    /**
     * Captured when the class loads, before any test calls Locale.setDefault, so tearDown can
     * restore it.
     */
    private static final Locale LOCALE = Locale.getDefault();
    private Game game;

    @Before
    public void setUp() {
        game = LuaHost.launch();
    }

    @After
    public void tearDown() {
        // Removes any web view a test left in the static instance, so the next test starts without
        // one.
        EmbedWebView.instance.delView(null);
        Locale.setDefault(LOCALE);
    }

    /**
     * Reads the dialog's R.id.text TextView. It throws if the dialog has no such view.
     */
    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.text)).getText().toString();
    }

    /**
     * Returns null when the event was never sent, so a test can assert that Lua heard nothing.
     */
    private static String lua(String event) {
        Sys.Call call = Sys.lastEvent(event);
        return call == null ? null : call.data;
    }

    /** The web view under root whose last loaded url is url, or null. */
    static WebView webView(View root, String url) {
        // Searches depth first and matches on the shadow's last loaded url, so a view that has
        // since loaded another url is not found under the first one.
        if (root instanceof WebView && url.equals(shadowOf((WebView) root).getLastLoadedUrl())) {
            return (WebView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) root).getChildAt(i), url);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void loadingSceneClosesByItselfAfterTenSecondsOrOneSecondAfterHide() {
        LuaHost.call("ShowLoadingScene", "Entering table");
        Dialog scene = ShadowDialog.getLatestDialog();
        assertTrue(scene instanceof LoadingSceneDialog);
        assertEquals("Entering table", text(scene));
        // The scene still shows at 9999 ms, and the next millisecond closes it, so the limit is
        // exactly 10000 ms.
        LuaHost.idleFor(9999);
        assertTrue(scene.isShowing());
        LuaHost.idleFor(1);
        assertFalse(scene.isShowing());

        LuaHost.call("ShowLoadingScene", "");
        Dialog second = ShadowDialog.getLatestDialog();
        // Empty text falls back to the lanveria_loading string.
        assertEquals(game.getString(R.string.lanveria_loading), text(second));
        LuaHost.call("HideLoadingScene", null);
        // Hide does not close the scene at once; it closes after a further 1000 ms.
        assertTrue(second.isShowing());
        LuaHost.idleFor(1000);
        assertFalse(second.isShowing());
    }

    @Test
    public void loadingDialogClosesAfterDisplayTimeOrOnHide() {
        // A displayTime of 3000 keeps the dialog open at 2999 ms and closes it at 3000 ms. The
        // dialog cannot be cancelled by the user.
        LuaHost.call("ShowLoadingDialog", "{\"msg\":\"Wait\",\"displayTime\":3000}");
        LoadingDialog dialog = game.mLoadingDialog;
        assertEquals("Wait", text(dialog));
        assertFalse(shadowOf(dialog).isCancelable());
        LuaHost.idleFor(2999);
        assertTrue(dialog.isShowing());
        LuaHost.idleFor(1);
        assertFalse(dialog.isShowing());

        // Without displayTime the dialog stays open until HideLoadingDialog, which also sets
        // mLoadingDialog back to null.
        LuaHost.call("ShowLoadingDialog", "{\"msg\":\"Again\"}");
        dialog = game.mLoadingDialog;
        assertTrue(dialog.isShowing());
        LuaHost.call("HideLoadingDialog", null);
        assertFalse(dialog.isShowing());
        assertNull(game.mLoadingDialog);
    }

    @Test
    public void toastIsLongOnlyWhenLongIsOne() {
        LuaHost.call("ShowToast", "{\"msg\":\"Saved\",\"long\":1}");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // A long value of 2 gives a short toast, so only 1 selects the long duration.
        LuaHost.call("ShowToast", "{\"msg\":\"Quick\",\"long\":2}");
        assertEquals("Quick", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void embeddedWebViewLoadsShowsStateAndPageTalksToLua() {
        LuaHost.call("NewWebView", WEB);
        WebView web = EmbedWebView.instance.getWebView();
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        // The tip from the JSON is shown while the page loads.
        assertEquals("Opening", ((TextView) game.findViewById(R.id.text)).getText().toString());
        web.getWebViewClient().onPageFinished(web, URL);
        LuaHost.idle();
        // Once the page has finished, the R.id.main view is gone and Lua is told state 1.
        assertNull(game.findViewById(R.id.main));
        assertEquals("{\"state\":1}", lua("onWebState"));

        // The page's script interface reads back the mid, money and isKefu given in the JSON.
        WebHanlder page = (WebHanlder) shadowOf(web).getJavascriptInterface(WebHanlder.JS_NAME);
        assertEquals(7, page.getMid());
        assertEquals(900, page.getMoney());
        assertTrue(page.isKefu());
        page.sendFeedback("{\"text\":\"hi\"}");
        page.reSendFeedback("again");
        page.closeTicket("ticket 5");
        // The page's calls reach Lua only after the Lua thread and looper have run, each as an
        // event with the same name and the page's string as its data.
        LuaHost.idle();
        assertEquals("{\"text\":\"hi\"}", lua("sendFeedback"));
        assertEquals("again", lua("reSendFeedback"));
        assertEquals("ticket 5", lua("closeTicket"));

        LuaHost.call("HideEmbedWebView", null);
        assertEquals(View.GONE, web.getVisibility());
        LuaHost.call("ShowEmbedWebView", null);
        assertEquals(View.VISIBLE, web.getVisibility());
        // A comma decimal separator stays out of the script's arguments.
        Locale.setDefault(Locale.GERMANY);
        LuaHost.call("sendGeoLocation", "{\"flag\":1046,\"latitude\":1.5,\"longitude\":2.5}");
        // The flag comes first, then each coordinate with six decimals and a dot, even under the
        // German locale.
        assertEquals("javascript:getGeolocation(1046, 1.500000, 2.500000)", shadowOf(web).getLastLoadedUrl());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(3.25);
        fix.setLongitude(4.75);
        LocationManager locations = game.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // This path reads the last known GPS fix and passes only the two coordinates, without the
        // flag.
        EmbedWebView.instance.getGeoLocation(1046, false);
        assertEquals("javascript:getGeolocation(3.250000, 4.750000)", shadowOf(web).getLastLoadedUrl());
        EmbedWebView.instance.changeWebViewPosAndSize(10, 20, 300, 200);
        View frame = (View) web.getParent();
        // The frame is placed with padding. With x 10 and width 300, the right padding is the
        // screen width minus 310; with y 20 and height 200, the bottom padding is the screen
        // height minus 220.
        assertEquals(EmbedWebView.mScreenWidth - 310, frame.getPaddingRight());
        assertEquals(EmbedWebView.mScreenHeight - 220, frame.getPaddingBottom());
        // The flag comes from Dict rather than from JSON, so the call is made with null.
        Dict.setInt("clientAdCallBack", "flag", 2);
        LuaHost.call("clientAdCallBack", null);
        assertEquals("javascript:clientAdCallBack(2)", shadowOf(web).getLastLoadedUrl());

        LuaHost.call("DelView", null);
        assertNull(EmbedWebView.instance.getWebView());
        // DelView clears the instance's web view and detaches it from its parent.
        assertNull(web.getParent());
    }

    @Test
    public void webViewBackGoesBackInHistoryElseTellsLua() {
        LuaHost.call("NewWebView", WEB);
        WebView web = EmbedWebView.instance.getWebView();
        LuaHost.call("GoBackWebView", null);
        // With no history to go back to, Lua is told State 0 instead.
        assertEquals("{\"State\":0}", lua("GoBackWebViewUrl"));

        // Clears the State 0 event so that the final null check shows that no new event was sent.
        Sys.clear();
        shadowOf(web).pushEntryToHistory(URL);
        LuaHost.call("SetWebViewUrl", "{\"url\":\"http://127.0.0.1/b\"}");
        assertEquals("http://127.0.0.1/b", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("http://127.0.0.1/b");
        // The page shows the back button; it goes back the same way.
        ((WebHanlder) shadowOf(web).getJavascriptInterface(WebHanlder.JS_NAME)).showBackButton(true);
        LuaHost.idle();
        assertEquals(View.VISIBLE, EmbedWebView.instance.getBackBtn().getVisibility());
        EmbedWebView.instance.getBackBtn().performClick();
        LuaHost.idle();
        // With history present, the back button goes back once and Lua hears nothing.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(lua("GoBackWebViewUrl"));
    }

    @Test
    public void badCertificateIsNeverPassedAndQqLinkStaysOutOfThePage() {
        LuaHost.call("NewWebView", WEB);
        WebView web = EmbedWebView.instance.getWebView();
        final List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() {
                answers.add("proceed");
            }

            public void cancel() {
                answers.add("cancel");
            }
        };
        SslCertificate certificate = new SslCertificate("127.0.0.1", "test", (Date) null, (Date) null);
        web.getWebViewClient().onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, URL));
        // Even after the positive button is pressed, the handler only ever gets cancel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LuaHost.idle();
        assertEquals(Arrays.asList("cancel"), answers);

        // The link is intercepted, which returns true, and is started as an activity with the same
        // data.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "mqqopensdkapi://bizAgent/qm/qr?url=x"));
        assertEquals("mqqopensdkapi://bizAgent/qm/qr?url=x", shadowOf(game).getNextStartedActivity().getDataString());
    }

    @Test
    public void kefuFileChooserResultReachesThePage() {
        LuaHost.call("NewWebView", WEB);
        WebView web = EmbedWebView.instance.getWebView();
        final Uri[][] chosen = new Uri[1][];
        web.getWebChromeClient().onShowFileChooser(web, value -> chosen[0] = value, null);
        ShadowActivity.IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
        // The page's file chooser starts ACTION_PICK for result with code 2007. The picked uri
        // reaches the page's callback as a one-element array.
        assertEquals(2007, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri image = Uri.parse("content://media/external/images/1");
        shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, chosen[0][0]);
    }

    @Test
    public void communityAndSecrecyViewsOpenHideAndClose() {
        LuaHost.call("openCommunity", "{\"url\":\"http://127.0.0.1/community\"}");
        LuaHost.call("openSecrecy", "{\"url\":\"http://127.0.0.1/terms\"}");
        View root = game.getWindow().getDecorView();
        View community = (View) webView(root, "http://127.0.0.1/community").getParent();
        View terms = (View) webView(root, "http://127.0.0.1/terms").getParent();
        assertEquals(View.VISIBLE, community.getVisibility());
        assertEquals(View.VISIBLE, terms.getVisibility());

        LuaHost.call("hideWebView", null);
        // hideWebView answers Lua with an empty string and hides both views, but leaves them
        // attached.
        assertEquals("", lua("hideWebView"));
        assertEquals(View.GONE, community.getVisibility());
        assertEquals(View.GONE, terms.getVisibility());

        LuaHost.call("openSecrecy", "{\"url\":\"http://127.0.0.1/terms\"}");
        assertEquals(View.VISIBLE, terms.getVisibility());
        LuaHost.call("closeSecrecy", null);
        // closeSecrecy detaches only the terms view, and the community view stays in the window.
        assertNull(terms.getParent());
        assertNotNull(community.getParent());
    }

    @Test
    public void webPageOpensAndBackKeyClosesItWithoutHistory() {
        LuaHost.call("openWebPage", "{\"url\":\"http://127.0.0.1/page\"}");
        Dialog page = ShadowDialog.getLatestDialog();
        assertNotNull(webView(page.getWindow().getDecorView(), "http://127.0.0.1/page"));
        // With no history in the page, a back key release dismisses the dialog.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(page.isShowing());
    }

    @Test
    public void serviceChatOpensWithPlayerDetailsAndTellsLua() {
        LuaHost.call("enterServiceChat", "{\"url\":\"http://127.0.0.1/chat\",\"mid\":\"7\"}");
        assertEquals("{\"action\":\"enter\",\"status\":1}", lua("onCustomerServiceCallBack"));
        Dialog chat = ShadowDialog.getLatestDialog();
        // The mid is appended to the url as a query parameter.
        assertNotNull(webView(chat.getWindow().getDecorView(), "http://127.0.0.1/chat?mid=7"));
        chat.dismiss();
        LuaHost.idle();
        // Dismissing the chat tells Lua exit with status 1.
        assertEquals("{\"action\":\"exit\",\"status\":1}", lua("onCustomerServiceCallBack"));

        LuaHost.call("enterServiceChat", "{}");
        // Without a url the chat does not open, and Lua is told enter with status 0.
        assertEquals("{\"action\":\"enter\",\"status\":0}", lua("onCustomerServiceCallBack"));
    }

    @Test
    public void openBrowserStartsTheViewer() {
        LuaHost.call("openBrowser", "{\"url\":\"http://127.0.0.1/news\"}");
        // The viewer is started through the application, so its intent is taken from the
        // application's shadow and not from Game's.
        Intent view = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/news", view.getDataString());
    }

    @Test
    public void publicScreenCalls() {
        game.addShortcut();
        game.addShortcut();
        int shortcuts = 0;
        for (Intent sent : shadowOf(game.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                shortcuts++;
                assertEquals(game.getString(R.string.lanveria_app_name), sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
            }
        }
        // Two calls send only one install-shortcut broadcast, so the second call adds nothing.
        assertEquals(1, shortcuts);

        // The status bar height is 24 dp converted to pixels with the display density and rounded.
        assertEquals(Math.round(24 * game.getResources().getDisplayMetrics().density), game.getStatusBarHeight());
        // The test device shows no navigation bar.
        assertEquals(0, game.getNavigationBarHeight());

        game.showdialog();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // showdialog shows this fixed message.
        assertEquals("SD card not found, unable to start the game", shadowOf(alert).getMessage().toString());
    }
}
