/*
 * Shows the logged-in user's profile and lets each field be edited through a small dialog.
 * onResume calls performRequest, which posts uid and token to user_info with tag 1. For that tag,
 * onResponse copies five fields into the cached user and saves it, then dataSet fills the labels
 * and isComplete may mark the profile complete. Each edit dialog's confirm button posts to
 * edit_user_info with tag 0, and a successful reply triggers a fresh profile fetch. The fields
 * uid, params and dh are shared across these steps, while the password row and the exit button
 * both leave this screen.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.R;
import com.zenvora.market2.model.BaseBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.model.UserBean;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.SharedPreferencesHelper;
import com.zenvora.market2.util.T;

/**
 * 用户的账户资料信息
 */
public class AccountInfoActivity extends AsyncActivity implements
        View.OnClickListener {

    /**
     * Filled by dataSet. isComplete later reads the text of the name, sex, address, qq and
     * nickname labels, so what they show is also the input to the completeness check.
     */
    private TextView tv_account;
    private TextView tv_password;
    private TextView tv_nickname;
    private TextView tv_name;
    private TextView tv_sex;
    private TextView tv_address;
    private TextView tv_qq;

    /**
     * Tappable rows; onClick tells them apart by view id and opens the matching dialog or screen.
     */
    private LinearLayout ll_reset_pwd;
    private LinearLayout ll_reset_nick;
    private LinearLayout ll_reset_name;
    private LinearLayout ll_reset_sex;
    private LinearLayout ll_reset_address;
    private LinearLayout ll_reset_qq;
    private TextView tv_exit;
    /**
     * Holds the dialog built most recently. Each edit branch replaces it, and the confirm
     * listeners read dh when tapped, so they act on the dialog that is showing.
     */
    private DialogHelper dh;
    /**
     * Static, so all instances of this activity share it. performRequest sets it on each resume
     * while logged in, and every edit request sends it as uid.
     */
    private static String uid;
    /**
     * account1 and account2 always receive the same value in dataSet, and both must be non-empty
     * before the number is masked.
     */
    private String account1;
    private String account2;
    private UserBean mUserBean;
    /**
     * Reassigned for every request; each caller builds a fresh instance before adding body
     * parameters.
     */
    private RequestParams params;
    /**
     * Unmasked account number, passed as the username extra to the password flow. It stays null
     * when dataSet finds no 11-character value.
     */
    private String account;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate only binds views; the data is loaded in onResume, so the profile is fetched
        // again each time this screen returns to the foreground.
        setContentView(R.layout.act_account_info);
        setTitle("账户资料");
        setLeft(R.drawable.ic_back_normal);

        initView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fetch is started only when logged in, but the progress dialog is shown either way;
        // the tag 1 branch of onResponse hides it.
        performRequest();
        DialogHelper.showPbarDialog(this);
    }

    /**
     * Tag 1 sends the reply to the profile branch of onResponse.
     */
    public void performRequest() {
        if (User.isLogin()) {
            uid = User.getUserInfo().getUid();
            params = new RequestParams();
            params.addBodyParameter("uid", uid);// 用户id
            params.addBodyParameter("token", T.getToken());
            addRequestPost("https://www.market.example/app_api/user_info/", params,
                    1, false).request();
        }
    }

    // 初始化
    private void initView() {
        // The account label is bound to the tv_phone view.
        tv_account = findViewById(R.id.tv_phone);
        tv_password = findViewById(R.id.tv_password);
        tv_nickname = findViewById(R.id.tv_nickname);
        tv_name = findViewById(R.id.tv_name);
        tv_sex = findViewById(R.id.tv_sex);
        tv_address = findViewById(R.id.tv_address);
        tv_qq = findViewById(R.id.tv_qq);
        tv_exit = findViewById(R.id.tv_exit);
        tv_exit.setOnClickListener(this);

        // 点击监听
        ll_reset_pwd = findViewById(R.id.ll_reset_pwd);
        ll_reset_nick = findViewById(R.id.ll_reset_nick);
        ll_reset_name = findViewById(R.id.ll_reset_name);
        ll_reset_sex = findViewById(R.id.ll_reset_sex);
        ll_reset_address = findViewById(R.id.ll_reset_address);
        ll_reset_qq = findViewById(R.id.ll_reset_qq);
        ll_reset_pwd.setOnClickListener(this);
        ll_reset_nick.setOnClickListener(this);
        ll_reset_name.setOnClickListener(this);
        ll_reset_sex.setOnClickListener(this);
        ll_reset_address.setOnClickListener(this);
        ll_reset_qq.setOnClickListener(this);
    }

    /**
     * Reads the cached user rather than the server reply, so it must run after onResponse has
     * copied the reply into that cache. An empty field leaves its label's earlier text in place
     * instead of clearing it.
     */
    private void dataSet() {
        if (User.isLogin()) {
            tv_password.setText("******");

            // Uses the stored username when it is exactly 11 characters. The "0" default is 1
            // character long, so a missing key fails this test and falls through to the phone
            // check.
            if (SharedPreferencesHelper.getString("username", "0").length() == 11) {
                account = SharedPreferencesHelper.getString("username", User.getUserInfo().getPhone());
                account1 = SharedPreferencesHelper.getString("username", User.getUserInfo().getPhone());
                account2 = SharedPreferencesHelper.getString("username", User.getUserInfo().getPhone());

            } else if (!TextUtils.isEmpty(User.getUserInfo().getPhone())
                    && User.getUserInfo().getPhone().length() == 11) {
                 // Fallback: the cached phone number, used when it is non-empty and exactly 11
                 // characters.
                 account = User.getUserInfo().getPhone();
                account1 = User.getUserInfo().getPhone();
                account2 = User.getUserInfo().getPhone();
            }

            // Masks the middle digits: "12345678901" becomes "123" + "****" + "8901". The length
            // check keeps substring(7, 11) from throwing on shorter values.
            if (!TextUtils.isEmpty(account1) && !TextUtils.isEmpty(account2) && account1.length() == 11) {
                tv_account.setText(account1.substring(0, 3) + "****"
                        + account2.substring(7, 11));
            }
            if (!TextUtils.isEmpty(User.getUserInfo().getNickname())) {
                tv_nickname.setText(User.getUserInfo().getNickname());
            }
            if (!TextUtils.isEmpty(User.getUserInfo().getReceiver())) {
                tv_name.setText(User.getUserInfo().getReceiver());
            }
            if (!TextUtils.isEmpty(User.getUserInfo().getSex())) {
                // "1" shows 男. Any other non-empty value, including the "2" the sex dialog sends,
                // shows 女.
                if (User.getUserInfo().getSex().equals("1")) {
                    tv_sex.setText("男");
                } else {
                    tv_sex.setText("女");
                }

            }
            if (!TextUtils.isEmpty(User.getUserInfo().getDetail_address())) {
                tv_address.setText(User.getUserInfo().getDetail_address());
            }
            if (!TextUtils.isEmpty(User.getUserInfo().getQq())) {
                tv_qq.setText(User.getUserInfo().getQq());
            }

        }
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Only the password branch assigns and uses intent; the exit branch builds its own Intent.
        Intent intent ;
        switch (v.getId()) {
            case R.id.ll_reset_pwd:
                // 点击修改密码
                intent = new Intent(this,
                        AccountVerificationActivity.class);
                // The next screen receives the unmasked number, which may be null. finish() then
                // removes this screen from the back stack.
                intent.putExtra("from", "Account");
                intent.putExtra("username",account);
                startActivity(intent);
                finish();
                break;
            case R.id.ll_reset_nick:

                // 点击修改昵称
                dh = new DialogHelper(this);
                dh.setCancel(true);
                dh.setGravity(Gravity.CENTER);
                dh.setAnimation(R.style.DialogExitAnim);
                dh.setView(R.layout.dialog_update_account_info);

                // The input box starts with the label's current text, trimmed; tv_text02 closes
                // the dialog and tv_text01 is the confirm button.
                dh.setViewValue(R.id.edt_text, tv_nickname.getText().toString()
                        .trim());
                dh.setOnClickClose(R.id.tv_text02);
                dh.setViewValue(R.id.tv_text01, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText edt_text = (EditText) dh
                                .findViewById(R.id.edt_text);
                        String newinfo = edt_text.getText().toString().trim();
                        // Input that is empty after trimming is not sent; the dialog stays open
                        // and a toast is shown.
                        if (!TextUtils.isEmpty(newinfo)) {
                            params = new RequestParams();
                            params.addBodyParameter("uid", uid);// 用户id
                            params.addBodyParameter("token", T.getToken());
                            params.addBodyParameter("nickname", newinfo);
                            // Tag 0 sends the reply to the edit-result branch of onResponse, which
                            // hides this progress dialog.
                            addRequestPost("https://www.market.example/app_api/edit_user_info/",
                                    params, 0, false)
                                    .request();
                            DialogHelper.showPbarDialog(AccountInfoActivity.this);
                            dh.dismiss();

                        } else {
                            T.toast("修改内容不能为空！");
                        }
                    }
                });
                dh.show();
                break;
            case R.id.ll_reset_name:
                // 点击修改姓名
                dh = new DialogHelper(this);
                dh.setCancel(true);
                dh.setGravity(Gravity.CENTER);
                dh.setAnimation(R.style.DialogExitAnim);
                dh.setView(R.layout.dialog_update_account_info);
                dh.setViewValue(R.id.edt_text, tv_name.getText().toString()
                        .trim());
                dh.setOnClickClose(R.id.tv_text02);
                dh.setViewValue(R.id.tv_text01, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText edt_text = (EditText) dh
                                .findViewById(R.id.edt_text);
                        String newinfo = edt_text.getText().toString().trim();
                        if (!TextUtils.isEmpty(newinfo)) {
                            params = new RequestParams();
                            params.addBodyParameter("uid", uid);// 用户id
                            params.addBodyParameter("token", T.getToken());
                            params.addBodyParameter("name", newinfo);
                            // The name edit also resends the address held in the cached user, that
                            // is, the value from the last profile fetch.
                            params.addBodyParameter("address",User.getUserInfo().getDetail_address());

                            addRequestPost("https://www.market.example/app_api/edit_user_info/",
                                    params, 0, false)
                                    .request();
                            DialogHelper.showPbarDialog(AccountInfoActivity.this);
                            dh.dismiss();

                        } else {
                            T.toast("修改内容不能为空！");
                        }
                    }
                });
                dh.show();
                break;
            case R.id.ll_reset_sex:
                // 点击修改性别
                dh = new DialogHelper(this);
                dh.setCancel(true);
                dh.setGravity(Gravity.CENTER);
                dh.setAnimation(R.style.DialogExitAnim);
                dh.setView(R.layout.dialog_select_sex);
                dh.setOnClickClose(R.id.tv_text02);
                dh.setViewValue(R.id.tv_text01, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        RadioGroup rg_sex = (RadioGroup) dh
                                .findViewById(R.id.rg_sex);
                        // getCheckedRadioButtonId returns -1 when nothing is checked. Any id other
                        // than rb_man, including -1, sends "2", and unlike the text dialogs there
                        // is no empty-input check.
                        int id = rg_sex.getCheckedRadioButtonId();
                        params = new RequestParams();
                        params.addBodyParameter("uid", uid);// 用户id
                        params.addBodyParameter("token", T.getToken());
                        if (id == R.id.rb_man) {
                            params.addBodyParameter("sex", "1");
                        } else {
                            params.addBodyParameter("sex", "2");
                        }
                        addRequestPost("https://www.market.example/app_api/edit_user_info/", params,
                                0, false).request();
                        DialogHelper.showPbarDialog(AccountInfoActivity.this);
                        dh.dismiss();
                    }
                });
                dh.show();
                break;
            case R.id.ll_reset_address:
                // 点击修改收货地址
                dh = new DialogHelper(this);
                dh.setCancel(true);
                dh.setGravity(Gravity.CENTER);
                dh.setAnimation(R.style.DialogExitAnim);
                dh.setView(R.layout.dialog_update_account_info);
                dh.setViewValue(R.id.edt_text, tv_address.getText().toString()
                        .trim());
                dh.setOnClickClose(R.id.tv_text02);
                dh.setViewValue(R.id.tv_text01, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText edt_text = (EditText) dh
                                .findViewById(R.id.edt_text);
                        String newinfo = edt_text.getText().toString().trim();
                        if (!TextUtils.isEmpty(newinfo)) {
                            params = new RequestParams();
                            params.addBodyParameter("uid", uid);// 用户id
                            params.addBodyParameter("token", T.getToken());
                            params.addBodyParameter("address", newinfo);

                            addRequestPost("https://www.market.example/app_api/edit_user_info/",
                                    params, 0, false)
                                    .request();
                            DialogHelper.showPbarDialog(AccountInfoActivity.this);
                            dh.dismiss();

                        } else {
                            T.toast("修改内容不能为空！");
                        }
                    }
                });
                dh.show();
                break;
            case R.id.ll_reset_qq:
                // 点击修改QQ
                dh = new DialogHelper(this);
                dh.setCancel(true);
                dh.setGravity(Gravity.CENTER);
                dh.setAnimation(R.style.DialogExitAnim);
                // The QQ dialog uses a different layout, but the handler relies on it having the
                // same edt_text, tv_text01 and tv_text02 ids.
                dh.setView(R.layout.dialog_update_account_info1);
                dh.setViewValue(R.id.edt_text, tv_qq.getText().toString()
                        .trim());
                dh.setOnClickClose(R.id.tv_text02);
                dh.setViewValue(R.id.tv_text01, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText edt_text = (EditText) dh
                                .findViewById(R.id.edt_text);
                        String newinfo = edt_text.getText().toString().trim();
                        if (!TextUtils.isEmpty(newinfo)) {
                            params = new RequestParams();
                            params.addBodyParameter("uid", uid);// 用户id
                            params.addBodyParameter("token", T.getToken());
                            params.addBodyParameter("qq", newinfo);

                            addRequestPost("https://www.market.example/app_api/edit_user_info/",
                                    params, 0, false)
                                    .request();
                            DialogHelper.showPbarDialog(AccountInfoActivity.this);
                            dh.dismiss();

                        } else {
                            T.toast("修改内容不能为空！");
                        }
                    }
                });
                dh.show();
                break;

            case R.id.tv_exit:
                // Nothing happens when the user is not logged in.
                if (User.isLogin())
                {
                    T.toast("已退出当前账号！");
                    User.logout(this);
                    // The running MainActivity is closed through its static mInstance before a new
                    // one is started, so the main screen is rebuilt after logout instead of the
                    // old one being resumed.
                    MainActivity.mInstance.finish();
                    Intent i = new Intent(this, MainActivity.class);
                    startActivity(i);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);
        // The tag is the integer passed to addRequestPost: 0 for an edit, 1 for a profile fetch.
        int tag = (Integer) data.getTag();

        switch (tag) {
            case 0:
                // 修改用户信息的结果
                BaseBean mBean = New.parse(data.getContent(), BaseBean.class);
                DialogHelper.hidePbarDialog();
                if (mBean != null && mBean.isSuccess()) {
                    T.toast("修改信息成功！");
                    // Re-fetch the profile so the labels and the cached user show what the server
                    // now holds; isComplete runs on that reply, once the labels show the edit.
                    performRequest();
                } else {
                    T.toast("修改信息保存失败，请检查网络后重试！");
                }

                break;
            case 1:
                // Even when the fetch fails or cannot be parsed, dataSet and isComplete still run
                // using the cached user, so the labels show the last cached values.
                mUserBean = New.parse(data.getContent(), UserBean.class);
                DialogHelper.hidePbarDialog();
                if (mUserBean != null && mUserBean.isSuccess()) {
                    // Only nickname, address, sex, receiver and QQ are refreshed here; the phone
                    // number used for the account label is not.
                    User.getUserInfo().setNickname(mUserBean.getInfo().getNickname());
                    User.getUserInfo().setDetail_address(mUserBean.getInfo().getDetail_address());
                    User.getUserInfo().setSex(mUserBean.getInfo().getSex());
                    User.getUserInfo().setReceiver(mUserBean.getInfo().getReceiver());
                    User.getUserInfo().setQq(mUserBean.getInfo().getQq());
                    User.putUserBean();
                }
                dataSet();
                isComplete();
                break;
        }
    }

    /**
     * Only ever sets is_complete to 1 and saves it, never back to 0. Because it reads label text,
     * a label that kept earlier text counts as filled, since dataSet never clears labels.
     */
    private void isComplete() {
        if ((!TextUtils.isEmpty(tv_name.getText().toString())) && (!TextUtils.isEmpty(tv_sex.getText().toString())) && (!TextUtils.isEmpty(tv_address.getText().toString())) && (!TextUtils.isEmpty(tv_qq.getText().toString())) && (!TextUtils.isEmpty(tv_nickname.getText().toString()))) {
            User.getUserInfo().setIs_complete(1);
            User.putUserBean();

        }
    }
}
