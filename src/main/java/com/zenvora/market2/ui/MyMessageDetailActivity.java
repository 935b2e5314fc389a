/*
 * Shows one message's detail. Title and time come straight from the launching intent. Content and
 * an optional number are fetched by posting uid, token, type and id to the user_message_info
 * endpoint. A progress dialog covers the wait until onResponse hides it, renders the content as
 * HTML and, when a number is present, reveals its row. The copy view puts that number on the
 * clipboard.
 */
package com.zenvora.market2.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.R;
import com.zenvora.market2.model.MsgDetailBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.SharedPreferencesHelper;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;

public class MyMessageDetailActivity extends AsyncActivity implements View.OnClickListener {

    @SuppressWarnings("rawtypes")
    private RequestParams params;
    /**
     * Read once at construction, so the request sends the uid signed in when the activity was
     * created.
     */
    private String uid = User.getUserInfo().getUid();
    private TextView tv_title, tv_time, tv_content, tv_num, tv_copy;
    private LinearLayout ll_num;
    /**
     * Filled from intent extras in onCreate before initViews reads them; type and id go into the
     * request body.
     */
    private String title, type, id, time;
    private String num;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_msg_details);
        setTitle("消息详情");
        // Opening any message detail sets the myMarket_dot preference to false.
        SharedPreferencesHelper.putBoolean("myMarket_dot", false);
        setLeft(R.drawable.slt_ic_back);
        title = getIntent().getStringExtra("title");
        type = getIntent().getStringExtra("type");
        id = getIntent().getStringExtra("id");
        time = getIntent().getStringExtra("time");
        initViews();
    }

    private void initViews() {
        tv_title = find(R.id.tv_title);
        tv_time = find(R.id.tv_time);
        tv_content = find(R.id.tv_content);
        ll_num = find(R.id.ll_num);
        tv_num = find(R.id.tv_num);
        tv_copy = find(R.id.tv_copy);
        tv_copy.setOnClickListener(this);
        tv_title.setText(title);
        tv_time.setText(time);
        params = new RequestParams();
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("token", T.getToken());
        params.addBodyParameter("type", type);
        params.addBodyParameter("id", id);
        // 发送请求
        addRequestPost("http://www.portal.example/app_api/user_message_info/", params, Tag.create(0))
                .request();
        // Shown after the request is queued, and hidden at the start of case 0 whether or not the
        // result is successful.
        DialogHelper.showPbarDialog(this);
    }

    @Override
    public void onResponse(IAsync.ResponseData response) {
        super.onResponse(response);
        Tag tag = (Tag) response.getTag();
        switch (tag.what) {
            case 0:
                DialogHelper.hidePbarDialog();
                // 解析json 数据
                MsgDetailBean mBean = New.parse(response.getContent(),
                        MsgDetailBean.class);
                if (mBean.isSuccess()) {
                    String content = mBean.getInfo().getContent();

                    // Html.fromHtml renders the content's markup as styled text, and making it
                    // selectable lets the user copy parts of it.
                    tv_content.setText(Html.fromHtml(content));
                    tv_content.setTextIsSelectable(true);

                    num = mBean.getInfo().getNumber();
                    // ll_num is only made visible when a number exists; nothing here hides it
                    // again.
                    if (!TextUtils.isEmpty(num)) {
                        ll_num.setVisibility(View.VISIBLE);
                        tv_num.setText(num);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_copy:
                // num stays null until a successful response, so taps before then, or when the
                // number is empty, copy nothing.
                if (!TextUtils.isEmpty(num)) {
                    T.copyToClipboard(num);
                }
                break;

            default:
                break;
        }
    }

}
