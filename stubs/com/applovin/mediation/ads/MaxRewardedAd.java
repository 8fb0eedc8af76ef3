/*
 * Stand-in for AppLovin MAX's MaxRewardedAd: a plain local ad. loadAd takes LOAD_MS and fails
 * when the device has no connected network; a loaded ad is ready until shown. showAd opens a
 * full-screen ad screen for PLAY_MS, then completes, rewards and hides it; closing it early hides
 * it without a reward; showing an ad that is not ready fails. Every listener call is on the main
 * thread. One ad per ad unit and activity.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Loading, showing and rewarding all run as posts to the main-thread handler, so the loading,
 * ready and screen flags change only there. Ready is volatile so that isReady sees its latest
 * value from any thread. The map holds one ad per unit id, so asking for the same unit with
 * another activity replaces the earlier ad.
 */
public class MaxRewardedAd {
    public static final long LOAD_MS = 1000;
    public static final long PLAY_MS = 15000;
    private static final Map<String, MaxRewardedAd> sAds = new HashMap<String, MaxRewardedAd>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final Activity activity;
    private MaxRewardedAdListener listener;
    private volatile boolean ready;
    private boolean loading;
    private Dialog screen;

    private MaxRewardedAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = sAds.get(adUnitId);
        if (ad == null || ad.activity != activity) {
            ad = new MaxRewardedAd(adUnitId, activity);
            sAds.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAd() {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (loading || ready || screen != null) {
                    return;
                }
                loading = true;
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                        if (info == null || !info.isConnected()) {
                            listener.onAdLoadFailed(adUnitId, new MaxError(MaxError.NO_NETWORK, "No network connection"));
                        } else {
                            ready = true;
                            listener.onAdLoaded(new MaxAd(adUnitId, null));
                        }
                    }
                }, LOAD_MS);
            }
        });
    }

    public void showAd(final String placement) {
        main.post(new Runnable() {
            @Override
            public void run() {
                final MaxAd ad = new MaxAd(adUnitId, placement);
                if (!ready || screen != null || activity.isFinishing()) {
                    listener.onAdDisplayFailed(ad, new MaxError(MaxError.NOT_READY, "The ad is not ready"));
                    return;
                }
                ready = false;
                final Dialog shown = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                TextView view = new TextView(activity);
                view.setGravity(Gravity.CENTER);
                view.setText("Ad" + (placement == null ? "" : ": " + placement));
                shown.setContentView(view);
                shown.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        screen = null;
                        listener.onAdHidden(ad);
                    }
                });
                screen = shown;
                shown.show();
                listener.onAdDisplayed(ad);
                listener.onRewardedVideoStarted(ad);
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (screen == shown) {
                            listener.onRewardedVideoCompleted(ad);
                            // The reward here is always an empty label with amount zero, where the
                            // AppLovin SDK passes the reward configured for the ad unit.
                            listener.onUserRewarded(ad, new MaxReward("", 0));
                            shown.dismiss();
                        }
                    }
                }, PLAY_MS);
            }
        });
    }
}
