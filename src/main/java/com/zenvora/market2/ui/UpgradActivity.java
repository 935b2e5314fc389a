/*
 * Links the account kept in preferences (the phone, uid, token and password stored under the _72G
 * keys) to a second account, in one of two modes chosen by the "type" extra. With type "0" it
 * posts the entered account name and Base64-encoded password to login_account, and on success it
 * finishes with result 2. With any other type it posts only a new name to check_user, and on
 * success it hands that name to UpgradVerificationActivity. Each request carries an integer tag
 * from addRequestPost, and onResponse switches on that tag to handle the reply. A result of 0x01
 * from the verification screen is passed up unchanged.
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
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.SharedPreferencesHelper;
import com.zenvora.market2.util.T;

public class UpgradActivity extends AsyncActivity implements View.OnClickListener {

    private EditText edt_username;
    private EditText edt_userpwd;
    /**
     * Trimmed name from the last click, kept so onResponse can forward and store the same value
     * after the reply arrives.
     */
    private String username_Yuu1;
    /**
     * Trimmed password from the last click, written to preferences only after a successful bind.
     */
    private String pwd;
    private TextView v_next;
    private TextView tv_info1;
    private TextView tv_info2;
    /**
     * Holds whatever the username_72G preference stores, or "0" when it is absent, and is sent as
     * the phone parameter.
     */
    private String phone;
    /**
     * Mode from the launching intent: "0" binds an existing account and any other value creates a
     * new name.
     */
    private String type;
    private TextView tv_remind;

    /**
     * Credentials of the current login, each defaulting to "0" when its preference is missing;
     * they are sent along with the bind requests.
     */
    private String password_72G;
    private String uid_72G;
    private String token_72G;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_upgrad);
        // initView branches on type, so type has to be set before initView is called.
        type = getIntent().getExtras().getString("type");
        setTitle("账户绑定");
        setLeft(R.drawable.ic_back_normal);
        initView();

        phone = SharedPreferencesHelper.getString("username_72G", "0");
        password_72G = SharedPreferencesHelper.getString("password_72G", "0");
        uid_72G = SharedPreferencesHelper.getString("uid_72G", "0");
        token_72G = SharedPreferencesHelper.getString("token_72G", "0");
    }

    private void initView() {
        v_next = find(R.id.v_next);
        v_next.setOnClickListener(this);
        tv_info1 = find(R.id.tv_info1);
        tv_info2 = find(R.id.tv_info2);
        edt_userpwd = find(R.id.edt_userpwd);
        edt_username = find(R.id.edt_username);
        tv_remind = find(R.id.tv_remind);

        // Existing-account mode shows the password box, while new-account mode hides it and shows
        // the reminder, since the password sent then comes from password_72G instead of user
        // input.
        if (type.equals("0")) {
            tv_remind.setVisibility(View.GONE);
            edt_userpwd.setVisibility(View.VISIBLE);
            edt_username.setHint("请输入优易账号");
        } else {
            tv_remind.setVisibility(View.VISIBLE);
            edt_username.setHint("请创建新的优易账户名");
            edt_userpwd.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Both fields are read on every click, even when the password box is hidden; in that mode
        // pwd is not used.
        username_Yuu1 = edt_username.getText().toString().trim();
        pwd = edt_userpwd.getText().toString().trim();
        switch (v.getId()) {
            case R.id.v_next:
                if (type.equals("0")) { // 绑定已有用户
                    if (TextUtils.isEmpty(username_Yuu1) || TextUtils.isEmpty(pwd)) {
                        T.toast("优易账号和密码不能为空！");
                    } else {
                        RequestParams params = new RequestParams();
                        params.addBodyParameter("username", username_Yuu1);
                        params.addBodyParameter("pwd", T.encodeBASE64(pwd));
                        params.addBodyParameter("phone", phone);
                        params.addBodyParameter("app_uid", uid_72G);
                        params.addBodyParameter("type", "2");
                        params.addBodyParameter("token", token_72G);
                        // Tag 0x01 routes the reply to the bind-existing branch of onResponse.
                        addRequestPost("https://www.appmarket.example/app_api/login_account", params, 0x01, false).request();
                    }
                } else { // 绑定新用户
                    if (!TextUtils.isEmpty(username_Yuu1) ) {
                        // T.check_Yuu1_Username decides whether the name is acceptable, and a
                        // rejected name never reaches the server.
                        if (T.check_Yuu1_Username(username_Yuu1)) {
                            RequestParams params = new RequestParams();
                            params.addBodyParameter("op", "check");
                            params.addBodyParameter("username", username_Yuu1);
                            // The new account reuses the current login's stored password instead
                            // of asking the user for one.
                            params.addBodyParameter("pwd", T.encodeBASE64(password_72G));
                            params.addBodyParameter("phone", phone);
                            // Tag 0x02: this call only checks the name, and the verification
                            // screen sends the name, password and ids again together with the SMS
                            // code.
                            addRequestPost("https://www.appmarket.example/app_api/check_user", params, 0x02, false).request();
                        } else{
                            T.toast("用户名不符合规定！");
                        }
                    } else{
                        T.toast("优易账号名不能为空！");
                    }
                }
                break;
        }
    }

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);
        // The tag is the int given to addRequestPost, so 0x01 and 0x02 here must match the values
        // used in onClick.
        int tag = (int) data.getTag();
        switch (tag) {
            case 0x01: // 绑定已有账户
                // A null parse result shows no toast and leaves the screen open.
                BaseBean mBean = New.parse(data.getContent(), BaseBean.class);
                if (mBean != null && mBean.isSuccess()) {
                    // The password is persisted under pwd_Yuu1 only after the bind is confirmed.
                    SharedPreferencesHelper.putString("pwd_Yuu1", pwd);
                    T.toast(mBean.getMsg());
                    // Result code 2 tells the caller an existing account was bound, which is
                    // distinct from 0x01 for a newly created one.
                    setResult(2);
                    finish();
                } else if (mBean != null) {
                    T.toast(mBean.getMsg());
                }
                break;
            case 0x02: // 绑定新用户

                BaseBean mBean1 = New.parse(data.getContent(), BaseBean.class);
                if (mBean1 != null && mBean1.isSuccess()) {
                    Intent intent = new Intent(this, UpgradVerificationActivity.class);
                    // The checked name travels both as an intent extra and in preferences under
                    // username_Yuu1.
                    intent.putExtra("username", username_Yuu1);

                    SharedPreferencesHelper.putString("username_Yuu1", username_Yuu1);

                    startActivityForResult(intent, 0x01);
                } else if (mBean1 != null) {
                    T.toast(mBean1.getMsg());
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result of 0x01 from UpgradVerificationActivity closes this screen and is passed
        // upward; a back press there returns RESULT_CANCELED and leaves the user here to retry.
        if (resultCode == 0x01) {
            setResult(0x01);
            finish();
        }
    }
}
