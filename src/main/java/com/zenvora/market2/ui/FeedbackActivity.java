/*
 * Collects a feedback message and contact text, sends them to the feedback endpoint, and closes
 * the screen on success. A text watcher keeps a remaining-characters counter and enables submit
 * only while the message is non-empty. The click handler sends request 1 and shows a progress
 * dialog, which onResponse hides before toasting the server's message.
 */
package com.zenvora.market2.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.zenvora.market2.R;
import com.zenvora.market2.model.BaseBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;

import java.net.URLEncoder;

public class FeedbackActivity extends AsyncActivity implements View.OnClickListener {

    private TextView tv_count;
    private TextView edt_content;
    private TextView edt_connect;
    private TextView tv_submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_feedback);
        setTitle("意见反馈");
        setLeft(R.drawable.slt_ic_back);

        edt_content = find(R.id.edt_content);
        tv_count = find(R.id.tv_count);
        edt_connect = find(R.id.edt_connect);
        tv_submit = find(R.id.tv_submit);

        edt_content.addTextChangedListener(textWatcher);
        tv_submit.setOnClickListener(this);
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);
        // Requests here use plain int tags, not Tag objects, so the tag is cast straight to int.
        int tag = (int) data.getTag();
        switch (tag) {
            case 1:
                BaseBean bean = New.parse(data.getContent(), BaseBean.class);
                DialogHelper.hidePbarDialog();
                T.toast(bean.getMsg());
                if (bean.isSuccess()) {
                    // The screen closes only on success; on failure the input stays for another
                    // try.
                    onBackPressed();
                }
                break;
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The counter shows 200 minus the current length; for example, 35 characters shows
            // 165.
            tv_count.setText(200 - edt_content.length() + "字");
            // Submit follows the content: enabled with any text, disabled when cleared.
            if (edt_content.length() > 0) {
                tv_submit.setEnabled(true);
            } else {
                tv_submit.setEnabled(false);
            }

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_submit:
                String uid = User.getInstance().getUid();
                String content = edt_content.getText().toString();
                String contact = edt_connect.getText().toString();
                // Content and contact are URL-encoded, while the uid is inserted as it is.
                addRequest("http://mobileapi.market.example/index.php?tp=andv4/feedback&op=feedback&uid=" + uid + "&content=" + URLEncoder.encode(content) + "&lxfs="
                        + URLEncoder.encode(contact), 1).request();
                DialogHelper.showPbarDialog(this);
                break;
        }
    }


}
