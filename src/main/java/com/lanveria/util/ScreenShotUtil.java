/*
 * Screen captures: draws the running activity's window (its decor view) into a bitmap and cuts
 * out the requested rectangle, clipped to the window.
 */
package com.lanveria.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanveria.app.debug.Log;
import com.lanveria.engine.made.AppActivity;

public class ScreenShotUtil {
    private static final String TAG = "ScreenShotUtil";

    /**
     * Bitmap of what the activity shows in x, y, w, h (pixels from the top left), or null when
     * there is no window or the rectangle lies outside it.
     */
    public static Bitmap saveGLPixels(int x, int y, int w, int h, Bitmap.Config config) {
        Activity activity = AppActivity.getInstance();
        if (activity == null || activity.getWindow() == null) {
            Log.e(TAG, "no activity to capture");
            return null;
        }
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth();
        int height = decor.getHeight();
        int left = Math.max(0, x);
        int top = Math.max(0, y);
        int right = Math.min(width, x + w);
        int bottom = Math.min(height, y + h);
        if (right <= left || bottom <= top) {
            Log.e(TAG, "rectangle " + x + "," + y + " " + w + "x" + h + " is outside " + width + "x" + height);
            return null;
        }
        Bitmap shot = Bitmap.createBitmap(right - left, bottom - top, config);
        Canvas canvas = new Canvas(shot);
        canvas.translate(-left, -top);
        decor.draw(canvas);
        return shot;
    }
}
