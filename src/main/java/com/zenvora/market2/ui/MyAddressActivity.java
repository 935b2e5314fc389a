/*
 * Edits the user's shipping receiver, address, phone and QQ number, prefilled from a UserBean
 * passed as the "UserBean" intent extra. The four fields share one text watcher, which enables the
 * save button only when verifyString passes. Tapping save locks the button, shows a progress
 * dialog and posts uid, token and the four values with tag 0. onResponse then releases the lock,
 * hides the dialog, shows a toast with the outcome and closes the screen on success.
 */
package com.zenvora.market2.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.R;
import com.zenvora.market2.model.BaseBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.model.UserBean;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;

//设置收货地址界面
public class MyAddressActivity extends AsyncActivity implements View.OnClickListener, TextWatcher {
    /**
     * Read when the activity object is created and sent with each save request.
     */
    private String uid = User.getUserInfo().getUid();

    private EditText et_name;
    private EditText et_address;
    private EditText et_phonenum;
    private EditText et_qqnum;
    private TextView tv_btn;

    private RequestParams params;
    private UserBean mUserBean;
    /**
     * Stays null when no UserBean extra arrived; verifyString then skips its unchanged check.
     */
    private UserBean.UserInfo info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_myaddress);
        setTitle("修改收货地址");
        setLeft(R.drawable.slt_ic_back);
        mUserBean = (UserBean) getIntent().getSerializableExtra("UserBean");
        initViews();
        // initViews must run first so the fields exist. Because the watchers are already attached,
        // each prefill setText fires onTextChanged. When all four stored values are set, the last
        // one leaves the button disabled, since nothing differs from info.
        if (mUserBean != null)
            initData();
    }

    private void initData() {
        info = mUserBean.getInfo();
        // Empty or null stored values leave the field blank; a null one then never counts as
        // unchanged in verifyString, because empty field text does not equal null.
        if (!TextUtils.isEmpty(info.getReceiver()))
            et_name.setText(info.getReceiver());
        if (!TextUtils.isEmpty(info.getDetail_address()))
            et_address.setText(info.getDetail_address());
        if (!TextUtils.isEmpty(info.getPhone()))
            et_phonenum.setText(info.getPhone());
        if (!TextUtils.isEmpty(info.getQq()))
            et_qqnum.setText(info.getQq());
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }

    private void initViews() {
        et_name = find(R.id.et_name);
        et_address = find(R.id.et_address);
        et_phonenum = find(R.id.et_phonenum);
        et_qqnum = find(R.id.et_qqnum);
        tv_btn = find(R.id.tv_btn);
        tv_btn.setOnClickListener(this);

        et_name.addTextChangedListener(this);
        et_address.addTextChangedListener(this);
        et_phonenum.addTextChangedListener(this);
        et_qqnum.addTextChangedListener(this);
    }

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);
        // The tag is the Integer 0 that onClick passes to addRequestPost.
        int tag = (Integer) data.getTag();
        switch (tag) {
            case 0:
                BaseBean mBean = New.parse(data.getContent(), BaseBean.class);
                // Releases the lock set in onClick whether or not the save succeeded, so the user
                // can retry.
                tv_btn.setClickable(true);
                DialogHelper.hidePbarDialog();
                if (mBean.isSuccess()) {
                    T.toast("修改地址保存成功！");
                    onBackPressed();
                } else {
                    T.toast("修改地址保存失败，请检查网络后重试！");
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_btn:
                // Blocks repeat taps until onResponse makes the button clickable again.
                tv_btn.setClickable(false);
                String name = et_name.getText().toString();
                String address = et_address.getText().toString();
                String phone = et_phonenum.getText().toString();
                String qq = et_qqnum.getText().toString();
                // Field text is sent exactly as typed, without trimming, in a fresh params object
                // for each save.
                params = new RequestParams();
                params.addBodyParameter("uid", uid);
                params.addBodyParameter("token", T.getToken());
                params.addBodyParameter("name", name);
                params.addBodyParameter("address", address);
                params.addBodyParameter("phone", phone);
                params.addBodyParameter("qq", qq);
                addRequestPost("https://api.store.example/app/user/edit_address/", params, 0, false).request();
                DialogHelper.showPbarDialog(this);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on each edit in any of the four fields, so the button state follows every
        // keystroke.
        tv_btn.setEnabled(verifyString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private boolean verifyString() {
        boolean flag = false;
        String name = et_name.getText().toString();
        String address = et_address.getText().toString();
        String phone = et_phonenum.getText().toString();
        String qq = et_qqnum.getText().toString();
        // If all four values are unchanged, saving is disabled even when they would pass
        // T.verifyString; any change leaves the decision to T.verifyString on the current values.
        if (info != null) {
            if (name.equals(info.getReceiver()) && address.equals(info.getDetail_address())
                    && phone.equals(info.getPhone()) && qq.equals(info.getQq()))
                flag = false;
            else
                flag = T.verifyString(name, address, phone, qq);
        } else {
            flag = T.verifyString(name, address, phone, qq);
        }
        return flag;
    }
}
