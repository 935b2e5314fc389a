/*
 * Shows an image scaled to fit inside the view and centred while the scale type is MATRIX, and
 * reports taps on it. fitImage recomputes the matrix whenever the drawable or the view size
 * changes, because either can happen first and no fit is possible while the size is zero. Touches
 * are consumed, and an up event close to the down point counts as a tap.
 */
package com.zenvora.market2.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * Full-screen picture: the image is fitted into the view and centred (also under the MATRIX
 * scale type), and a tap on it tells the listener.
 */
public class MyImageView extends ImageView {

    /** Told when the image is tapped. */
    public interface onImageTouchedListener {
        void onImageTouched();
    }

    private onImageTouchedListener mListener;
    private float mDownX, mDownY;

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnImageTouchedListener(onImageTouchedListener listener) {
        mListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private void fitImage() {
        Drawable d = getDrawable();
        // Other scale types are left to ImageView's own scaling.
        if (d == null || getWidth() == 0 || getHeight() == 0 || getScaleType() != ScaleType.MATRIX)
            return;
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                // Returning true on down is what makes the view receive the matching up event.
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // A tap is an up event within the touch slop of the down point on both axes; a
                // drag that ends farther away is ignored.
                if (mListener != null && Math.abs(event.getX() - mDownX) < slop
                        && Math.abs(event.getY() - mDownY) < slop) {
                    mListener.onImageTouched();
                }
                return true;
        }
        // Moves and cancels fall through to ImageView's own handling.
        return super.onTouchEvent(event);
    }
}
