/*
 * Signs a user in either with account and password or through QZone or Sina Weibo authorization
 * via ShareSDK. Password login posts a form request with tag 1. For third-party login, ShareSDK's
 * completion, error and cancel callbacks are packed into messages and handed through UIHandler to
 * handleMessage. On completion it copies the platform's user id, name and token into fields and
 * posts to loginHandler, which sends a GET login request with tag 2. onResponse parses both
 * replies into a UserBean, then either stores the session and closes, or shows the server message
 * and may open phone verification.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.model.User;
import com.zenvora.market2.model.UserBean;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.Request;
import com.zenvora.market2.util.T;

import java.net.URLEncoder;
import java.util.HashMap;

public class LoginActivity extends AsyncActivity implements View.OnClickListener,
		PlatformActionListener, Handler.Callback {

	private EditText edt_username, edt_userpwd;
	private CheckBox remember_checkbox;
	private TextView register_TextView, v_login;
	private View qqlogin_LinearLayout, weibologin_LinearLayout;
	/**
	 * These six fields stay empty until handleMessage copies them from an authorized platform;
	 * loginHandler reads them to build the third-party login address.
	 */
	private String qq_nickname = "";
	private String qq_openid = "";
	private String qq_access_token = "";
	private String sinaweibo_nickname = "";
	private String sinaweibo_uid = "";
	private String sinaweibo_token = "";
	/**
	 * 0 selects the QZone fields and 1 the Sina Weibo fields in handleMessage; it is set just
	 * before authorize() is called.
	 */
	private int login_platform;
	private Handler loginHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_login);
		// ShareSDK is set up before any QZone or SinaWeibo object is created in onClick.
		ShareSDK.initSDK(this);
		setTitle("登录");
		setLeft(R.drawable.slt_ic_back);
		setRequest(App.getInstance().getRequest());

		edt_username = findViewById(R.id.edt_username);
		edt_userpwd = findViewById(R.id.edt_userpwd);
		remember_checkbox = findViewById(R.id.remember_checkbox);
		register_TextView = findViewById(R.id.register_txt);
		v_login = findViewById(R.id.v_login);
		qqlogin_LinearLayout = findViewById(R.id.v_qq_login);
		weibologin_LinearLayout = findViewById(R.id.v_weibo_login);
		v_login.setOnClickListener(this);
		qqlogin_LinearLayout.setOnClickListener(this);
		weibologin_LinearLayout.setOnClickListener(this);
		register_TextView.setOnClickListener(this);
		register_TextView.setText(Html.fromHtml("<u>" + "注册新账号>>" + "</u>"));
		// The handler must exist before a third-party click can post to it.
		initLoginHandler();
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_txt:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		case R.id.v_login:
			String userName = edt_username.getText().toString();
			String password = edt_userpwd.getText().toString();
			if (TextUtils.isEmpty(userName)) {
				T.toast("用户名不能为空");
				return;
			}
			if (TextUtils.isEmpty(password)) {
				T.toast("密码不能为空");
				return;
			}
			// Disabling the button blocks repeat submissions until the tag-1 response turns it
			// back on.
			v_login.setEnabled(false);
			v_login.setText("正在登录中,请稍后");
			RequestParams params = new RequestParams();
			params.addBodyParameter("op", "login");
			// The one-argument encode uses the platform default character set.
			params.addBodyParameter("account",
					URLEncoder.encode(userName));
			params.addBodyParameter("pwd", password);
			params.addBodyParameter("type", "1");
			// Tag 1 routes the reply to the password-login case in onResponse.
			addRequestPost("https://api.market.example/index.php?tp=andv4/newlogin", params,1, false).request();
			break;
		case R.id.v_qq_login:
			QZone qZone = new QZone(this);
			// With a valid platform session, authorization starts at once. Otherwise user info is
			// requested with single sign-on enabled, and what=2 asks loginHandler to check again
			// and authorize only if the session has become valid.
			if (qZone.isValid()) {
				login_platform = 0;
				qZone.setPlatformActionListener(this);
				qZone.authorize();
			} else {
				qZone.setPlatformActionListener(this);
				qZone.SSOSetting(true);
				qZone.showUser(null);
				Message msg4 = new Message();
				msg4.what = 2;
				loginHandler.sendMessage(msg4);
			}
			break;
		case R.id.v_weibo_login:
			SinaWeibo plat = new SinaWeibo(this);
			// Same two paths as the QZone case, with login_platform 1 and handler code 3.
			if (plat.isValid()) {
				login_platform = 1;
				plat.setPlatformActionListener(this);
				plat.authorize();
			} else {

				plat.setPlatformActionListener(this);
				plat.SSOSetting(true);
				plat.showUser(null);
				Message msg5 = new Message();
				msg5.what = 3;
				loginHandler.sendMessage(msg5);

			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Closes the screen whenever it comes back while a session is already active.
		if (User.getInstance().isLogin()) {
			onBackPressed();
		}
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		// The tag is the Integer given to addRequest: 1 for password login, 2 for third-party
		// login.
		int tag=(Integer)data.getTag();
		switch (tag) {
		case 1:
			// Reset on every tag-1 reply, success or failure, undoing the change made before the
			// request.
			v_login.setEnabled(true);
			v_login.setText("登录");
			// A reply that cannot be parsed gives null, and then nothing further happens.
			UserBean userBean = New.parse(data.getContent(), UserBean.class);
			if (userBean != null && userBean.isSuccess()) {
				User.login(this, userBean, data.getContent(),
						remember_checkbox.isChecked());
				onBackPressed();
				T.toast("登录成功");
			} else if (userBean != null) {
				T.toast(userBean.getMsg());
				// A failed login that needs a bound phone opens verification with type 2.
				if (userBean.needBoundPhone()) {
					Intent intent = new Intent(this,PhoneVerificationActivity.class);
					intent.putExtra("type", 2);
					startActivity(intent);
				}
			}
			break;
		case 2:
			// Handled like tag 1, except that no button reset and no success toast are needed.
			UserBean userBean2 = New.parse(data.getContent(), UserBean.class);
			if (userBean2 != null && userBean2.isSuccess()) {
				User.login(this, userBean2, data.getContent(),
						remember_checkbox.isChecked());
				onBackPressed();
			} else if (userBean2 != null) {
				T.toast(userBean2.getMsg());
				if (userBean2.needBoundPhone()) {
					Intent intent = new Intent(this,PhoneVerificationActivity.class);
					intent.putExtra("type", 2);
					startActivity(intent);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a GET address from the platform user id (markId), nickname and token; callers pass
	 * type "2" for QZone and "3" for Sina Weibo.
	 */
	private String thirdPartyLoginUrl(String markId, String nickname, String token,
			String type) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("tp", "andv4/newlogin");
		params.addQueryStringParameter("op", "login");
		params.addQueryStringParameter("markId", markId);
		params.addQueryStringParameter("nickname", nickname);
		params.addQueryStringParameter("token", token);
		params.addQueryStringParameter("type", type);
		return Request.getUrlWithQueryString("https://api.market.example/index.php", params);
	}

	public void initLoginHandler() {
		// Message codes: 0 and 1 send the third-party login for QZone and Sina Weibo; 2 and 3
		// retry authorization after the showUser path in onClick.
		loginHandler = new Handler() {// handle为Handler对象

			public void handleMessage(Message msg) { // 处理消息
				switch (msg.what) {
				case 0:
					addRequest(thirdPartyLoginUrl(qq_openid, qq_nickname,qq_access_token, "2"),2).request();
					break;
				case 1:
					addRequest(thirdPartyLoginUrl(sinaweibo_uid, sinaweibo_nickname,sinaweibo_token, "3"),2).request();
					break;
				case 2:
					QZone qZone = new QZone(LoginActivity.this);
					if (qZone.isValid()) {
						login_platform = 0;
						qZone.setPlatformActionListener(LoginActivity.this);
						qZone.authorize();
					}
					break;
				case 3:
					SinaWeibo plat = new SinaWeibo(LoginActivity.this);
					if (plat.isValid()) {
						login_platform = 1;
						plat.setPlatformActionListener(LoginActivity.this);
						plat.authorize();
					}
					break;
				}
			}
		};
	}

	/**
	 * ShareSDK callback; arg1 is 1 for complete, 2 for error and 3 for cancel, arg2 carries the
	 * action and obj the platform, and UIHandler delivers the message to handleMessage below.
	 */
	public void onComplete(Platform plat, int action,
			HashMap<String, Object> res) {
		Message msg = new Message();
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	}

	public void onCancel(Platform platform, int action) {
		Message msg = new Message();
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}

	public void onError(Platform platform, int action, Throwable t) {
		t.printStackTrace();
		Message msg = new Message();
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}

	/**
	 * The toast text starts as the action name from T.actionToString and is replaced for each of
	 * the three outcome codes; any other arg1 keeps that default. Returning false marks the
	 * message as not fully handled here.
	 */
	public boolean handleMessage(Message msg) {
		Platform plat = (Platform) msg.obj;
		String text = T.actionToString(msg.arg2);
		switch (msg.arg1) {
		case 1: {
			// login_platform chooses which field set is filled and which handler code (1 or 0)
			// then sends the login request.
			if (login_platform == 1) {
				sinaweibo_nickname = plat.getDb().getUserName();
				sinaweibo_token = plat.getDb().getToken();
				sinaweibo_uid = plat.getDb().getUserId();
				Message msg2 = new Message();
				msg2.what = 1;
				loginHandler.sendMessage(msg2);
			} else if (login_platform == 0) {
				qq_nickname = plat.getDb().getUserName();
				qq_openid = plat.getDb().getUserId();
				qq_access_token = plat.getDb().getToken();
				Message msg3 = new Message();
				msg3.what = 0;
				loginHandler.sendMessage(msg3);
			}
			text = "授权成功";
		}
			break;
		case 2: {

			text = "授权失败";
		}
			break;
		case 3: {

			text = "取消授权";
		}
			break;
		}
		T.toast(text);
		return false;
	}
}
