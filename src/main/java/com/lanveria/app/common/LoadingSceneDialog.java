/*
 * The loading-scene screen Lua shows between scenes (ShowLoadingScene, code 515): a dimmed,
 * not cancelable dialog with a spinner and the tip text. Game closes it on HideLoadingScene or
 * by itself ten seconds after showing.
 */
package com.lanveria.app.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Window;
import android.widget.TextView;

import com.lanveria.engineoverseaqp.main.R;

public class LoadingSceneDialog extends Dialog {

    public LoadingSceneDialog(Context context, String tips) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.dfqp_loading_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        TextView text = (TextView) findViewById(R.id.text);
        text.setText(TextUtils.isEmpty(tips) ? context.getString(R.string.lanveria_loading) : tips);
    }
}
