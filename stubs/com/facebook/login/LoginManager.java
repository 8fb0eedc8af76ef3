/*
 * Stand-in for the Facebook SDK's LoginManager: a local sign-in. The device's account (an id made
 * once and kept in the SDK's store) is signed in with a new token valid for 60 days, and the
 * result comes back as the sign-in screen's activity result through the registered
 * CallbackManager: success, cancel when the activity has gone, error when the SDK is not set up.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Nothing leaves the device here. logInWithReadPermissions makes the user id and token itself on
 * the main thread and hands them to the manager last given to registerCallback, so no callback is
 * called until registerCallback has run.
 */
public class LoginManager {
    public static final int REQUEST_CODE = 0xFB01;
    private static final long TOKEN_LIFE = TimeUnit.DAYS.toMillis(60);
    private static LoginManager sInstance;
    private final SecureRandom random = new SecureRandom();
    private CallbackManager callbackManager;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager manager, final FacebookCallback<LoginResult> callback) {
        callbackManager = manager;
        manager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                } else if (data.hasExtra("error")) {
                    callback.onError(new FacebookException(data.getStringExtra("error")));
                } else {
                    AccessToken token = new AccessToken(data.getStringExtra("token"),
                            data.getStringExtra("user_id"), data.getLongExtra("expires", 0));
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    /**
     * The permissions are ignored here, where the Facebook SDK asks the user to grant them.
     */
    public void logInWithReadPermissions(final Activity activity, final Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent data = new Intent();
                try {
                    SharedPreferences store = FacebookSdk.store();
                    String userId = store.getString("user_id", null);
                    if (userId == null) {
                        userId = String.valueOf(100000000000000L + (random.nextLong() >>> 1) % 900000000000000L);
                        store.edit().putString("user_id", userId).commit();
                    }
                    byte[] bytes = new byte[24];
                    random.nextBytes(bytes);
                    StringBuilder token = new StringBuilder("EAA");
                    for (byte b : bytes) {
                        token.append(String.format("%02x", b & 0xff));
                    }
                    data.putExtra("user_id", userId).putExtra("token", token.toString())
                            .putExtra("expires", System.currentTimeMillis() + TOKEN_LIFE);
                } catch (FacebookException e) {
                    data.putExtra("error", e.getMessage());
                }
                int resultCode = activity.isFinishing() ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
                if (callbackManager != null) {
                    callbackManager.onActivityResult(REQUEST_CODE, resultCode, data);
                }
            }
        });
    }
}
