/*
 * Loads a picture file scaled down by a power of two, and writes bitmaps back to disk as JPEG
 * files.
 */
package com.zenvora.market2.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 上传前的图片处理：按尺寸缩小读取、压缩保存
 */
public class PictureUtils {

    /**
     * 读取图片，按2的倍数缩小到不小于reqWidth x reqHeight
     */
    public static Bitmap getSmallBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the image size into options and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        // Doubles the factor while the halved size still covers both limits. For a 4000x3000 file
        // with a 1000x1000 request, the factor becomes 2 (2000x1500), then stops because 4 would
        // give 1000x750 and fail the height.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 以JPEG(质量80)保存到path
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
