/*
 * Wraps one Dialog per instance, built in one of three ways: a plain untitled dialog with a
 * transparent window, a translucent full-screen layout that shows at once, or a system alert with
 * one confirm button. The chaining setters and lookups work on the root stored by setView, so
 * setView must come before them. Two static parts hold shared state: a single loading dialog that
 * hidePbarDialog clears, and ThreeButtonDialog, which remembers the last instance created.
 */
package com.zenvora.market2.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 对话框工具：自定义布局的对话框、提示框、加载框和带按钮的确认框
 */
public class DialogHelper {

    /**
     * 全局唯一的加载框
     */
    private static ProgressDialog mPbarDialog;

    private Dialog mDialog;
    /**
     * The root that every id lookup searches. It stays null until setView is called, and the alert
     * constructor never sets it.
     */
    private View mView;

    public DialogHelper(Context context) {
        this(context, 0);
    }

    /**
     * @param theme 对话框样式，0为默认
     */
    public DialogHelper(Context context, int theme) {
        mDialog = new Dialog(context, theme);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * 全屏显示引导布局，clickClose为true时点击任意处关闭
     */
    public DialogHelper(Context context, int layout, boolean clickClose) {
        // The translucent full-screen theme, combined with the decor view as the click target,
        // lets any tap close the layout when clickClose is true.
        this(context, android.R.style.Theme_Translucent_NoTitleBar);
        setView(layout);
        if (clickClose) {
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        show();
    }

    /**
     * 显示带标题和"确定"按钮的提示框
     */
    public DialogHelper(Context context, String title, CharSequence message) {
        // The dialog is already showing when the constructor returns. The confirm button has a
        // null listener, so pressing it only dismisses the dialog.
        mDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("确定", null).show();
    }

    /**
     * 布局加载到对话框内，保留布局根View的宽高设置
     */
    public DialogHelper setView(int layout) {
        mDialog.setContentView(layout);
        // The decor view is the window's top view, so lookups reach every view of the inflated
        // layout.
        mView = mDialog.getWindow().getDecorView();
        return this;
    }

    public DialogHelper setView(View view) {
        mView = view;
        mDialog.setContentView(view);
        return this;
    }

    /**
     * 是否可以用返回键或点击外部取消
     */
    public DialogHelper setCancel(boolean cancel) {
        mDialog.setCancelable(cancel);
        // Both flags take the same value, so the dialog is either fully cancelable or not
        // cancelable at all.
        mDialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public DialogHelper setGravity(int gravity) {
        mDialog.getWindow().setGravity(gravity);
        return this;
    }

    /**
     * @param style 窗口动画样式
     */
    public DialogHelper setAnimation(int style) {
        mDialog.getWindow().setWindowAnimations(style);
        return this;
    }

    /**
     * 点击id对应的View时关闭对话框
     */
    public DialogHelper setOnClickClose(int id) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return this;
    }

    /**
     * 见{@link ViewHelper#setViewValue(View, Object)}
     */
    public DialogHelper setViewValue(int id, Object value) {
        ViewHelper.setViewValue(findViewById(id), value);
        return this;
    }

    /**
     * 文本框中的文字
     */
    public String getViewValue(int id) {
        // Throws ClassCastException if the id does not belong to a TextView or a subclass of it
        // such as EditText.
        return ((TextView) findViewById(id)).getText().toString();
    }

    public View findViewById(int id) {
        return mView.findViewById(id);
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public static void showPbarDialog(Context context) {
        // Dismisses any earlier loading dialog first, so only one is ever tracked and none is left
        // without a reference.
        hidePbarDialog();
        // The dialog is indeterminate and cancelable. If the user closes it with back, the static
        // field keeps holding it until hidePbarDialog runs.
        mPbarDialog = ProgressDialog.show(context, null, "加载中...", true, true);
    }

    public static void hidePbarDialog() {
        if (mPbarDialog != null) {
            mPbarDialog.dismiss();
            mPbarDialog = null;
        }
    }

    /**
     * 带标题、提示文字和若干按钮(最多三个)的对话框，按钮按传入顺序编号0、1、2
     */
    public static class ThreeButtonDialog {

        /**
         * 最近创建的对话框
         */
        private static Dialog mLast;

        private Dialog mDialog;
        private TextView tv_message;
        private OnButtonClickListener mListener;

        public interface OnButtonClickListener {
            void onClick(View v, int position);
        }

        public ThreeButtonDialog(Context context, String title, String... buttons) {
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            tv_message = new TextView(context);
            tv_message.setPadding(30, 20, 30, 20);
            root.addView(tv_message);
            LinearLayout row = new LinearLayout(context);
            for (int i = 0; i < buttons.length; i++) {
                // Copied into a final local so that each click listener reports its own index.
                final int position = i;
                Button button = new Button(context);
                button.setText(buttons[i]);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks that come before setOnButtonClickListener are ignored. A click
                        // never dismisses the dialog, so the listener has to call dismiss itself.
                        if (mListener != null) {
                            mListener.onClick(v, position);
                        }
                    }
                });
                // Width 0 with weight 1 gives every button an equal share of the row's width.
                row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            root.addView(row);
            mDialog = new Dialog(context);
            mDialog.setTitle(title);
            mDialog.setContentView(root);
            // Each new instance overwrites this field, so getDialog returns only the newest
            // dialog, whether or not it is shown.
            mLast = mDialog;
        }

        public ThreeButtonDialog setMessage(CharSequence message) {
            tv_message.setText(message);
            return this;
        }

        public void setOnButtonClickListener(OnButtonClickListener listener) {
            mListener = listener;
        }

        public void show() {
            mDialog.show();
        }

        public void dismiss() {
            mDialog.dismiss();
        }

        public static Dialog getDialog() {
            return mLast;
        }
    }
}
