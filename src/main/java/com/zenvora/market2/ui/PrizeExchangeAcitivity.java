/*
 * Shows one prize (from the "info" extra) with the user's balance, collects delivery details and
 * claims the prize after an SMS code check. Requesting a code (tag 1) starts a 120-second
 * countdown on the request button. Submitting first verifies the code (tag 2). Only if that
 * succeeds and the balance covers the prize does it ask whether to save the address as default,
 * then send the claim (tag 0). onResponse routes each reply by its Tag. The countdown uses a
 * Timer, the UI thread and a Handler that share the count field.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.makeramen.RoundedImageView;
import com.zenvora.market2.R;
import com.zenvora.market2.model.BaseBean;
import com.zenvora.market2.model.PrizeBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.SharedPreferencesHelper;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.util.ViewHelper;

import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

public class PrizeExchangeAcitivity extends AsyncActivity implements View.OnClickListener, TextWatcher {
    private PrizeBean.PrizeInfo mInfo;
    private TextView tv_prize_name;
    private TextView tv_prize_price;
    private TextView tv_balance;
    private RoundedImageView iv_icon;

    private EditText et_name;
    private EditText et_address;
    private EditText et_phonenum;
    private EditText et_qqnum;
    /**
     * Set to 1 when the default-address dialog returns position 0, otherwise 0, and sent as the
     * "is_save" body field of the claim.
     */
    private int is_save = 0;

    private EditText edt_check_code;
    private TextView tv_get_check_code;
    private TextView tv_btn;
    private LinearLayout ll_name;
    private LinearLayout ll_address;
    private LinearLayout ll_phone;
    private LinearLayout ll_qq;
    private LinearLayout ll_check_code;
    private DialogHelper.ThreeButtonDialog dialog;
    /**
     * Built in the tag-2 response and kept as a field so the dialog listener can add "is_save" to
     * it later before posting the claim.
     */
    private RequestParams params;

    // seconds left before a new verification code may be requested
    private int count = MAX_TIME;
    public static final int MAX_TIME = 120;

    /**
     * Non-null only while a countdown runs; stopLoop cancels them and sets both back to null.
     */
    private Timer timer;
    private TimerTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_commit_info);
        // Precondition: the starting intent must carry a PrizeBean.PrizeInfo under the "info"
        // extra, because initData reads it without a null check.
        mInfo = (PrizeBean.PrizeInfo) getIntent().getExtras().get("info");
        setTitle("兑换奖品");
        setLeft(R.drawable.slt_ic_back);
        initViews();
        initData();
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }

    private void initViews() {
        tv_prize_name = find(R.id.tv_prize_name);
        tv_prize_price = find(R.id.tv_prize_price);
        tv_balance = find(R.id.tv_balance);
        iv_icon = find(R.id.iv_icon);
        et_name = find(R.id.et_name);
        et_address = find(R.id.et_address);
        et_phonenum = find(R.id.et_phonenum);
        et_qqnum = find(R.id.et_qqnum);
        ll_name = find(R.id.ll_name);
        ll_address = find(R.id.ll_address);
        ll_phone = find(R.id.ll_phone);
        ll_qq = find(R.id.ll_qq);
        ll_check_code = find(R.id.ll_check_code);
        tv_btn = find(R.id.tv_btn);
        tv_btn.setOnClickListener(this);
        tv_get_check_code = findViewById(R.id.tv_get_check_code);
        tv_get_check_code.setOnClickListener(this);
        et_name.addTextChangedListener(this);
        et_address.addTextChangedListener(this);
        et_phonenum.addTextChangedListener(this);
        et_qqnum.addTextChangedListener(this);
        edt_check_code = findViewById(R.id.edt_check_code);
        edt_check_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An enabled get-code button means no code is pending: before the first request,
                // after a failed send, or after the countdown ends. In that state submit stays
                // disabled. Otherwise exactly six characters enable it; for example, five
                // characters or seven characters disable it.
                if (tv_get_check_code.isEnabled()) {
                    tv_btn.setEnabled(false);
                } else {
                    if (s.length() == 6) {
                        tv_btn.setEnabled(true);
                    } else {
                        tv_btn.setEnabled(false);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (tv_balance == null) {
            tv_balance = find(R.id.tv_balance);
        }
        // A score of -1 is shown as 0, so the balance text never reads negative.
        if (User.getUserInfo().getScore() == -1) {
            tv_balance.setText("0U币");
        } else {
            tv_balance.setText(NumberFormat.getIntegerInstance().format(User.getUserInfo().getScore()) + "U币");
        }
    }

    private void initData() {
        tv_prize_name.setText(mInfo.getName());
        tv_prize_price.setText(NumberFormat.getIntegerInstance().format(mInfo.getConsume()) + "U币");
        // onResume runs after onCreate and rewrites this text, including the -1 case.
        tv_balance.setText(NumberFormat.getIntegerInstance().format(User.getUserInfo().getScore()) + "U币");
        // A null or empty icon gets the blank placeholder instead of a network load.
        if (TextUtils.isEmpty(mInfo.getIcon())) {
            iv_icon.setImageResource(R.drawable.ic_blank_bg);
        } else {
            ViewHelper.display(iv_icon, mInfo.getIcon());
        }
        setInputLayout();
    }

    private void setInputLayout() {
        ll_phone.setVisibility(View.VISIBLE);
        ll_qq.setVisibility(View.VISIBLE);
        ll_name.setVisibility(View.VISIBLE);
        ll_address.setVisibility(View.VISIBLE);
        ll_check_code.setVisibility(View.VISIBLE);
        // For a logged-in user the fields are pre-filled from the stored profile. The phone field
        // is locked, which keeps the number sent for code checking equal to the stored number the
        // code was sent to.
        if (User.isLogin()) {
            et_name.setText(User.getUserInfo().getReceiver());
            et_address.setText(User.getUserInfo().getDetail_address());
            et_phonenum.setText(User.getUserInfo().getPhone());
            et_phonenum.setEnabled(false);
            et_qqnum.setText(User.getUserInfo().getQq());
        }
    }

    /**
     * Both checks write the same button, so the second one decides the final state. That result
     * depends on name, address, phone and the code text, as judged by T.verifyString.
     */
    private void checkInput() {
        if (T.verifyString(et_qqnum.getText().toString(), et_phonenum.getText().toString(), edt_check_code.getText().toString())) {
            tv_btn.setEnabled(true);
        } else {
            tv_btn.setEnabled(false);
        }
        if (T.verifyString(et_name.getText().toString(), et_address.getText().toString(), et_phonenum.getText().toString(), edt_check_code.getText().toString())) {
            tv_btn.setEnabled(true);
        } else {
            tv_btn.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Asks the server to text a code to the stored phone (tag 1). The button is disabled
            // with a waiting label until the reply either starts the countdown or restores the
            // button.
            case R.id.tv_get_check_code:
                RequestParams sendCodeParams = new RequestParams();
                sendCodeParams.addBodyParameter("op", "send");
                sendCodeParams.addBodyParameter("phone", User.getUserInfo().getPhone());
                addRequestPost("http://www.market.example/app_api/check_user", sendCodeParams, Tag.create(1)).request();
                tv_get_check_code.setEnabled(false);
                tv_get_check_code.setText("正在获取...");
                showPbar();
                break;

            // Submit only verifies the code (tag 2); the claim is sent later from that reply. The
            // button stays disabled until a watched field changes again.
            case R.id.tv_btn:
                String phoneCode = edt_check_code.getText().toString().trim();
                RequestParams checkCodeParams = new RequestParams();
                checkCodeParams.addBodyParameter("op", "check_code");
                checkCodeParams.addBodyParameter("phone", et_phonenum.getText().toString().trim());
                checkCodeParams.addBodyParameter("code", phoneCode);
                addRequestPost("https://www.market.example/app_api/reset_password/", checkCodeParams, Tag.create(2)).request();
                tv_btn.setEnabled(false);
                break;


        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Every edit to name, address, phone or QQ re-runs checkInput. The code field has its own
     * watcher instead.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        checkInput();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);
        Tag tag = (Tag) data.getTag();
        BaseBean mBean;
        // Tag.what selects the step: 0 is the prize claim, 1 is sending the SMS code, 2 is
        // checking the code.
        switch (tag.what) {

            case 0:
                mBean = New.parse(data.getContent(), BaseBean.class);
                if (mBean.isSuccess()) {
                    T.toast("兑换成功");
                    // The finish dialog cannot be cancelled. Its first button closes the dialog
                    // and this screen; its second opens MyExchangeActivity and leaves this screen
                    // open.
                    final DialogHelper dh = new DialogHelper(this);
                    dh.setCancel(false);
                    dh.setGravity(Gravity.CENTER);
                    dh.setAnimation(R.style.DialogExitAnim);
                    dh.setView(R.layout.dialog_exchange_finish);
                    dh.setViewValue(R.id.tv_text01, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dh.dismiss();
                            finish();
                        }
                    });
                    dh.setViewValue(R.id.tv_text02, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(PrizeExchangeAcitivity.this, MyExchangeActivity.class));
                            dh.dismiss();

                        }
                    });
                    dh.show();
                    // Increments the "myConvert_invar" counter while it is zero or below; once it
                    // is positive, it sets the "myMarket_dot" flag instead.
                    if (SharedPreferencesHelper.getInt("myConvert_invar", 0, true) <= 0) {
                        T.increaseCount("myConvert_invar");
                    } else {
                        SharedPreferencesHelper.putBoolean("myMarket_dot", true);
                    }
                    // Reloads the user's data by uid so the stored score can change after the
                    // claim.
                    T.updateUserInfo(User.getUserInfo().getUid());
                } else {
                    T.toast(mBean.getMsg());
                }
                break;
            case 1:
                mBean = New.parse(data.getContent(), BaseBean.class);
                // On success, the button stays disabled while the countdown runs. Only the handler
                // re-enables it when the count reaches zero.
                if (mBean.isSuccess()) {
                    hidePbar();
                    startTime();
                    T.toast("短信验证码已发送！");
                    tv_get_check_code.setEnabled(false);
                } else {
                    hidePbar();
                    // On failure, the button is restored at once so the user can ask again.
                    tv_get_check_code.setEnabled(true);
                    tv_get_check_code.setText("获取验证码");
                    T.toast(mBean.getMsg());
                }
                break;

            case 2:
                BaseBean result = New.parse(data.getContent(), BaseBean.class);
                if (result.isSuccess()) {
                    // The balance check is local and runs only after the code passes. For example,
                    // a score of 500 against a consume of 800 shows the low-balance toast and
                    // sends nothing.
                    if (User.getUserInfo().getScore() < mInfo.getConsume()) {
                        T.toast("您的U币账户余额不足，快去赚取U币吧！");
                    } else {
                        params = new RequestParams();
                        params.addBodyParameter("id", mInfo.getId());
                        params.addBodyParameter("uid", User.getUserInfo().getUid());
                        params.addBodyParameter("token", T.getToken());
                        params.addBodyParameter("phone", et_phonenum.getText().toString());
                        params.addBodyParameter("qq", et_qqnum.getText().toString());
                        params.addBodyParameter("address", et_address.getText().toString());
                        params.addBodyParameter("name", et_name.getText().toString());
                        dialog = new DialogHelper.ThreeButtonDialog(this, "友情提示", "确认", "取消");
                        dialog.setMessage("是否将当前地址信息设为默认地址信息").show();
                        dialog.setOnButtonClickListener(new DialogHelper.ThreeButtonDialog.OnButtonClickListener() {
                            @Override
                            public void onClick(View v, int position) {
                                // Position 0 sends is_save=1 and any other button sends 0; the
                                // claim is posted in either case.
                                if (position == 0) {
                                    is_save = 1;
                                } else {
                                    is_save = 0;
                                }
                                params.addBodyParameter("is_save", "" + is_save);
                                addRequestPost("https://www.market.example/app_api/get_prize/", params, Tag.create(0), false).request();
                                dialog.dismiss();
                            }
                        });
                    }
                } else {
                    T.toast(result.getMsg());
                }
                break;
        }

    }

    /**
     * Calls stopLoop first, so at most one timer runs. Ticks start after 1000 ms and repeat every
     * 1000 ms. Each tick moves to the UI thread, posts the pre-decrement value of count and then
     * lowers count.
     */
    private void startTime() {
        stopLoop();
        task = new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.arg1 = count--;
                        handler.sendMessage(msg);
                    }
                });
            }
        };
        timer = new Timer();
        timer.schedule(task, 1000, 1000);
    }

    /**
     * Can be called when no timer exists; it only cancels a timer that is present.
     */
    private void stopLoop() {
        if (timer != null) {
            timer.purge();
            timer.cancel();
        }
        timer = null;
        task = null;
    }

    /**
     * Trace from 120: the first tick posts arg1=120 and leaves count at 119, so the label shows
     * 119. The tick that posts arg1=0 leaves count at -1; this branch then stops the timer, resets
     * count to 120 and re-enables the button.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (msg.arg1 == 0) {
                        stopLoop();
                        count = MAX_TIME;
                        tv_get_check_code.setEnabled(true);
                        tv_get_check_code.setText("重新获取验证码");
                    } else {
                        tv_get_check_code.setText(count + "");
                    }
                    break;
            }
        }
    };
}
