/*
 * Lets a logged-in user post a text comment to a URL passed in by the caller, then closes. On
 * submit it appends uid, content and the device brand-model to the url extra and keeps a local
 * CommendInfo. The tag-0 reply restores the button. If the title is the activity-comment one, it
 * returns that CommendInfo as the result before going back.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvora.market2.R;
import com.zenvora.market2.model.BaseBean;
import com.zenvora.market2.model.CommentBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;

import java.net.URLEncoder;

public class CommentActivity extends AsyncActivity implements View.OnClickListener {

	private RelativeLayout v_actionbar;
	private EditText edt_input;
	private TextView tv_tips, tv_submit;

	/**
	 * Overwritten in onCreate by the title extra, which also decides whether a result is returned.
	 */
	private String title = "";
	private String url;
	private String actid;// 活动ID
	private CommentBean.CommendInfo info;

	// 手机品牌
	private String brand;
	// 手机型号
	private String model;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_comment);
		title = getIntent().getStringExtra("title");
		url = getIntent().getStringExtra("url");
		actid = getIntent().getStringExtra("actid");

		setTitle(title);
		setLeft(R.drawable.slt_ic_back);
		initViews();

		// Read once here and sent with every comment as "BRAND-MODEL", URL-encoded.
		brand = Build.BRAND;
		model = Build.MODEL;
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	private void initViews() {
		v_actionbar = findViewById(R.id.v_actionbar);
		edt_input = findViewById(R.id.edt_input);
		tv_tips = findViewById(R.id.tv_tips);
		tv_submit = findViewById(R.id.tv_submit);
		tv_submit.setOnClickListener(this);
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		int tag = (Integer) data.getTag();
		switch (tag) {
		case 0:
			tv_submit.setEnabled(true);
			tv_submit.setText("提交");
			BaseBean bean = New.parse(data.getContent(), BaseBean.class);
			// On success the user sees a toast and the screen closes; a failed but parsed bean
			// shows its message and stays open for a retry; a null parse only restores the button.
			if (bean != null && bean.isSuccess()) {
				T.toast("发布成功!");
				if (title.equals("活动评论")) {
					setResult(EventsDetailsActivity.COMMENT_RESULT_CODE, new Intent().putExtra("CommendInfo", info));
				}
				onBackPressed();
			} else if (bean != null) {
				T.toast(bean.getMsg());
			}

			break;

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_submit:
			if (User.getInstance().isLogin()) {
				// trim followed by removing every space turns " a b " into "ab", so input made
				// only of spaces counts as empty.
				String content = edt_input.getText().toString().trim().replace(" ", "");

				if (TextUtils.isEmpty(content)) {
					T.toast("评论内容不能为空");
				} else {
					tv_submit.setEnabled(false);
					tv_submit.setText("提交中...");

					// url must already carry a query string, because these parameters are appended
					// with & only.
					addRequest(url + "&uid=" + User.getInstance().getUid() + "&content=" + URLEncoder.encode(content)
							+ "&model=" + URLEncoder.encode(brand + "-" + model), 0, false, false);
					// Built before the reply arrives so it can be handed back as the new comment,
					// stamped with a relative time text instead of a server time.
					info = new CommentBean.CommendInfo();
					info.setUsername(User.getInstance().getName());
					info.setContent(content);
					info.setCommentTime("刚刚");
					request();
				}
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;

		default:
			break;
		}
	}
}
