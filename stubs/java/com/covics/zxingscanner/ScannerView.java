// Stand-in for zxingscanner's ScannerView: no camera; decode(frame) reads a frame handed to it.
package com.covics.zxingscanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.covics.zxingscanner.camera.CameraManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class ScannerView extends View {
    private OnDecodeCompletionListener listener;

    public ScannerView(Context context) {
        super(context);
    }

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDecodeListener(OnDecodeCompletionListener l) {
        listener = l;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Scans the centre of frame, at most MAX_FRAME_WIDTH x MAX_FRAME_HEIGHT, and reports a
     * found code to the listener.
     */
    public void decode(Bitmap frame) {
        int w = frame.getWidth(), h = frame.getHeight();
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        int cw = Math.min(w, CameraManager.MAX_FRAME_WIDTH);
        int ch = Math.min(h, CameraManager.MAX_FRAME_HEIGHT);
        LuminanceSource source = new RGBLuminanceSource(w, h, pixels)
                .crop((w - cw) / 2, (h - ch) / 2, cw, ch);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            if (listener != null) {
                listener.onDecodeCompletion(result.getBarcodeFormat().toString(), result.getText(), frame);
            }
        } catch (NotFoundException e) {
            // no code in this frame
        }
    }
}
