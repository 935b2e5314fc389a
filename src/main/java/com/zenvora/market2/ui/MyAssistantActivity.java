/*
 * Shows the user's profile panel and lets them replace their avatar. On create and on each resume
 * it either shows the logged-out layout or sends a score request tagged USER_INFO, whose reply in
 * onResponse fills name, level, gold and avatar and copies score and avatar into the shared User
 * singleton. Tapping the avatar opens a bottom dialog; a camera or gallery result goes through
 * onActivityResult into a square crop, then uploadAvatar saves the bitmap, posts it to a randomly
 * chosen upload host and, on success, sends a second request tagged UPLOAD_AVATAR that records the
 * returned URL. Several rows open their screens only after a login check.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.model.BaseBean;
import com.zenvora.market2.model.UploadBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.model.UserBean;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.SharedPreferencesHelper;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.util.ViewHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;

public class MyAssistantActivity extends AsyncActivity implements View.OnClickListener {

    /**
     * Final file for the cropped avatar; uploadAvatar writes the bitmap here and then sends this
     * same file as the upload body.
     */
    public final static String AVATAR_PATH = App.getApplicationDirectory() + File.separator + "avatar.png";
    /**
     * Camera output file; imageUri points here so a capture lands on disk where the crop step can
     * read it.
     */
    public final static String AVATAR_TEMP_PATH = App.getApplicationDirectory() + File.separator + "avatar_temp.png";

    /**
     * Tag code for the request that records an uploaded avatar URL, matched in onResponse.
     */
    public final static int UPLOAD_AVATAR = 9;

    /**
     * Tag code for the profile and score request sent from onCreate and onResume.
     */
    public final static int USER_INFO = 1;

    private RelativeLayout rl_avatar;
    private LinearLayout ll_not_login;
    private LinearLayout ll_login;
    private TextView tv_name;
    private TextView tv_level;
    private TextView tv_gold;
    private ImageView riv_avatar;

    private RelativeLayout v_my_activity;
    private RelativeLayout v_my_gift;
    private RelativeLayout v_my_game;
    private LinearLayout v_my_message;
    private LinearLayout v_lucky_roller, v_king_gift;

    private TextView tv_avast_oval;
    private TextView tv_exchange;

    public UserBean userbean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_my_assistant);
        setRight(R.drawable.slt_ic_settings);
        setTitle("我的伴侣");
        initViews();

        // One-shot guide flag: the guide dialog shows only while the stored value is true, and
        // removing the key lets the false default apply on later visits.
        boolean isFirst = SharedPreferencesHelper.getBoolean("isFirst_MyAssistant", false);
        if (isFirst) {
            new DialogHelper(this,R.layout.dlg_assistant_guide,true);
            SharedPreferencesHelper.remove("isFirst_MyAssistant");
        }

        if (User.getInstance().isLogin()) {

            setDot();

            String uid = User.getInstance().getUid();
            // The uid is sent together with a code derived from it by T.addKey; the reply arrives
            // in onResponse under USER_INFO.
            addRequest("http://mobileapi.gamesite.example/index.php?tp=andv4/personCen&op=userscore&uid=" + uid + "&code=" + T.addKey(uid), Tag.create(USER_INFO)).request();
            showPbar();
            // Hidden here only in the logged-in branch; onUserChanged toggles it later whenever
            // the login state changes.
            tv_exchange.setVisibility(View.GONE);
        } else {
            ll_not_login.setVisibility(View.VISIBLE);
            ll_login.setVisibility(View.GONE);

            tv_avast_oval.setBackgroundResource(R.drawable.shape_oval_avatar_not_login);
            riv_avatar.setImageResource(R.drawable.pic_default_avatar);

        }
    }

    @Override
    public void onUserChanged(User user) {
        super.onUserChanged(user);
        // Reads the singleton rather than the passed user, so the result follows whatever login
        // state User holds at call time.
        if (User.getInstance().isLogin()) {
            tv_exchange.setVisibility(View.GONE);
        } else {
            tv_exchange.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRightClick(View v) {
        super.onRightClick(v);
        // Reached from the settings icon installed by setRight in onCreate.
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Avatar-source dialog, rebuilt on each avatar tap; the camera and gallery handlers dismiss it
     * and so rely on it having been built first.
     */
    private DialogHelper dh;

    /**
     * Badge dots beside the entry rows, shown or hidden by setDot from stored counters.
     */
    private TextView dot_sc;
    private TextView dot_ac;
    private TextView dot_gf;
    private TextView dot_gm;

    /**
     * Binds every view field and routes clicks from the avatar, the six entry rows and the
     * exchange text to onClick; it must run before any method that touches these fields.
     */
    private void initViews() {
        rl_avatar = findViewById(R.id.rl_avatar);
        ll_not_login = findViewById(R.id.ll_not_login);
        tv_name = findViewById(R.id.tv_name);
        tv_level = findViewById(R.id.tv_level);
        tv_gold = findViewById(R.id.tv_gold);
        ll_login = findViewById(R.id.ll_login);
        v_my_activity = findViewById(R.id.v_my_activity);
        v_my_gift = findViewById(R.id.v_my_gift);
        v_my_game = findViewById(R.id.v_my_game);
        v_my_message = findViewById(R.id.v_my_message);
        v_lucky_roller = findViewById(R.id.v_lucky_roller);
        v_king_gift = findViewById(R.id.v_king_gift);
        dot_sc = find(R.id.dot_sc);
        dot_ac = find(R.id.dot_ac);
        dot_gf = find(R.id.dot_gf);
        dot_gm = find(R.id.dot_gm);

        tv_avast_oval = find(R.id.tv_avast_oval);
        riv_avatar = find(R.id.riv_avatar);
        tv_exchange = find(R.id.tv_exchange);

        rl_avatar.setOnClickListener(this);
        v_my_activity.setOnClickListener(this);
        v_my_gift.setOnClickListener(this);
        v_my_game.setOnClickListener(this);
        v_my_message.setOnClickListener(this);
        v_lucky_roller.setOnClickListener(this);
        v_king_gift.setOnClickListener(this);
        tv_exchange.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the onCreate login check so coming back from login or settings refreshes the
        // panel and the badge dots.
        if (User.getInstance().isLogin()) {
            setDot();

            String uid = User.getInstance().getUid();
            addRequest("http://mobileapi.gamesite.example/index.php?tp=andv4/personCen&op=userscore&uid=" + uid + "&code=" + T.addKey(uid), Tag.create(USER_INFO)).request();
            showPbar();
        } else {
            ll_not_login.setVisibility(View.VISIBLE);
            ll_login.setVisibility(View.GONE);

            tv_avast_oval.setBackgroundResource(R.drawable.shape_oval_avatar_not_login);
            riv_avatar.setImageResource(R.drawable.pic_default_avatar);

        }

    }

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);
        Tag tag = (Tag) data.getTag();
        switch (tag.what) {
            case USER_INFO:
                UserBean userbean = New.parse(data.getContent(), UserBean.class);
                // The progress bar is hidden before the success check, so a failed reply stops it
                // too while leaving the layout unchanged.
                hidePbar();
                if (userbean.isSuccess()) {
                    ll_not_login.setVisibility(View.GONE);
                    ll_login.setVisibility(View.VISIBLE);

                    tv_avast_oval.setBackgroundResource(R.drawable.shape_oval_avatar_login);

                    tv_name.setText(User.getInstance().getName());
                    tv_level.setText(userbean.getInfo().getLevel());
                    tv_gold.setText("金币:" + userbean.getInfo().getScore());

                    // Score and avatar URL go into the User singleton so other screens read the
                    // same values.
                    User.getInstance().setScore(userbean.getInfo().getScore());
                    User.getInstance().setAvatar(userbean.getInfo().getHpic());

                    // An empty or null URL falls back to the default drawable instead of starting
                    // a load.
                    if (!TextUtils.isEmpty(userbean.getInfo().getHpic())) {
                        ViewHelper.display(riv_avatar, userbean.getInfo().getHpic(), R.drawable.pic_default_avatar);
                    } else {
                        riv_avatar.setImageResource(R.drawable.pic_default_avatar);

                    }

                }
                break;
            case UPLOAD_AVATAR:
                BaseBean upload = New.parse(data.getContent(), BaseBean.class);
                if (upload.isSuccess()) {
                    T.toast("上传头像成功!");
                    // tag.obj carries the URL that uploadAvatar attached to this request, so the
                    // singleton stores the address the server just accepted.
                    User.getInstance().setAvatar(String.valueOf(tag.obj));
                    ViewHelper.setViewValue(riv_avatar, User.getInstance().getAvatar());
                } else {
                    T.toast(upload.getMsg());
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_avatar:
                if (!User.getInstance().isLogin()) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    // Skips building the dialog while the activity is finishing, so no dialog is
                    // attached to a closing window.
                    if (!isFinishing()) {
                        dh = new DialogHelper(this);
                        dh.setCancel(true);
                        dh.setGravity(Gravity.BOTTOM);
                        dh.setAnimation(R.style.DialogExitAnim);
                        dh.setView(R.layout.dialog_upload_avatar);
                        dh.setOnClickClose(R.id.tv_cancel);
                        // The camera and gallery entries call back into this same onClick under
                        // tv_camera and tv_local.
                        dh.setViewValue(R.id.tv_camera, this);
                        dh.setViewValue(R.id.tv_local, this);
                        dh.show();
                    }
                }
                break;
            case R.id.tv_exchange:
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.v_my_activity:
                if (!User.getInstance().isLogin()) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    startActivity(new Intent(this, MyEventsActivity.class));
                }
                break;
            case R.id.v_my_gift:
                if (!User.getInstance().isLogin()) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    startActivity(new Intent(this, MyGiftBagActivity.class));
                }
                break;
            case R.id.v_my_game:
                startActivity(new Intent(this, MyGameActivity.class));
                break;
            case R.id.v_my_message:
                startActivity(new Intent(this, MyMessageActivity.class));
                break;
            case R.id.v_lucky_roller:
                if (User.getInstance().isLogin()) {
                    startActivity(new Intent(this, LuckyDraw.class));
                } else {
                    T.toast("登录后才能抽奖哦");
                    startActivity(new Intent(this, LoginActivity.class));
                }

                break;
            case R.id.v_king_gift:
                if (User.getInstance().isLogin()) {
                    startActivity(new Intent(this, ExchangeCenterActivity.class));
                } else {
                    T.toast("登录后才能兑换奖品哦");
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.tv_camera:
                if (T.externalStorageExist()) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes the full image to AVATAR_TEMP_PATH; onActivityResult then
                    // crops it from imageUri.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(intent, IMAGE_CAPTURE);
                } else {
                    T.toast("不存在sd卡");
                }
                // The dialog is closed whether or not the camera could be started.
                dh.dismiss();
                break;
            case R.id.tv_local:
                // Opens any image picker; the chosen image's URI comes back in the result intent's
                // data.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, IMAGE_SELECT_PHOTO);
                dh.dismiss();
                break;
        }
    }

    /**
     * Request codes for startActivityForResult; distinct values let onActivityResult tell the
     * capture, gallery and crop steps apart.
     */
    public final static int IMAGE_CAPTURE = 5;
    public final static int IMAGE_SELECT_PHOTO = 4;
    public final static int IMAGE_CAPTURE_CROP = 8;
    /**
     * Built once when the activity is constructed; both the capture extra and the crop input use
     * it.
     */
    private Uri imageUri = Uri.fromFile(new File(AVATAR_TEMP_PATH));

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // Crop output size comes from the avatar dimension resources, in pixels.
            int width = getResources().getDimensionPixelOffset(R.dimen.avatar_width);
            int height = getResources().getDimensionPixelOffset(R.dimen.avatar_height);
            cropImage(imageUri, width, height, IMAGE_CAPTURE_CROP);
        }

        if (requestCode == IMAGE_SELECT_PHOTO && resultCode == RESULT_OK) {
            int width = getResources().getDimensionPixelOffset(R.dimen.avatar_width);
            int height = getResources().getDimensionPixelOffset(R.dimen.avatar_height);
            // A gallery pick is cropped from the URI in the returned data, not from the temp file.
            cropImage(data.getData(), width, height, IMAGE_CAPTURE_CROP);
        }

        if (requestCode == IMAGE_CAPTURE_CROP && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // Because cropImage sets return-data, the cropped bitmap comes back inline in the
                // extras under the "data" key.
                Bitmap portrait = bundle.getParcelable("data");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 75 does not shrink the output; only the
                // crop size controls it.
                portrait.compress(Bitmap.CompressFormat.PNG, 75, baos);
                int length = baos.size();
                // Integer division in kilobytes: 103423 bytes gives 100 and is accepted, 103424
                // bytes gives 101 and is rejected.
                if (length / 1024 > 100) {
                    T.toast("图片过大!");
                } else {
                    // The preview updates at once, before the upload has finished.
                    riv_avatar.setImageBitmap(portrait);
                    uploadAvatar(portrait);
                }
            }
        }

    }

    /**
     * Runs on a new thread because the bitmap is first written to disk; the save-failure toast is
     * posted back with runOnUiThread.
     */
    private void uploadAvatar(final Bitmap avatar) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (T.saveBitmap(AVATAR_PATH, avatar)) {
                    // pick one of the two upload servers at random
                    Random random = new Random();
                    // The same digit is sent as the url query parameter and spliced into the host
                    // name, so both always name the same server.
                    String server = random.nextBoolean() ? "3" : "5";
                    RequestParams params = new RequestParams();
                    // "filedata" is the multipart field carrying the PNG just saved at
                    // AVATAR_PATH.
                    params.addBodyParameter("filedata", new File(AVATAR_PATH));
                    params.addQueryStringParameter("url", server);
                    params.addQueryStringParameter("uid", User.getInstance().getUid());
                    String url = "http://i" + server + ".gamesite.example/app/blv_upload.php";
                    HttpUtils http = new HttpUtils();
                    // HttpUtils sends this asynchronously and calls back later; the new avatar is
                    // recorded only when the second request below succeeds.
                    http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            UploadBean bean = New.parse(responseInfo.result, UploadBean.class);
                            if (bean.isSuccess()) {
                                // Second step: reports the new URL to the profile API and attaches
                                // it to the tag so onResponse can store it under UPLOAD_AVATAR.
                                addRequest("http://mobileapi.gamesite.example/index.php?tp=andv4/personCen&op=headpic&url=" + bean.getUrl() + "&uid=" + User.getInstance().getUid(), Tag.create(UPLOAD_AVATAR, bean.getUrl()), false, false)
                                        .request();
                            } else {
                                // The upload reached the server but was refused; its message is
                                // shown and nothing is recorded.
                                T.toast(bean.getMsg());
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            T.toast("上传头像失败!" + msg);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            T.toast("保存文件失败");
                        }
                    });
                }

            }
        }).start();

    }

    /**
     * Asks a crop activity for a 1:1 image at the given pixel size; return-data makes it hand the
     * bitmap back in the result extras, and requestCode picks which onActivityResult branch
     * handles the reply.
     */
    public void cropImage(Uri uri, int outputX, int outputY, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Each of the four dots is visible only when its stored counter is above zero; an absent key
     * reads as 0 and hides it. MyCollectsActivity removes collects_sum after a successful load, so
     * dot_sc hides on the next call.
     */
    public void setDot() {

        int collects_sum = SharedPreferencesHelper.getInt("collects_sum", 0,true);
        if (collects_sum > 0) {
            dot_sc.setVisibility(View.VISIBLE);
        } else {
            dot_sc.setVisibility(View.GONE);
        }

        int events_sum = SharedPreferencesHelper.getInt("events_sum", 0,true);
        if (events_sum > 0) {
            dot_ac.setVisibility(View.VISIBLE);
        } else {
            dot_ac.setVisibility(View.GONE);
        }

        int giftBag_sum = SharedPreferencesHelper.getInt("giftbag_sum", 0,true);
        if (giftBag_sum > 0) {
            dot_gf.setVisibility(View.VISIBLE);
        } else {
            dot_gf.setVisibility(View.GONE);
        }

        int games_sum = SharedPreferencesHelper.getInt("games_sum", 0,true);
        if (games_sum > 0) {
            dot_gm.setVisibility(View.VISIBLE);
        } else {
            dot_gm.setVisibility(View.GONE);
        }
    }

    /**
     * Time of the last back press; starting at 0 makes the first press always show the toast.
     */
    long exitTime = 0;

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms stop ShareSDK and finish: a press at 10000 toasts, one at
        // 11500 exits, while one at 12500 would toast again and restart the window.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            T.toast("再按一次退出程序");
            exitTime = System.currentTimeMillis();
        } else {
            ShareSDK.stopSDK(this);
            finish();
        }
    }
}
