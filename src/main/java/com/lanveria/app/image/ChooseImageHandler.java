/*
 * Pictures that Lua asks for: UploadHeadImage (813) and UploadQuestionImage (814) pick or take a
 * picture, crop it to the JSON's width x height and upload it to the JSON's url; chooseImage
 * (1246) picks or takes one, scales it to at most maxSize on its longer side and keeps it for
 * uploadFeedbackImage. A dialog offers the camera (4097, after the camera permission) or the
 * gallery (4098). Crops go to the system crop screen: small ones return the bitmap itself (4099,
 * the binder cannot carry more), larger ones write a file (69); without a crop screen the picture
 * is cropped here. Pictures land in the user images folder; Lua gets {flag, imagePath, response}
 * under the upload's current event name (HandlerManager.kUploadHeadImage/kUploadQuestionImage,
 * which upLoadFileCallBack may have renamed) or {flag, imagePath} under chooseImage's event.
 */
package com.lanveria.app.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.engineoverseaqp.main.Game;
import com.lanveria.engineoverseaqp.main.GameActivity;
import com.lanveria.engineoverseaqp.main.R;
import com.lanveria.util.ImageTools;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseImageHandler {
    private static final String TAG = "ChooseImageHandler";
    public static final int REQUEST_TAKE_PHOTO = 4097;
    public static final int REQUEST_PICK_PHOTO = 4098;
    public static final int REQUEST_CROP_BITMAP = 4099;
    public static final int REQUEST_CROP_FILE = 69;
    private static final int MAX_RETURNED_PIXELS = 256 * 256;
    private static final List<String> NOT_FORM_FIELDS = Arrays.asList("url", "width", "height", "upLoadFileCallBack");
    private static final int KIND_HEAD = 0;
    private static final int KIND_QUESTION = 1;
    private static final int KIND_FEEDBACK = 2;
    private static ChooseImageHandler sInstance;

    private Activity mActivity;
    private int mKind;
    private String mEvent;
    private JSONObject mParams = new JSONObject();
    private File mPhotoFile;
    private File mCropFile;
    private String mChosenPath = "";

    public static synchronized ChooseImageHandler getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new ChooseImageHandler();
        }
        if (activity != null) {
            sInstance.mActivity = activity;
        }
        return sInstance;
    }

    public void startUploadHeadImage(Bundle bundle) {
        start(KIND_HEAD, bundle);
    }

    public void startUploadQuestionImage(Bundle bundle) {
        start(KIND_QUESTION, bundle);
    }

    public void startUploadFeedbackImage(Bundle bundle) {
        start(KIND_FEEDBACK, bundle);
    }

    /** The picture chooseImage kept last ("" before any). */
    String getChosenImagePath() {
        return mChosenPath;
    }

    private void start(int kind, Bundle bundle) {
        mKind = kind;
        mEvent = bundle.getString("callLuaEvent");
        try {
            mParams = new JSONObject(bundle.getString("data"));
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, "bad parameter for " + mEvent);
            fail();
            return;
        }
        String[] items = {mActivity.getString(R.string.images_take_photo), mActivity.getString(R.string.images_pick_photo)};
        new AlertDialog.Builder(mActivity)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            if (mActivity instanceof Game) {
                                ((Game) mActivity).requestPermissionCamera();
                            } else {
                                doTakePhoto();
                            }
                        } else {
                            pickFromGallery();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        fail();
                    }
                })
                .show();
    }

    /** Opens the camera, which writes the photo into a cache file shared through the FileProvider. */
    public void doTakePhoto() {
        mPhotoFile = cacheFile("photo_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, shareUri(mPhotoFile));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startForResult(intent, REQUEST_TAKE_PHOTO);
    }

    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startForResult(intent, REQUEST_PICK_PHOTO);
    }

    public void onTakePhotoFinish(Intent data) {
        if ((mPhotoFile == null || mPhotoFile.length() == 0) && data != null) {
            // Some cameras ignore EXTRA_OUTPUT and return only a thumbnail.
            Bitmap thumbnail = data.getParcelableExtra("data");
            if (thumbnail != null && mPhotoFile != null) {
                ImageTools.savePng(thumbnail, mPhotoFile);
            }
        }
        if (mPhotoFile == null || mPhotoFile.length() == 0) {
            fail();
            return;
        }
        crop(shareUri(mPhotoFile));
    }

    public void onPickPhotoFromGalleryFinish(Intent data) {
        if (data == null || data.getData() == null) {
            fail();
            return;
        }
        crop(data.getData());
    }

    /** The small crop: the cropped bitmap comes back in the "data" extra. */
    public void onSaveBitmap(Intent data) {
        Bitmap bitmap = data == null ? null : (Bitmap) data.getParcelableExtra("data");
        if (bitmap == null && data != null && data.getData() != null) {
            bitmap = decode(data.getData(), 0, 0);
        }
        finish(bitmap == null ? null : scale(bitmap, width(), height()));
    }

    /** The large crop: the crop screen wrote the file it was given (or names its own). */
    public void handleCropResult(Intent data) {
        Uri uri = mCropFile != null && mCropFile.length() > 0 ? Uri.fromFile(mCropFile)
                : (data != null ? data.getData() : null);
        Bitmap bitmap = uri == null ? null : decode(uri, width(), height());
        finish(bitmap == null ? null : scale(bitmap, width(), height()));
    }

    private void crop(Uri source) {
        if (mKind == KIND_FEEDBACK) {
            int max = mParams.optInt("maxSize", 1024);
            Bitmap bitmap = decode(source, max, max);
            finish(bitmap == null ? null : fit(bitmap, max));
            return;
        }
        int w = width();
        int h = height();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", w);
        intent.putExtra("aspectY", h);
        intent.putExtra("outputX", w);
        intent.putExtra("outputY", h);
        intent.putExtra("scale", true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (intent.resolveActivity(mActivity.getPackageManager()) == null) {
            Bitmap bitmap = decode(source, w, h);
            finish(bitmap == null ? null : scale(bitmap, w, h));
            return;
        }
        if (w * h <= MAX_RETURNED_PIXELS) {
            intent.putExtra("return-data", true);
            startForResult(intent, REQUEST_CROP_BITMAP);
        } else {
            mCropFile = cacheFile("crop_" + System.currentTimeMillis() + ".png");
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, shareUri(mCropFile));
            intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
            startForResult(intent, REQUEST_CROP_FILE);
        }
    }

    /** Keeps the final picture, then uploads it (head, question) or hands it to Lua (chooseImage). */
    private void finish(Bitmap bitmap) {
        if (bitmap == null) {
            fail();
            return;
        }
        String prefix = mKind == KIND_HEAD ? "head_" : (mKind == KIND_QUESTION ? "question_" : "feedback_");
        final File file = new File(imageFolder(mActivity), prefix + System.currentTimeMillis() + ".png");
        if (!ImageTools.savePng(bitmap, file)) {
            fail();
            return;
        }
        if (mKind == KIND_FEEDBACK) {
            mChosenPath = file.getPath();
            HandlerManager.getHandlerManager().luaCallEventOnLuaThread(mEvent, imageResult(1, file.getPath(), null));
            return;
        }
        final int kind = mKind;
        final JSONObject params = mParams;
        new Thread(new Runnable() {
            public void run() {
                String response = null;
                try {
                    response = UploadFeedbackImage.upload(params.optString("url"), file, params, NOT_FORM_FIELDS);
                } catch (IOException e) {
                    Log.e(TAG, "upload of " + file + " failed: " + e);
                }
                HandlerManager.getHandlerManager().luaCallEventOnLuaThread(uploadEvent(kind), imageResult(response != null ? 1 : 0, file.getPath(), response));
            }
        }, "uploadImage").start();
    }

    private void fail() {
        HandlerManager.getHandlerManager().luaCallEventOnLuaThread(mKind == KIND_FEEDBACK ? mEvent : uploadEvent(mKind), imageResult(0, "", null));
    }

    private static String uploadEvent(int kind) {
        return kind == KIND_HEAD ? HandlerManager.kUploadHeadImage : HandlerManager.kUploadQuestionImage;
    }

    /** The answer {flag, imagePath[, response]} of a pick or an upload. */
    static Map<String, Object> imageResult(int flag, String imagePath, String response) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("flag", flag);
        map.put("imagePath", imagePath);
        if (response != null) {
            map.put("response", response);
        }
        return map;
    }

    private void startForResult(Intent intent, int requestCode) {
        try {
            mActivity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "nothing answers " + intent.getAction() + ": " + e);
            fail();
        }
    }

    private int width() {
        return mParams.optInt("width", mKind == KIND_HEAD ? 200 : 640);
    }

    private int height() {
        return mParams.optInt("height", mKind == KIND_HEAD ? 200 : 640);
    }

    private File cacheFile(String name) {
        File dir = new File(mActivity.getCacheDir(), "images");
        dir.mkdirs();
        return new File(dir, name);
    }

    private Uri shareUri(File file) {
        return FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", file);
    }

    /** The user images folder (GameActivity's image path), else files/images; QRUtil saves there too. */
    public static File imageFolder(Activity activity) {
        if (activity instanceof GameActivity && !TextUtils.isEmpty(((GameActivity) activity).getImagePath())) {
            return new File(((GameActivity) activity).getImagePath());
        }
        return new File(activity.getFilesDir(), "images");
    }

    /** Decodes uri, subsampled while both sides stay at least minW x minH (0: full size). */
    private Bitmap decode(Uri uri, int minW, int minH) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = mActivity.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int sample = 1;
            while (minW > 0 && options.outWidth / (sample * 2) >= minW && options.outHeight / (sample * 2) >= minH) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = mActivity.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException | SecurityException | NullPointerException e) {
            Log.e(TAG, "cannot read " + uri + ": " + e);
            return null;
        }
    }

    /** The centre of bitmap with the w:h aspect, scaled to w x h. */
    private static Bitmap scale(Bitmap bitmap, int w, int h) {
        if (bitmap.getWidth() == w && bitmap.getHeight() == h) {
            return bitmap;
        }
        int srcW = bitmap.getWidth();
        int srcH = bitmap.getHeight();
        int cropW = Math.min(srcW, srcH * w / h);
        int cropH = Math.min(srcH, srcW * h / w);
        Bitmap centre = Bitmap.createBitmap(bitmap, (srcW - cropW) / 2, (srcH - cropH) / 2, Math.max(1, cropW), Math.max(1, cropH));
        return Bitmap.createScaledBitmap(centre, w, h, true);
    }

    /** bitmap scaled down so that its longer side is at most max. */
    private static Bitmap fit(Bitmap bitmap, int max) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= max) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * max / longer),
                Math.max(1, bitmap.getHeight() * max / longer), true);
    }
}
