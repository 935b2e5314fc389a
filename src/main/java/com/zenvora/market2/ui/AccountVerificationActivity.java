/*
 * Verifies a phone number by SMS code before a password reset. Tapping the get-code view posts op
 * "send" with tag 0. A successful reply starts a 120-second Timer countdown; each tick hops to the
 * UI thread and reaches the handler, which redraws the button and re-enables it at zero. Tapping
 * next posts op "check_code" with a six-digit code under tag 1, and a successful reply opens
 * ResetPWDActivity with the phone and closes this screen. When the "from" extra equals
 * KEY_ACCOUNTINFO, the phone field stays locked throughout.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.R;
import com.zenvora.market2.model.BaseBean;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;

import java.util.Timer;
import java.util.TimerTask;

public class AccountVerificationActivity extends AsyncActivity implements
		View.OnClickListener {
	/**
	 * Countdown length in seconds, at one tick per second; count is also reset to this value after
	 * each run.
	 */
	public static final int MAX_TIME = 120;
	/**
	 * Compared with the "from" extra; a match means the phone number arrived fixed and must not be
	 * edited here.
	 */
	public static final String KEY_ACCOUNTINFO = "Account";
	private EditText edt_phone;
	private EditText edt_check_code;
	private TextView tv_get_check_code;
	private TextView tv_next;
	/**
	 * Seconds left; each timer tick decrements it, and it goes back to MAX_TIME when the countdown
	 * ends.
	 */
	private int count = MAX_TIME;
	private TimerTask task;
	private Timer timer;// 定时器 用于倒计时
	/**
	 * Created on the thread that builds the activity, so these view updates run on the UI thread.
	 * Message 0 carries in arg1 the count before its decrement. With count at 120, the first tick
	 * sends 120 but shows 119. The tick whose arg1 is 0 stops the timer, resets count and lets the
	 * user ask for a new code.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (msg.arg1 == 0) {
					stopLoop();
					count = MAX_TIME;
					tv_get_check_code.setEnabled(true);
					edt_phone.setFocusable(true);
					tv_get_check_code.setText("重新获取验证码");
				} else {
					tv_get_check_code.setText("" + count);
				}
				break;
			}
		};
	};
	/**
	 * Phone number from the intent, overwritten with the field's text on each get-code tap and
	 * sent with the check request.
	 */
	private String username;
	private String from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_findpassword);
		setTitle("账号验证");
		setLeft(R.drawable.ic_back_normal);
		username = getIntent().getStringExtra("username");
		from = getIntent().getStringExtra("from");
		initView();
	}

	private void initView() {
		edt_phone = findViewById(R.id.edt_phone);
		edt_phone.setOnClickListener(this);
		edt_check_code = findViewById(R.id.edt_check_code);
		edt_check_code.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Applies only when the phone is editable. With an empty code and no countdown
				// running, focus returns to the phone field. Once a code is typed or a countdown
				// runs, the phone is locked, so the code is checked against the number it was sent
				// to.
				if (!KEY_ACCOUNTINFO.equals(from)) {
					String str = edt_check_code.getText().toString().trim();
					if (TextUtils.isEmpty(str)) {
						if (tv_get_check_code.isEnabled())
						{
							edt_phone.setFocusable(true);
							edt_phone.setFocusableInTouchMode(true);
							edt_phone.requestFocus();
							edt_phone.findFocus();
						} else {
							edt_phone.setFocusable(false);
						}
					} else {
						edt_phone.setFocusable(false);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		if (!TextUtils.isEmpty(username)) {
			edt_phone.setText(username);
			edt_phone.setSelection(username.length());
		}
		if (KEY_ACCOUNTINFO.equals(from)) {
			edt_phone.setFocusable(false);
		} else {
			edt_phone.setFocusable(true);
		}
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
		switch (v.getId()) {
		case R.id.tv_get_check_code:// 获取验证码
			username = edt_phone.getText().toString().trim();
			// Only an 11-digit number is sent; no other format check is made here.
			if (username.length() != 11) {
				T.toast("手机号码位数不正确");
			} else {
				tv_get_check_code.setText("正在获取...");
				showPbar();
				// Locks the phone and disables the button at once, so a second tap cannot send
				// again while the request is pending.
				edt_phone.setFocusable(false);
				RequestParams params = new RequestParams();
				params.addBodyParameter("op", "send");
				params.addBodyParameter("phone", username);
				addRequestPost("https://www.market-api.example/app_api/reset_password/", params, 0, false).request();
				tv_get_check_code.setEnabled(false);
			}
			break;
		case R.id.edt_phone:
			// The phone field is unfocusable while a code is pending or when the number arrived
			// fixed, so a tap only explains that the user must go back.
			if (!edt_phone.isFocusable()) {
				T.toast("验证过程中需更改手机号，请回退");
			} else {
				edt_phone.setFocusableInTouchMode(true);
				edt_phone.requestFocus();
				edt_phone.findFocus();
			}
			break;
		case R.id.tv_next:
			String phoneCode = edt_check_code.getText().toString().trim();
			// Exactly six characters are required before the check request goes out.
			if (phoneCode.length() != 6) {
				T.toast("验证码位数不对");
			} else {
				RequestParams checkParams = new RequestParams();
				checkParams.addBodyParameter("op", "check_code");
				// Uses the number captured at the last get-code tap (or the intent extra), not the
				// field's current text.
				checkParams.addBodyParameter("phone", username);
				checkParams.addBodyParameter("code", phoneCode);
				addRequestPost("https://www.market-api.example/app_api/reset_password/", checkParams, 1, false)
						.request();
			}
			break;
		}
	}

	private void startTime() {
		// Cancels any earlier timer first, so two countdowns never decrement count together.
		stopLoop();
		task = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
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
		// The first tick comes after one second, then one every second.
		timer.schedule(task, 1000, 1000);
	}

	/**
	 * 功能说明：关闭循环任务
	 */
	private void stopLoop() {
		if (timer != null) {
			// A cancelled Timer cannot be rescheduled, so startTime always builds a new one after
			// this runs.
			timer.purge();
			timer.cancel();
		}
		timer = null;
		task = null;
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		int tag = (Integer) data.getTag();
		switch (tag) {
		case 0:// 获取验证码时的响应码
			BaseBean bean = New.parse(data.getContent(), BaseBean.class);
			hidePbar();
			// The countdown starts only after the server reports the SMS as sent.
			if (bean != null && bean.isSuccess()) {
				startTime();
				T.toast("短信验证码已发送！");
				tv_get_check_code.setEnabled(false);
			} else {
				tv_get_check_code.setEnabled(true);
				// On failure the button and phone field return to their starting state, keeping
				// the phone locked when it arrived fixed.
				edt_phone.setFocusable(!KEY_ACCOUNTINFO.equals(from));
				tv_get_check_code.setText("获取验证码");
				if (bean != null) T.toast(bean.getMsg());
			}
			break;
		case 1:
			BaseBean result = New.parse(data.getContent(), BaseBean.class);
			// A null parse result leaves the screen unchanged and shows no message.
			if (result != null && result.isSuccess()) {
				Intent intent = new Intent(this, ResetPWDActivity.class);
				intent.putExtra("username", username);
				startActivity(intent);
				finish();
			} else if (result != null) {
				T.toast(result.getMsg());
			}
			break;
		}
	}
}
