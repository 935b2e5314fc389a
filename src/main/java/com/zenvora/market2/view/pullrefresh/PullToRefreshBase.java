package com.zenvora.market2.view.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Vertical container of a header, the refreshable view and a footer. Pulling down at the top
 * (when pull refresh is enabled) or up at the bottom (when pull load is enabled) far enough and
 * releasing starts a refresh or a load and tells the listener; the owner ends it with
 * onPullDownRefreshComplete / onPullUpRefreshComplete. Header and footer only show a line of text.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        /** 下拉刷新 */
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        /** 上拉加载更多 */
        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * Direction of the current gesture; set once per gesture, after the touch slop is crossed.
     */
    private static final int PULL_NONE = 0, PULL_DOWN = 1, PULL_UP = 2;

    private T mRefreshableView;
    private LoadingLayout mHeaderLayout;
    private LoadingLayout mFooterLayout;
    private OnRefreshListener<T> mRefreshListener;
    private boolean mPullRefreshEnabled = true;
    private boolean mPullLoadEnabled;
    private boolean mScrollLoadEnabled;
    private boolean mHasMoreData = true;
    private int mTouchSlop;
    /** Drag distance that starts a refresh on release. */
    private int mThreshold;
    private float mDownY;
    private int mPulling = PULL_NONE;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 60 dp in pixels, e.g. 120 px at density 2.
        mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
        mHeaderLayout = new LoadingLayout(context, "下拉刷新");
        mFooterLayout = new LoadingLayout(context, "上拉加载更多");
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mHeaderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Height 0 and weight 1: the view gets whatever height the header and footer leave.
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(mFooterLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Creates the wrapped view; called from the constructor, before subclass fields are set. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the wrapped view shows its top, so a pull down may start. */
    protected abstract boolean isReadyForPullDown();

    /** Whether the wrapped view shows its bottom, so a pull up may start. */
    protected abstract boolean isReadyForPullUp();

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
        mPullRefreshEnabled = pullRefreshEnabled;
    }

    public void setPullLoadEnabled(boolean pullLoadEnabled) {
        mPullLoadEnabled = pullLoadEnabled;
    }

    public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
        mScrollLoadEnabled = scrollLoadEnabled;
    }

    public boolean isScrollLoadEnabled() {
        return mScrollLoadEnabled;
    }

    public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
        mRefreshListener = refreshListener;
    }

    public boolean isPullRefreshing() {
        return mHeaderLayout.getState() == ILoadingLayout.State.REFRESHING;
    }

    public boolean isPullLoading() {
        // Asks getFooterLoadingLayout, so it follows whichever footer a subclass shows the load
        // in.
        return getFooterLoadingLayout().getState() == ILoadingLayout.State.REFRESHING;
    }

    protected boolean hasMoreData() {
        return mHasMoreData;
    }

    /**
     * Starts a pull-down refresh from code after delayMillis, as if the user had pulled; it runs
     * even when pull refresh is disabled. smoothScroll is not used: the header just appears.
     */
    public void doPullRefreshing(boolean smoothScroll, long delayMillis) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                startRefreshing();
            }
        }, delayMillis);
    }

    public void onPullDownRefreshComplete() {
        mHeaderLayout.setState(ILoadingLayout.State.RESET);
    }

    public void onPullUpRefreshComplete() {
        LoadingLayout footer = getFooterLoadingLayout();
        // Without more data the footer keeps its no-more-data text instead of hiding.
        footer.setState(mHasMoreData ? ILoadingLayout.State.RESET : ILoadingLayout.State.NO_MORE_DATA);
    }

    /** With no more data, the footer says so and no further loads start. */
    public void setHasMoreData(boolean hasMoreData) {
        mHasMoreData = hasMoreData;
        getFooterLoadingLayout().setState(hasMoreData ? ILoadingLayout.State.RESET : ILoadingLayout.State.NO_MORE_DATA);
    }

    /** The layout showing the load state; subclasses with their own footer return it. */
    protected LoadingLayout getFooterLoadingLayout() {
        return mFooterLayout;
    }

    protected void startRefreshing() {
        // The state is set before the listener runs, so isPullRefreshing is already true inside it
        // and no new pull can start.
        mHeaderLayout.setState(ILoadingLayout.State.REFRESHING);
        if (mRefreshListener != null) {
            mRefreshListener.onPullDownToRefresh(this);
        }
    }

    protected void startLoading() {
        getFooterLoadingLayout().setState(ILoadingLayout.State.REFRESHING);
        if (mRefreshListener != null) {
            mRefreshListener.onPullUpToRefresh(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                // Each down starts a new gesture, dropping any pull left over from the last one.
                mPulling = PULL_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                // No pull starts while a refresh or load runs; once a direction is decided, later
                // moves do not change it.
                if (mPulling == PULL_NONE && Math.abs(dy) > mTouchSlop && !isPullRefreshing() && !isPullLoading()) {
                    if (dy > 0 && mPullRefreshEnabled && isReadyForPullDown()) {
                        mPulling = PULL_DOWN;
                    } else if (dy < 0 && mPullLoadEnabled && mHasMoreData && isReadyForPullUp()) {
                        mPulling = PULL_UP;
                    }
                }
                break;
        }
        // True takes the rest of the gesture from the child, which gets a cancel; onTouchEvent
        // handles the later events.
        return mPulling != PULL_NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch; keep it to see whether it pulls.
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPulling == PULL_NONE) {
                    // When no child took the down, onInterceptTouchEvent is not called again for
                    // this gesture, so the direction is decided here.
                    onInterceptTouchEvent(ev);
                }
                if (mPulling != PULL_NONE) {
                    // Pulled distance over the threshold: 90 px against 120 px gives 0.75, still
                    // below 1.
                    float scale = Math.abs(ev.getY() - mDownY) / mThreshold;
                    (mPulling == PULL_DOWN ? mHeaderLayout : getFooterLoadingLayout()).onPull(scale);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling != PULL_NONE) {
                    // A cancel never starts a refresh or load, however far the pull went.
                    boolean far = ev.getAction() == MotionEvent.ACTION_UP
                            && Math.abs(ev.getY() - mDownY) >= mThreshold;
                    if (mPulling == PULL_DOWN) {
                        if (far)
                            startRefreshing();
                        else
                            mHeaderLayout.setState(ILoadingLayout.State.RESET);
                    } else {
                        if (far)
                            startLoading();
                        else
                            getFooterLoadingLayout().setState(ILoadingLayout.State.RESET);
                    }
                    // Cleared so the next gesture must cross the slop again.
                    mPulling = PULL_NONE;
                }
                return true;
        }
        // Other actions, such as those of a second pointer, are not taken.
        return false;
    }

    /**
     * A line of text for a header or footer; it takes no room while its state is NONE or RESET.
     */
    protected static class LoadingLayout extends FrameLayout implements ILoadingLayout {

        private TextView mText;
        private String mPullText;
        private State mState = State.NONE;

        public LoadingLayout(Context context, String pullText) {
            super(context);
            mPullText = pullText;
            mText = new TextView(context);
            mText.setGravity(Gravity.CENTER);
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            mText.setPadding(0, pad, 0, pad);
            // Hidden at first, matching state NONE, so the header and footer take no room until a
            // pull.
            mText.setVisibility(GONE);
            addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        @Override
        public int getContentSize() {
            // Height of the text as last laid out; it is 0 before the first layout.
            return mText.getHeight();
        }

        @Override
        public State getState() {
            return mState;
        }

        @Override
        public void setState(State state) {
            mState = state;
            switch (state) {
                case PULL_TO_REFRESH:
                    mText.setText(mPullText);
                    break;
                case RELEASE_TO_REFRESH:
                    mText.setText("松开刷新");
                    break;
                case REFRESHING:
                // A refresh and a load show the same text.
                case LOADING:
                    mText.setText("加载中…");
                    break;
                case NO_MORE_DATA:
                    mText.setText("没有更多数据了");
                    break;
                // NONE and RESET keep the old text; the text is hidden in both.
                default:
                    break;
            }
            mText.setVisibility(state == State.NONE || state == State.RESET ? GONE : VISIBLE);
        }

        @Override
        public void onPull(float scale) {
            // Below 1 the pull is not yet far enough to start anything on release.
            setState(scale < 1 ? State.PULL_TO_REFRESH : State.RELEASE_TO_REFRESH);
        }
    }
}
