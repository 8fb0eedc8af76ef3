/*
 * Stand-in for the Facebook SDK's ShareDialog: a local share. show checks the content (a link
 * needs an http or https URL, a photo share at least one picture, each with a bitmap) and
 * returns as the share screen's activity result through the registered CallbackManager: success,
 * an error for bad content, or cancel when the activity has gone.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

/**
 * Checks the content and answers on the main thread through the registered CallbackManager, as an
 * activity result under REQUEST_CODE; unlike the Facebook SDK's dialog, show opens no share
 * screen, so the answer never depends on a user's choice.
 */
public class ShareDialog {
    public static final int REQUEST_CODE = 0xFB02;
    private final Activity activity;
    private CallbackManager callbackManager;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class || contentType == SharePhotoContent.class;
    }

    public void registerCallback(CallbackManager manager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager = manager;
        manager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                } else if (data.hasExtra("error")) {
                    callback.onError(new FacebookException(data.getStringExtra("error")));
                } else {
                    callback.onSuccess(new Sharer.Result());
                }
            }
        });
    }

    public void show(ShareLinkContent content) {
        Uri url = content.getContentUrl();
        boolean web = url != null && ("http".equals(url.getScheme()) || "https".equals(url.getScheme()));
        post(web ? null : "The link to share must be an http or https URL");
    }

    public void show(SharePhotoContent content) {
        String error = content.getPhotos().isEmpty() ? "A photo share needs at least one photo" : null;
        for (SharePhoto photo : content.getPhotos()) {
            if (photo.getBitmap() == null) {
                error = "A photo to share has no bitmap";
            }
        }
        post(error);
    }

    private void post(final String error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent data = new Intent();
                if (error != null) {
                    data.putExtra("error", error);
                }
                int resultCode = activity.isFinishing() ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
                if (callbackManager != null) {
                    callbackManager.onActivityResult(REQUEST_CODE, resultCode, data);
                }
            }
        });
    }
}
