package com.zenvora.market2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * Detail panel of the game screen. Pulling it down at its top by a third of the header's height
 * (the image pager behind it) and releasing "turns" it away: the listener then hides the panel to
 * show the header.
 */
public class PullGameDetailView extends ScrollView {

    /** Told when the panel is pulled down far enough to be turned away. */
    public interface OnTurnListener {
        void onTurn();
    }

    private OnTurnListener mOnTurnListener;
    private View mHeader;
    private float mDownY;
    private boolean mPulling;

    public PullGameDetailView(Context context) {
        super(context);
    }

    public PullGameDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTurnListener(OnTurnListener listener) {
        mOnTurnListener = listener;
    }

    public void setHeader(View header) {
        mHeader = header;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                // A pull only counts when the touch starts with the panel scrolled to its top.
                mPulling = getScrollY() == 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the content has scrolled, the rest of the gesture is a scroll and cannot
                // turn the panel.
                if (getScrollY() != 0)
                    mPulling = false;
                break;
            case MotionEvent.ACTION_UP:
                if (mPulling && mHeader != null && mOnTurnListener != null
                        && ev.getY() - mDownY > mHeader.getHeight() / 3f) {
                    mPulling = false;
                    mOnTurnListener.onTurn();
                    // The release reaches the scroll view as a cancel, so it does not fling or
                    // click.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
