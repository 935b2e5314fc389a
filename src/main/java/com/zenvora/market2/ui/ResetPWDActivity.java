/*
 * Lets a user set a new password for the account passed in the "username" extra. onCreate reads
 * that extra and binds the two password fields and the finish button. onClick checks the input and
 * posts a request with tag 1. onResponse handles that tag: on success it logs the user out and
 * opens the login screen.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.R;
import com.zenvora.market2.model.BaseBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;

public class ResetPWDActivity extends AsyncActivity implements View.OnClickListener {
    private EditText edt_new_password1;
    private EditText edt_new_password2;
    private String username,
            new_password1,
            new_password2;
    private RequestParams params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_resetpwd);
        setTitle("重置密码");
        setLeft(R.drawable.ic_back_normal);
        // getExtras() is null when no extras were sent, so the activity must be started with a
        // "username" extra.
        username = getIntent().getExtras().getString("username");
        initView();
    }

    private void initView() {
        edt_new_password1 = findViewById(R.id.edt_new_password1);
        edt_new_password2 = findViewById(R.id.edt_new_password2);
        TextView tv_complete = findViewById(R.id.tv_complete);
        tv_complete.setOnClickListener(this);
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_complete:
                // Input is trimmed, so a field holding only spaces counts as empty and triggers
                // the first toast.
                new_password1 = edt_new_password1.getText().toString().trim();
                new_password2 = edt_new_password2.getText().toString().trim();
                if (TextUtils.isEmpty(new_password1) || TextUtils.isEmpty(new_password2)) {
                    T.toast("新密码不能为空！");
                } else if (!new_password1.equals(new_password2)) {
                    T.toast("两次输入的密码不一致，请重新输入！");
                } else {
                    // A new parameter set is built for each submit; the password goes through
                    // T.encodeBASE64 and the account is sent as "phone".
                    params = new RequestParams();
                    params.addBodyParameter("op", "edit");
                    params.addBodyParameter("phone", username);
                    params.addBodyParameter("pwd", T.encodeBASE64(new_password1));
                    // Tag 1 is the key onResponse uses to recognise this reply.
                    addRequestPost("https://www.appmarket.example/app_api/reset_password/", params,
                            1, false).request();
                }
                break;
        }
    }

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);
        // The tag is cast to Integer, so every request made by this activity must carry an Integer
        // tag.
        int tag = (Integer) data.getTag();
        switch (tag) {
            case 1:
                BaseBean baseBean = New.parse(data.getContent(),BaseBean.class);
                // If the body does not parse or is not a success, nothing is shown and the user
                // stays on this screen.
                if (baseBean != null && baseBean.isSuccess()) {
                    T.toast("修改成功，请重新登录");
                    // The session is cleared before the login screen starts, and finish() removes
                    // this screen from the back stack.
                    User.logout(this);
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                }
                break;
        }
    }
}
