/*
 * Registration form that checks the username, two password fields and the agreement checkbox, then
 * posts a register request. A successful reply opens PhoneVerificationActivity with no "type"
 * extra, so that screen runs in its default check mode. Tapping the agreement text opens
 * RegisterAgreementActivity. onResume closes this screen whenever User reports a login, which is
 * how it exits after verification logs the user in.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.model.BaseBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.L;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;

import java.net.URLEncoder;

public class RegisterActivity extends AsyncActivity implements OnClickListener {

	private EditText edt_username;
	private EditText edt_userpwd;
	private EditText edt_userpwd_repeat;

	private CheckBox cb_agree;
	private TextView agreement;

	private TextView v_next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_register);
		setTitle("用户注册");
		setLeft(R.drawable.slt_ic_back);
		initViews();

		setRequest(App.getInstance().getRequest());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.agreement:
			startActivity(new Intent(this, RegisterAgreementActivity.class));
			break;
		case R.id.v_next:
			String name = edt_username.getText().toString();
			String pwd = edt_userpwd.getText().toString();
			String pwd_repeat = edt_userpwd_repeat.getText().toString();

			// Checks run in order and only the first failure is toasted, with nothing sent. For
			// example, name "a", password "abc" typed twice and the box ticked stops at the length
			// check. The name is not trimmed, so a whitespace-only name passes.
			if (TextUtils.isEmpty(name)) {
				T.toast("用户名不能为空");
			} else if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(pwd_repeat)) {
				T.toast("密码不能为空");
			} else if (!pwd.equals(pwd_repeat)) {
				T.toast("两次密码不一致");
			} else if (pwd.length() < 4) {
				T.toast("密码过短");
			} else if (!cb_agree.isChecked()) {
				T.toast("您需要同意注册协议");
			} else {
				// The button stays disabled with progress text until the response arrives, which
				// blocks duplicate submissions.
				v_next.setEnabled(false);
				v_next.setText("注册中,请稍后...");
				RequestParams mParams = new RequestParams();
				mParams.addBodyParameter("op", "register");
				// The name is URL-encoded with the platform default charset of the one-argument
				// URLEncoder.encode, while the password is sent unchanged.
				mParams.addBodyParameter("name", URLEncoder.encode(name));
				mParams.addBodyParameter("pwd", pwd);
				addRequestPost("https://mobileapi.gamestore.example/index.php?tp=andv4/newregister", mParams, 0, false).request();
			}
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (User.getInstance().isLogin()) {
			onBackPressed();
		}
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		int tag = (Integer) data.getTag();
		switch (tag) {
		case 0:
			// The button is restored before parsing, so it comes back on failure too.
			v_next.setEnabled(true);
			v_next.setText("下一步");
			BaseBean bean = New.parse(data.getContent(), BaseBean.class);
			// Each header of the request is logged at error level.
			if (data.getParams().getHeaders() != null) {
				for (int i = 0; i < data.getParams().getHeaders().size(); i++) {
					L.e(data.getParams().getHeaders().get(i).toString());
				}
			}
			if (bean != null && bean.isSuccess()) {
				startActivityForResult(new Intent(this, PhoneVerificationActivity.class), 0);
			} else if (bean != null) {
				T.toast(bean.getMsg());
			}
			break;
		}
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	private void initViews() {
		edt_username = findViewById(R.id.edt_username);
		edt_userpwd = findViewById(R.id.edt_userpwd);
		edt_userpwd_repeat = findViewById(R.id.edt_userpwd_repeat);
		cb_agree = findViewById(R.id.cb_agree);
		agreement = findViewById(R.id.agreement);
		v_next = findViewById(R.id.v_next);
		v_next.setOnClickListener(this);
		agreement.setOnClickListener(this);
		// The agreement label is rendered as underlined blue text.
		agreement.setText(Html.fromHtml("<u><font " + "color=\"#168ae3\">"
				+ "注册协议" + "</font></u>"));
	}

}
