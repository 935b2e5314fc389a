/*
 * Second step of creating a new linked account: it sends an SMS code to the stored phone number,
 * then submits that code with the chosen name and the current login's stored password, uid and
 * token. Tapping the get-code view posts op=send with tag 0x00, and a successful reply starts a
 * Timer that counts down on that view and re-enables it at the end. Tapping next posts
 * op=checkcode with tag 0x01; on success the reply's msg is stored under the token key and the
 * screen finishes with result 0x01, which UpgradActivity forwards. count is changed only on the UI
 * thread, because the timer posts its work through runOnUiThread.
 */
package com.zenvora.market2.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.R;
import com.zenvora.market2.model.BaseBean;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.SharedPreferencesHelper;
import com.zenvora.market2.util.T;

import java.util.Timer;
import java.util.TimerTask;

public class UpgradVerificationActivity extends AsyncActivity implements View.OnClickListener{

    private String phone;


    public static final String KEY_ACCOUNTINFO = "Account";
    private EditText edt_check_code;
    private TextView tv_get_check_code;
    private TextView tv_next;

    private String password_72G;
    private String uid_72G;

    private String username_Yuu1;

    /**
     * Seconds before the get-code view is re-enabled, and count restarts from this value after
     * each countdown.
     */
    public static final int MAX_TIME = 120;
    private int count = MAX_TIME;
    private TextView tv_remind;

    /**
     * 循环计时器
     */
    private TimerTask task;
    private Timer timer;
    // 使用Handler控制UI的更新操作
    private Handler handler = new Handler() {
        // Receives one 0x00 message per second. Because arg1 is count before its decrement, the
        // first tick shows 119 from 120 and the tick with arg1 1 shows 0. The next tick, with arg1
        // 0, stops the loop, resets count and re-enables the view.
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0x00:
                    if (msg.arg1 == 0) {
                        stopLoop();
                        // Reset so the next startTime counts down from the full MAX_TIME again.
                        count = MAX_TIME;
                        tv_get_check_code.setEnabled(true);
                        tv_get_check_code.setText("重新获取验证码");
                    } else {
                        // 显示剩余秒数
                        tv_get_check_code.setText(count+"");
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_upgrad_verify);
        setTitle("安全验证");
        setLeft(R.drawable.ic_back_normal);

        username_Yuu1 = getIntent().getExtras().getString("username");

        password_72G = SharedPreferencesHelper.getString("password_72G", "0");
        uid_72G = SharedPreferencesHelper.getString("uid_72G", "0");

        initView();
    }

    private void initView() {
        // The phone is the login name saved under username_72G, and the masking below needs at
        // least seven characters; for 13812345678 it shows 138****5678.
        phone = SharedPreferencesHelper.getString("username_72G","0");
        // 手机号中间部分用****遮盖
        String newMessageInfo = "*获取验证码，对手机<font color='red'>"+ phone.substring(0,3) +"****"
                + phone.substring(7)+"</font>进行安全验证";
        tv_remind = find(R.id.tv_remind);
        tv_remind.setText(Html.fromHtml(newMessageInfo));

        edt_check_code = findViewById(R.id.edt_check_code);
        tv_get_check_code = findViewById(R.id.tv_get_check_code);
        tv_next = findViewById(R.id.tv_next);

        tv_next.setClickable(false);
        tv_next.setOnClickListener(this);
        tv_get_check_code.setOnClickListener(this);
    }
    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_get_check_code:
                RequestParams params = new RequestParams();
                params.addBodyParameter("op", "send");
                params.addBodyParameter("phone", phone);
                // Tag 0x00; the view is disabled at once so repeated taps send no more requests
                // while this one is pending, and it stays disabled until the countdown ends or the
                // send fails.
                addRequestPost("https://www.appmarket.example/app_api/check_user", params, 0x00).request();
                tv_get_check_code.setEnabled(false);
                tv_get_check_code.setText("正在获取...");
                showPbar();
                break;
            case R.id.tv_next:
                String phoneCode = edt_check_code.getText().toString().trim();
                RequestParams params1 = new RequestParams();
                params1.addBodyParameter("op", "checkcode");
                params1.addBodyParameter("code", phoneCode);
                params1.addBodyParameter("phone", phone);
                params1.addBodyParameter("username", username_Yuu1);
                // Sends the same Base64-encoded stored password that UpgradActivity sent to
                // check_user, with the uid and a token read fresh from preferences.
                params1.addBodyParameter("pwd", T.encodeBASE64(password_72G));
                params1.addBodyParameter("app_uid", uid_72G);
                String token_72G = SharedPreferencesHelper.getString("token_72G","0");
                params1.addBodyParameter("token", token_72G);
                addRequestPost("https://www.appmarket.example/app_api/check_user", params1, 0x01).request();
                break;
        }
    }

    private void startTime() {
        // Cancels any running timer first, so a second successful send cannot leave two timers
        // decrementing count.
        stopLoop();
        task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, and moving to the UI thread keeps
                // count and the view updates on one thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = Message.obtain();
                        msg.what = 0x00;
                        // Post-decrement means arg1 carries the value before subtraction, so the
                        // handler's zero check fires one tick after the view shows 0.
                        msg.arg1 = count--;
                        handler.sendMessage(msg);
                    }
                });
            }
        };

        timer = new Timer();
        // The first tick comes after one second, then one every second until stopLoop.
        timer.schedule(task, 1000, 1000);// 1s后执行task,经过1s再次执行
    }

    /**
     * 停止计时器
     */
    private void stopLoop() {
        // Does nothing to a null timer, so it can run before any countdown exists. Both fields are
        // cleared so startTime always builds a new Timer, because a cancelled Timer cannot be
        // rescheduled.
        if (timer != null) {
            timer.purge();
            timer.cancel();
        }
        timer = null;
        task = null;
    }

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);
        int tag = (int) data.getTag();
        switch (tag){
            case 0x00:  //发送验证码
                BaseBean bean = New.parse(data.getContent(), BaseBean.class);
                // On success the progress bar is hidden and the countdown keeps the view disabled;
                // on failure the view is re-enabled for another try.
                if (bean.isSuccess()){
                    hidePbar();
                    startTime();
                    T.toast("短信验证码已发送！");
                    tv_get_check_code.setEnabled(false);
                } else {
                    tv_get_check_code.setEnabled(true);
                    T.toast(bean.getMsg());
                }

                break;
            case 0x01:
                BaseBean result = New.parse(data.getContent(), BaseBean.class);
                if (result.isSuccess()) {
                    T.toast("验证成功");

                    // The msg of a successful reply is stored as the value under the token key,
                    // which is a different key from the token_72G read earlier.
                    SharedPreferencesHelper.putString("token",result.getMsg(),true);

                    // 0x01 is the result UpgradActivity checks before finishing itself as well.
                    setResult(0x01);
                    finish();
                } else {
                    T.toast(result.getMsg());
                }
                break;
        }
    }
}
