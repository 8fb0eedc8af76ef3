/*
 * Stand-in for the device camera that the QR scan screen reads. There is no camera here: the lens
 * "sees" the picture last given to setScene (nothing given: an even grey scene), and every frame,
 * ten a second on the main looper, is that scene fitted into the frame as the camera's luminance
 * (Y) plane, the first plane of an NV21 preview frame.
 */
package com.lanveria.entity.QRUtil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

public class ScanCamera {
    public interface FrameCallback {
        void onPreviewFrame(byte[] luminance, int width, int height);
    }

    private static final long FRAME_MS = 100;
    private static Bitmap sScene;

    private final int mWidth;
    private final int mHeight;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private FrameCallback mCallback;
    private final Runnable mFrame = new Runnable() {
        public void run() {
            if (mCallback == null) {
                return;
            }
            mCallback.onPreviewFrame(capture(), mWidth, mHeight);
            if (mCallback != null) {
                mHandler.postDelayed(this, FRAME_MS);
            }
        }
    };

    /** What the lens is pointed at from now on; null for the empty grey scene. */
    public static synchronized void setScene(Bitmap scene) {
        sScene = scene;
    }

    public ScanCamera(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void startPreview(FrameCallback callback) {
        mCallback = callback;
        mHandler.removeCallbacks(mFrame);
        mHandler.postDelayed(mFrame, FRAME_MS);
    }

    public void stopPreview() {
        mCallback = null;
        mHandler.removeCallbacks(mFrame);
    }

    private byte[] capture() {
        Bitmap frame = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.GRAY);
        Bitmap scene;
        synchronized (ScanCamera.class) {
            scene = sScene;
        }
        if (scene != null) {
            float scale = Math.min(mWidth / (float) scene.getWidth(), mHeight / (float) scene.getHeight());
            int w = (int) (scene.getWidth() * scale);
            int h = (int) (scene.getHeight() * scale);
            int left = (mWidth - w) / 2;
            int top = (mHeight - h) / 2;
            canvas.drawBitmap(scene, null, new Rect(left, top, left + w, top + h), null);
        }
        int[] pixels = new int[mWidth * mHeight];
        frame.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
        byte[] y = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int luma = ((66 * Color.red(c) + 129 * Color.green(c) + 25 * Color.blue(c) + 128) >> 8) + 16;
            y[i] = (byte) luma;
        }
        return y;
    }
}
