/*
 * Sets the frame rate that the engine view draws at (SETFPS/fps from Lua); values below 1 are
 * ignored.
 */
package com.lanveria.entity.common;

import com.lanveria.app.debug.Log;
import com.lanveria.engine.made.AppActivity;

public class FPSController {
    public static void setFPS(int fps) {
        if (fps < 1) {
            return;
        }
        AppActivity.getInstance().getGLView().mFrameRate = fps;
        Log.d("FPSController", "fps " + fps);
    }
}
