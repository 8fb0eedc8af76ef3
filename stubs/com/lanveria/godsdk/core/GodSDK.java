/*
 * Stand-in for the GodSDK core (the maker's account, billing, push, analytics and share SDK): init,
 * its quit dialog, release, the channel symbol and its debug log. The modules answer on the main thread, after the call that asked, as the SDK does.
 * This stand-in is the oversea build: pay modes 12 (checkout), 883 (Huawei HMS) and 431 (WeChat),
 * login tags guest, google and huaweioversea; sign-in and billing are local (see GodSDKAccount,
 * GodSDKIAP).
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SDKListener;

public class GodSDK {
    public interface IGodSDKIterator<T> {
        boolean hasNext();

        T next();
    }

    /**
     * The SDK's log, written only in debug mode.
     */
    public class Debugger {
        public void d(String msg) {
            if (mDebug) {
                Log.d("GodSDK", String.valueOf(msg));
            }
        }
    }

    static final String CHANNEL_SYMBOL = "oversea";
    private static final Handler sMain = new Handler(Looper.getMainLooper());
    private static GodSDK sInstance;
    private static Context sAppContext;

    private SDKListener mListener;
    private boolean mDebug;
    private final Debugger mDebugger = new Debugger();

    public static synchronized GodSDK getInstance() {
        if (sInstance == null) {
            sInstance = new GodSDK();
        }
        return sInstance;
    }

    public static String getChannelSymbol(Context context) {
        return CHANNEL_SYMBOL;
    }

    public void setSDKListener(SDKListener listener) {
        mListener = listener;
    }

    public void setDebugMode(boolean debug) {
        mDebug = debug;
    }

    public Debugger getDebugger() {
        return mDebugger;
    }

    /**
     * Answers onInitSuccess (none of the local modules needs the lent request codes); its message is "checkout" when the
     * checkout pay mode is present, telling the app to hand over its IAP listener.
     */
    public boolean initSDK(Activity activity, IGodSDKIterator<Integer> requestCodes) {
        sAppContext = activity.getApplicationContext();
        final String msg = GodSDKIAP.getInstance().getSupportingPmodes().contains(GodSDKIAP.PMODE_CHECKOUT) ? "checkout" : "";
        mDebugger.d("initSDK " + msg);
        post(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onInitSuccess(new CallbackStatus(0, 0, msg, null));
                }
            }
        });
        return true;
    }

    /**
     * This build shows its own quit dialog, so the app must call quit instead of closing itself.
     */
    public boolean isQuitRequired() {
        return true;
    }

    /**
     * The quit dialog: confirm answers onQuitSuccess, cancel or back answers onQuitCancel.
     */
    public void quit(final Activity activity) {
        post(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage("Quit the game?")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (mListener != null) {
                                    mListener.onQuitSuccess(new CallbackStatus(0, 0, "quit", null));
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (mListener != null) {
                                    mListener.onQuitCancel(new CallbackStatus(1, 0, "quit cancelled", null));
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Ends the SDK: no listener; initSDK starts it again.
     */
    public void release(Activity activity) {
        mDebugger.d("release");
        mListener = null;
    }

    static void post(Runnable r) {
        sMain.post(r);
    }

    /**
     * The SDK's own store on the device, kept in the app's private preferences.
     */
    static SharedPreferences store(Context context, String name) {
        Context c = context != null ? context : sAppContext;
        return c.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static Debugger log() {
        return getInstance().mDebugger;
    }
}
