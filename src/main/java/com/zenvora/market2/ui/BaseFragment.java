/*
 * Gives fragments a common title bar. onViewCreated looks up the optional title, left, right and
 * progress views, wires both buttons to overridable hooks, and applies the stored title and right
 * background. setTitle and setRight store their value and reapply it, so they work both before and
 * after the view exists. The class also forwards service binding and UI-thread posting to the host
 * activity, and reads typed values from the arguments bundle.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvora.market2.R;
import com.zenvora.market2.model.User;

/**
 * Fragment基类：标题(作为页签名，布局中有标题栏时也显示在栏上)、标题栏按钮、参数读取
 */
public class BaseFragment extends Fragment {

    private CharSequence mTitle;
    /**
     * Background resource of the right button. It is 0 until setRight is called, and
     * setBackgroundResource with 0 removes the background.
     */
    private int rRight = 0;
    private TextView v_title;
    private TextView v_left;
    private TextView v_right;
    private ProgressBar v_progress;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Compares against the found views by identity, routing each click to the left or
            // right hook and ignoring clicks from any other view.
            if (v == v_left) {
                onLeftClick(v);
            } else if (v == v_right) {
                onRightClick(v);
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        v_title = view.findViewById(R.id.v_title);
        v_left = view.findViewById(R.id.v_left);
        v_right = view.findViewById(R.id.v_right);
        v_progress = view.findViewById(R.id.v_progress);
        if (v_left != null) {
            v_left.setOnClickListener(clickListener);
        }
        if (v_right != null) {
            v_right.setOnClickListener(clickListener);
        }
        // Applies a title or right background that was set before the view existed.
        resetActionbar();
    }

    private void resetActionbar() {
        // Each view may be missing from the layout, or not yet looked up before onViewCreated, so
        // every access here is null-checked.
        if (v_title != null) {
            v_title.setText(mTitle);
        }
        if (v_right != null) {
            v_right.setBackgroundResource(rRight);
        }
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        resetActionbar();
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public void setRight(int res) {
        rRight = res;
        resetActionbar();
    }

    public void onLeftClick(View v) {
    }

    public void onRightClick(View v) {
    }

    public void hideTitle() {
        v_title.setVisibility(View.GONE);
    }

    /**
     * 进度条与右按钮在同一位置，显示一个就隐藏另一个
     */
    public void showPbar() {
        v_progress.setVisibility(View.VISIBLE);
        v_right.setVisibility(View.GONE);
    }

    public void hidePbar() {
        v_progress.setVisibility(View.GONE);
        v_right.setVisibility(View.VISIBLE);
    }

    /**
     * 登录用户改变时，由所在的Activity通知
     */
    public void onUserChanged(User user) {
    }

    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // getActivity returns null once the fragment is detached, so these forwarders only work
        // while it is attached.
        return getActivity().bindService(service, conn, flags);
    }

    public void unbindService(ServiceConnection conn) {
        getActivity().unbindService(conn);
    }

    public void runOnUiThread(Runnable action) {
        getActivity().runOnUiThread(action);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T find(int id) {
        return (T) getView().findViewById(id);
    }

    /**
     * setArguments中传入的参数，没有时为null
     */
    public Object getValue(String key) {
        return getValue(key, null);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, T defValue) {
        // Returns defValue both when there are no arguments and when the key is missing. A key
        // stored with a null value returns null, not defValue.
        Bundle args = getArguments();
        if (args == null || !args.containsKey(key)) {
            return defValue;
        }
        // The cast is unchecked, so a wrong T only shows up as a ClassCastException where the
        // caller assigns the result.
        return (T) args.get(key);
    }
}
