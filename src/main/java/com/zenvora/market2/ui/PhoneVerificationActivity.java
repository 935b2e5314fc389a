/*
 * Collects a phone number and a six-digit code, asks the server to send a code, then submits the
 * code either to verify the phone or, when the launching intent's "type" extra is BIND_PHONE, to
 * bind it. Requests tagged 0 send the code and requests tagged 1 submit it, and onResponse
 * branches on that tag. A successful send disables the send button and starts a one-second Timer
 * whose ticks drive the main-thread Handler countdown. A successful submit logs the user in
 * through User.login and closes the screen.
 */
package com.zenvora.market2.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.model.BaseBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.model.UserBean;
import com.zenvora.market2.util.L;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;

import java.util.Timer;
import java.util.TimerTask;

public class PhoneVerificationActivity extends AsyncActivity implements OnClickListener {

	/**
	 * Values of the "type" intent extra. CHECK_PHONE is the default when the extra is absent.
	 */
	public static final int CHECK_PHONE	= 0x01;
	public static final int BIND_PHONE	= 0x02;
	
	public static final int MAX_TIME	= 60;

	private TextView v_complete;

	private EditText edt_phone;
	private EditText edt_check_code;
	private TextView tv_get_check_code;
	
	/**
	 * Seconds left on the resend countdown. It is decremented once per tick and reset to MAX_TIME
	 * when the countdown ends.
	 */
	private int count = MAX_TIME;
	private Timer timer;
	private TimerTask task;
	/**
	 * The Handler shows count, which has already been decremented, while arg1 carries the value
	 * from before the decrement. With count at 60, the first tick sends arg1 60 and shows 59. The
	 * tick that shows 0 sent arg1 1. The next tick sends arg1 0, which stops the timer and
	 * restores the button.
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
					tv_get_check_code.setText("获取验证码");
				} else {
					tv_get_check_code.setText("" + count);
				}
				break;
			}
		}
	};
	
	private int type = CHECK_PHONE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_phoneverification);
		setTitle("手机号验证");
		setLeft(R.drawable.slt_ic_back);
		initViews();
		type = getIntent().getIntExtra("type", CHECK_PHONE);
		setRequest(App.getInstance().getRequest());
	}
	

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_get_check_code:
			String phone = edt_phone.getText().toString().trim();
			// Only the trimmed length is checked, so any 11 characters pass.
			if (phone.length() != 11) {
				T.toast("手机号码位数不正确");
			} else {
				RequestParams mParams = new RequestParams();
				mParams.addBodyParameter("op", "getPhoneCode");
				mParams.addBodyParameter("phone", phone);
				addRequestPost("https://mobileapi.gamestore.example/index.php?tp=andv4/newregister", mParams, 0, false).request();
			}
			break;
		case R.id.v_complete:
			String checkCode = edt_check_code.getText().toString().trim();
			// The code must be exactly six characters after trimming.
			if (checkCode.length() != 6) {
				T.toast("验证码位数不对");
			} else {
				// Both branches use tag 1, so onResponse handles bind and verify results the same
				// way.
				if (type == BIND_PHONE) {
					RequestParams mParams = new RequestParams();
					mParams.addBodyParameter("op", "logbind");
					mParams.addBodyParameter("vercode", checkCode);
					addRequestPost("https://mobileapi.gamestore.example/index.php?tp=andv4/newlogin", mParams, 1, false).request();
				} else {
					RequestParams mParams = new RequestParams();
					mParams.addBodyParameter("op", "verPhoneCode");
					mParams.addBodyParameter("code", checkCode);
					addRequestPost("https://mobileapi.gamestore.example/index.php?tp=andv4/newregister", mParams, 1, false).request();
				}
			}
			break;
		}
	}
	
	
	/**
	 * stopLoop runs first so that a second successful send cannot leave two timers both
	 * decrementing count. The first tick comes after one second. TimerTask runs on the Timer's own
	 * thread, so runOnUiThread moves the read and decrement of count onto the main thread, where
	 * the Handler also reads it.
	 */
	private void startTime() {
		stopLoop();
		task = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Message msg = Message.obtain();
						msg.what = 0x00;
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
	 * This can be called when no timer exists. Nulling both fields makes a repeated call do
	 * nothing.
	 */
	private void stopLoop() {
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
		// Tags in this activity are plain Integers (0 or 1), as set in onClick.
		int tag = (Integer) data.getTag();
		switch (tag) {
		case 0:
			L.v("获取数据:" + data.getContent());
			BaseBean bean = New.parse(data.getContent(), BaseBean.class);
			// On failure the button stays enabled and no countdown starts. The server message is
			// toasted in either case whenever parsing produced a bean.
			if (bean != null && bean.isSuccess()) {
				tv_get_check_code.setEnabled(false);
				startTime();
			}
			if (bean != null) T.toast(bean.getMsg());
			break;
		case 1:
			UserBean userBean = New.parse(data.getContent(), UserBean.class);
			if (userBean != null && userBean.isSuccess()) {
				// On success the user is logged in with the raw response before the screen is
				// closed.
				User.login(this, userBean, data.getContent(), true);
                // Registration stat only for the Google promotion channel build
                if ("gamestore.example".equals("Google推广渠道")) {
                    StatService.onEvent(this, "google_register_count", userBean.getInfo().getUid(), 1);
                }
                onBackPressed();
			} else if (userBean != null) {
				T.toast(userBean.getMsg());
			}
			break;
		}
	}

	private void initViews() {
		edt_phone = findViewById(R.id.edt_phone);
		edt_check_code = findViewById(R.id.edt_check_code);
		tv_get_check_code = findViewById(R.id.tv_get_check_code);
		v_complete = findViewById(R.id.v_complete);
		v_complete.setOnClickListener(this);
		tv_get_check_code.setOnClickListener(this);
	}

}
