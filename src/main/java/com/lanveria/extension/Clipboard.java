/*
 * The system clipboard as plain text for Lua: init keeps the service, setText puts a text clip,
 * getText reads the current clip as text ("" when there is none), clean empties it.
 */
package com.lanveria.extension;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

public class Clipboard {
    private static ClipboardManager sManager;
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
        sManager = (ClipboardManager) sContext.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static void setText(String text) {
        if (sManager != null) {
            sManager.setPrimaryClip(ClipData.newPlainText("text", text == null ? "" : text));
        }
    }

    public static String getText() {
        if (sManager == null || !sManager.hasPrimaryClip()) {
            return "";
        }
        ClipData clip = sManager.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        CharSequence text = clip.getItemAt(0).coerceToText(sContext);
        return text == null ? "" : text.toString();
    }

    public static void clean() {
        if (sManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            sManager.clearPrimaryClip();
        } else {
            sManager.setPrimaryClip(ClipData.newPlainText("", ""));
        }
    }
}
