/*
 * The QR scan screen (request 4102): reads camera preview frames, decodes each with ZXing and
 * finishes with RESULT_OK and the text in extra "result" on the first code found. Back leaves it
 * with RESULT_CANCELED.
 */
package com.lanveria.entity.QRUtil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanveria.app.debug.Log;
import com.lanveria.engineoverseaqp.main.R;

import java.util.EnumMap;
import java.util.Map;

public class QRScanActivity extends Activity implements ScanCamera.FrameCallback {
    private static final String TAG = "QRScanActivity";
    public static final String EXTRA_RESULT = "result";
    /**
     * Requested preview size handed to ScanCamera; onPreviewFrame builds its source from the width
     * and height each frame reports, not from these.
     */
    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 480;

    /**
     * One reader serves every frame; the finally in onPreviewFrame resets it after each attempt.
     */
    private final QRCodeReader mReader = new QRCodeReader();
    private final Map<DecodeHintType, Object> mHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    private ScanCamera mCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        TextView hint = new TextView(this);
        hint.setText(R.string.images_scan_hint);
        hint.setTextColor(Color.WHITE);
        root.addView(hint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        setContentView(root);
        // TRY_HARDER makes ZXing spend more time per frame looking for a code, in exchange for
        // finding it in poorer images.
        mHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        mCamera = new ScanCamera(FRAME_WIDTH, FRAME_HEIGHT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Preview runs only between onResume and onPause, so frames arrive only while the screen
        // is in front.
        mCamera.startPreview(this);
    }

    @Override
    protected void onPause() {
        mCamera.stopPreview();
        super.onPause();
    }

    public void onPreviewFrame(byte[] luminance, int width, int height) {
        // Once a code is found finish() has been called; frames still arriving are dropped here,
        // so only the first decoded text is returned.
        if (isFinishing()) {
            return;
        }
        // The crop is the whole frame, from 0,0 at full width and height, and the image is not
        // mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0,
                width, height, false);
        try {
            // decode throws a ReaderException when no readable QR code is in the frame, which
            // lands in the catch below.
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)), mHints);
            Log.d(TAG, "decoded " + result.getText());
            mCamera.stopPreview();
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, result.getText()));
            finish();
        } catch (ReaderException e) {
            // No code in this frame: wait for the next one.
        } finally {
            mReader.reset();
        }
    }
}
