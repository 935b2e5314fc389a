// Stand-in for zxingscanner's OnDecodeCompletionListener.
package com.covics.zxingscanner;

import android.graphics.Bitmap;

public interface OnDecodeCompletionListener {
    void onDecodeCompletion(String barcodeFormat, String barcode, Bitmap bitmap);
}
