/*
 * Shows the user's profile page: avatar, nickname, coin balance, badge dots and one promotional
 * banner, and lets the user replace their avatar. Each resume re-reads the badge counters from
 * shared preferences. It then fetches only the banner when signed out, or the banner plus the
 * user-center record when signed in, and onResponse handles each reply by the numeric tag its
 * request was posted with. Avatar changes run as a chain of activity results: camera or gallery,
 * then a square crop, then a size check, a local save and a multipart upload. The upload's reply
 * triggers a second post that stores the new image URL on the profile. The shared User record and
 * preference keys such as task_ver, message_ver and old_games_sum carry state between this screen
 * and the screens it opens.
 */
package com.zenvora.market2.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.makeramen.RoundedImageView;
import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.model.BannerBean;
import com.zenvora.market2.model.BaseBean;
import com.zenvora.market2.model.UploadBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.model.UserBean;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.PictureUtils;
import com.zenvora.market2.util.SharedPreferencesHelper;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.util.ViewHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.NumberFormat;
import java.util.Random;

/**
 * Fragment that is also the click listener for its own rows and for the avatar dialog's buttons,
 * so clicks from both the screen and the dialog go through onClick by view id.
 */
public class MyAssistantFragment extends AsyncFragment implements View.OnClickListener {

    private View mView;
    /**
     * Shared by the user-center request and the edit-photo request; each builds a fresh instance
     * before posting.
     */
    private RequestParams params;
    /**
     * Rebuilt by both banner paths, requestBanner and performRequest, before each post.
     */
    private RequestParams bannerParams;
    /**
     * Created only when the avatar is tapped while signed in; the camera and gallery cases dismiss
     * it, and those cases are reached through this dialog's buttons.
     */
    private DialogHelper dh;
    /**
     * Taken from MainActivity's static instance rather than from the fragment's own host, and cast
     * to Activity when the dialog is opened.
     */
    private Context mContext;
    private TextView tv_name;
    private TextView tv_down;
    private RoundedImageView iv_avatar;
    private RoundedImageView iv_banner;
    private View iv_divi;
    public LinearLayout ll_name;
    private LinearLayout ll_my_bottom;
    private ImageView iv_prefect_info;
    private TextView tv_remind;
    /**
     * Where the cropped avatar is saved before upload; this file is sent as the filedata part of
     * the upload post.
     */
    public static final String AVATAR_PATH = App.getApplicationDirectory() + File.separator + "avatar.png";
    /**
     * Target the camera app writes the full photo into, through imageUri.
     */
    public static final String AVATAR_TEMP_PATH = App.getApplicationDirectory() + File.separator + "avatar_temp.png";
    /**
     * Static, so it outlives fragment instances; set true when a banner reply carries at least one
     * item, and left unchanged by a failed or empty reply.
     */
    public static boolean hasBanner = false;

    private ImageView my_test_play_invar, my_task_invar, my_activity_invar, my_gift_invar, my_convert_invar;
    private ImageView right_invar;
    /**
     * Cached by showInvar so a tap on the test-play row stores the same count that was just
     * compared.
     */
    private int games_sum;
    private RelativeLayout rl_invar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fmt_assistant, container, false);
        mContext = MainActivity.mInstance;
        return mView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle("我的信息");
        setRight(R.drawable.my_right_selector);
        right_invar = find(R.id.right_invar);
        // Views must be bound here, before onResume calls showInvar and the request replies touch
        // them.
        initViews();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, so returning from the login, account, task or message screens
        // redraws badges and profile data.
        doRequest();
    }


    /**
     * Posts the banner query with Tag 3 and sends it at once; used when signed out and when a
     * banner reply's first item is null.
     */
    public void requestBanner() {
        bannerParams = new RequestParams();
        bannerParams.addBodyParameter("platform", "2");
        bannerParams.addBodyParameter("pos", "4");
        addRequestPost("http://api.appstore.example/app/common/banner_info/", bannerParams, Tag.create(3), true).request();
    }

    public void doRequest() {
        this.hasDoResume = true;
        // Badges that depend only on local preferences are drawn first, before any network reply
        // arrives.
        showInvar();
        if (!User.isLogin()) {
            requestBanner();
        } else {
            performRequest();
        }
    }

    /**
     * Opening messages resets message_ver to 0, which hides right_invar on the next initUserView
     * unless the server again reports messages.
     */
    public void onRightClick(View v) {
        super.onRightClick(v);
        if (User.isLogin()) {
            getActivity().startActivity(new Intent(getActivity(), MyMessageActivity.class));
            SharedPreferencesHelper.putInt("message_ver", 0, true);
        } else {
            gotoLogin();
        }
    }

    public void performRequest() {

        // Needs a signed-in user; doRequest calls this only when User.isLogin() is true.
        String uid = User.getUserInfo().getUid();

        bannerParams = new RequestParams();
        bannerParams.addBodyParameter("platform", "2");
        bannerParams.addBodyParameter("pos", "4");
        // Tag 3 sends this reply to the banner branch, the same as requestBanner.
        addRequestPost("http://api.appstore.example/app/common/banner_info/", bannerParams, Tag.create(3), false);

        params = new RequestParams();
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("token", T.getToken());
        // Tag 0 sends the reply to the branch that copies profile fields into User and redraws the
        // header.
        addRequestPost("https://api.appstore.example/app/user/u_center/", params, Tag.create(0), false).request();
        // The progress bar is hidden again when the Tag 0 reply arrives, whether or not it parsed.
        showPbar();

    }

    /**
     * Redraws the header and badges from the in-memory User record; runs after each user-center
     * reply, so it shows the merged server values, or the earlier ones if that reply failed.
     */
    public void initUserView() {


        if (User.isLogin()) {
            // An empty or null picture URL falls back to the default avatar.
            if (TextUtils.isEmpty(User.getUserInfo().getHpic())) {
                iv_avatar.setImageResource(R.drawable.ic_default_avatar);
            } else {
                ViewHelper.display(iv_avatar, User.getUserInfo().getHpic());
            }
            if (!TextUtils.isEmpty(User.getUserInfo().getNickname())) {
                tv_name.setText(User.getUserInfo().getNickname());
            } else {
                tv_name.setText("未输入昵称");
            }

            tv_remind.setTextColor(getResources().getColor(R.color.yellow));
            iv_prefect_info.setVisibility(View.GONE);
            tv_money.setVisibility(View.VISIBLE);
            ll_money.setClickable(true);
            // A new listener replaces the previous one on each redraw, so repeated calls don't
            // stack handlers.
            ll_money.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), MyAccountActivity.class));
                }
            });

            // A score of -1 is shown as 0; any other value is grouped by the default locale, so
            // 12345 becomes 12,345 in an English locale.
            if (User.getUserInfo().getScore() == -1) {
                tv_remind.setText(0 + "U币");
            } else {
                tv_remind.setText(NumberFormat.getIntegerInstance().format(User.getUserInfo().getScore()) + "U币");
            }



            // The task dot shows when the server's task version is newer than the one stored when
            // the task screen was last opened: server 3 against stored 2 shows it, and opening
            // tasks stores 3 and hides it.
            if(User.getUserInfo().getTask_ver() > SharedPreferencesHelper.getInt("task_ver", 0, true)){
                my_task_invar.setVisibility(View.VISIBLE);
            }else{
                my_task_invar.setVisibility(View.GONE);
            }

            // Messages latch message_ver to 1, and here only onRightClick resets it, so the dot
            // stays even if a later reply reports zero messages.
            if(User.getUserInfo().getMessage() > 0){
                SharedPreferencesHelper.putInt("message_ver", 1, true);
            }

            if (SharedPreferencesHelper.getInt("message_ver", 0, true) == 1) {
                right_invar.setVisibility(View.VISIBLE);
            } else {
                right_invar.setVisibility(View.GONE);
            }

            // Shown when is_sign is 0 and hidden for any other value.
            if(User.getUserInfo().getIs_sign() == 0){
                rl_invar.setVisibility(View.VISIBLE);
            }else{
                rl_invar.setVisibility(View.GONE);
            }
        } else {
            // The signed-out state hides the account-only dots; the coin row and rl_invar keep
            // whatever state they had.
            tv_name.setText("未登录");
            iv_avatar.setImageResource(R.drawable.ic_default_avatar);
            iv_prefect_info.setVisibility(View.VISIBLE);
            my_task_invar.setVisibility(View.GONE);

            right_invar.setVisibility(View.GONE);
        }

    }

    /**
     * Binds views and makes this fragment their click handler. ll_my_bottom and tv_down get this
     * listener first, but onClick has no case for them, so they do nothing until a banner reply
     * installs its own listeners.
     */
    private void initViews() {
        iv_divi = find(R.id.iv_divi);
        rl_invar = find(R.id.rl_invar);
        ll_name = find(R.id.ll_name);
        ll_name.setOnClickListener(this);
        ll_money = find(R.id.ll_money);
        ll_my_bottom = find(R.id.ll_my_bottom);
        ll_my_bottom.setOnClickListener(this);

        RelativeLayout rl_my_gift = find(R.id.rl_my_gift);
        RelativeLayout rl_my_activity = find(R.id.rl_my_activity);
        RelativeLayout rl_my_convert = find(R.id.rl_my_convert);
        RelativeLayout rl_my_test_play = find(R.id.rl_my_test_play);

        rl_my_gift.setOnClickListener(this);
        rl_my_activity.setOnClickListener(this);
        rl_my_convert.setOnClickListener(this);
        rl_my_test_play.setOnClickListener(this);


        LinearLayout ll_my_task = find(R.id.ll_my_task);
        LinearLayout ll_my_invar = find(R.id.ll_my_invar);
        LinearLayout ll_my_set = find(R.id.ll_my_set);


        ll_my_task.setOnClickListener(this);
        ll_my_invar.setOnClickListener(this);
        ll_my_set.setOnClickListener(this);

        my_task_invar = find(R.id.my_task_invar);
        my_activity_invar = find(R.id.my_activity_invar);
        my_gift_invar = find(R.id.my_gift_invar);
        my_test_play_invar = find(R.id.my_test_play_invar);
        my_convert_invar = find(R.id.my_convert_invar);


        iv_prefect_info = find(R.id.iv_prefect_info);
        iv_avatar = find(R.id.iv_avatar);
        iv_banner = find(R.id.iv_2);
        tv_name = find(R.id.tv_name);
        tv_down = find(R.id.down_now);
        tv_money = find(R.id.tv_money);
        tv_banner_name = find(R.id.tv_banner_name);
        sign_in = find(R.id.sign_in);
        tv_remind = find(R.id.tv_remind);
        tv_down.setOnClickListener(this);
        iv_avatar.setOnClickListener(this);
        sign_in.setOnClickListener(this);

    }

    public void showInvar() {
        games_sum = SharedPreferencesHelper.getInt("games_sum", 0, true);
        // The test-play dot shows when the stored game count is positive and larger than the count
        // saved at the last visit: 7 against 5 shows it, and tapping the row saves 7, which hides
        // it on the next resume.
        if(games_sum > 0 && games_sum > SharedPreferencesHelper.getInt("old_games_sum", 0, true)){
            my_test_play_invar.setVisibility(View.VISIBLE);
        }else{
            my_test_play_invar.setVisibility(View.GONE);
        }
        // The other three counters are lowered by T.reduceCount when their rows are opened;
        // signed-out users see none of these dots.
        if (User.isLogin()) {
            if (SharedPreferencesHelper.getInt("myActivity_invar", 0, true) > 0) {
                my_activity_invar.setVisibility(View.VISIBLE);
            } else {
                my_activity_invar.setVisibility(View.GONE);
            }
            if (SharedPreferencesHelper.getInt("myGift_invar", 0, true) > 0) {
                my_gift_invar.setVisibility(View.VISIBLE);
            } else {
                my_gift_invar.setVisibility(View.GONE);
            }
            if (SharedPreferencesHelper.getInt("myConvert_invar", 0, true) > 0) {
                my_convert_invar.setVisibility(View.VISIBLE);
            } else {
                my_convert_invar.setVisibility(View.GONE);
            }

        } else {
            my_activity_invar.setVisibility(View.GONE);
            my_gift_invar.setVisibility(View.GONE);
            my_convert_invar.setVisibility(View.GONE);
        }
    }

    private UserBean mUserBean;

    /**
     * Handles each reply by the what value of the Tag it was posted with: 0 user center, 1 image
     * upload, 2 profile photo update, 3 banner. Any other value matches no case and is ignored.
     */
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);
        Tag tag = (Tag) data.getTag();
        switch (tag.what) {
            case 0: {
                mUserBean = New.parse(data.getContent(), UserBean.class);
                hidePbar();
                // Only these five fields are merged into the stored user, and only on success;
                // initUserView runs either way, so the header is redrawn from whatever User holds.
                if (mUserBean != null && mUserBean.isSuccess()) {
                    User.getUserInfo().setIs_complete(mUserBean.getInfo().getIs_complete());
                    User.getUserInfo().setIs_sign(mUserBean.getInfo().getIs_sign());
                    User.getUserInfo().setMessage(mUserBean.getInfo().getMessage());
                    User.getUserInfo().setTask_ver(mUserBean.getInfo().getTask_ver());
                    User.getUserInfo().setScore(mUserBean.getInfo().getScore());
                }
                initUserView();
            }
            break;

            case 1: {
                UploadBean uploadbean = New.parse(data.getContent(), UploadBean.class);
                // A successful upload yields the hosted URL, which is posted to the profile with
                // Tag 2 carrying that URL as its object, so the next step can store it without
                // parsing again.
                if (uploadbean != null && uploadbean.isSuccess()) {
                    params = new RequestParams();
                    params.addBodyParameter("uid", User.getUserInfo().getUid());
                    params.addBodyParameter("hpic", uploadbean.getUrl());
                    params.addBodyParameter("token", T.getToken());
                    addRequestPost("https://www.userportal.example/app_api/edit_photo/", params, Tag.create(2, uploadbean.getUrl()), false).request();
                } else if (uploadbean != null) {
                    T.toast(uploadbean.getMsg());
                }
            }
            break;
            case 2: {

                BaseBean bean = New.parse(data.getContent(), BaseBean.class);
                if (bean != null && bean.isSuccess()) {
                    T.toast("上传头像成功!");
                    // tag.obj is the URL from the upload step; it is written to User and saved
                    // with putUserBean before the main activity clears its fragments.
                    User.getUserInfo().setHpic(String.valueOf(tag.obj));
                    User.putUserBean();
                    MainActivity.mInstance.clearFragment();
                } else if (bean != null) {
                    T.toast(bean.getMsg());
                }
                // Runs on failure too, redrawing the avatar from whatever hpic User holds; the
                // broadcast lets other receivers refresh user data.
                ViewHelper.setViewValue(iv_avatar, User.getUserInfo().getHpic());
                getActivity().sendBroadcast(new Intent("action:on user changed"));
            }
            break;
            case 3: {
                BannerBean bannerBean = New.parse(data.getContent(), BannerBean.class);
                // A reply with an empty info list hides the banner area, the same as a failed one.
                if (bannerBean != null && bannerBean.isSuccess() && !bannerBean.getInfo().isEmpty()) {
                    hasBanner = true;
                    iv_divi.setVisibility(View.VISIBLE);
                    ll_my_bottom.setVisibility(View.VISIBLE);
                    tv_down.setVisibility(View.VISIBLE);
                    // Only the first banner item is used; a null first item triggers another
                    // banner request instead of drawing.
                    info = bannerBean.getInfo().get(0);
                    if (info == null) {
                        requestBanner();
                    } else {
                        tv_banner_name.setText(info.getBname());
                        ViewHelper.display(iv_banner, info.getBimg());
                        // Both listeners read the info field at click time, so a later banner
                        // reply changes where an earlier listener leads; a null intent from
                        // DataController opens nothing.
                        ll_my_bottom.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = DataController.getClassByLinkTo(
                                        getActivity(), info.getTarget(),
                                        info.getTarget_id(),
                                        info.getBname());
                                if (intent != null) {
                                    startActivity(intent);
                                }
                            }
                        });
                        tv_down.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = DataController.getClassByLinkTo(
                                        getActivity(), info.getTarget(),
                                        info.getTarget_id(),
                                        info.getBname());
                                if (intent != null) {
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                } else {
                    iv_divi.setVisibility(View.GONE);
                    ll_my_bottom.setVisibility(View.GONE);
                    tv_down.setVisibility(View.GONE);
                }
            }
            break;
        }

    }

    /**
     * First item of the latest successful banner reply, read by the banner click listeners.
     */
    private BannerBean.BannerInfo info;

    private void gotoLogin() {
        getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
    }


    /**
     * Request codes for the three activity results; RESULT_OK matches Activity.RESULT_OK, which is
     * -1.
     */
    public static final int IMAGE_CAPTURE = 5;
    public static final int IMAGE_CAPTURE_CROP = 8;
    public static final int IMAGE_SELECT_PHOTO = 4;
    public static final int RESULT_OK = -1;
    /**
     * Built from the temporary avatar path when the fragment is constructed; the camera writes
     * into it and the capture result crops from it.
     */
    private Uri imageUri = Uri.fromFile(new File(AVATAR_TEMP_PATH));
    private TextView tv_money;
    private LinearLayout ll_money;
    private TextView tv_banner_name;
    public boolean hasOnStart = false;
    public boolean hasDoResume = false;
    private TextView sign_in;

    /**
     * Most rows need a signed-in user and send everyone else to login; settings and test-play open
     * regardless.
     */
    @Override
    public void onClick(View v) {
        // Read once for the cases below; the ll_name case checks login again itself.
        boolean isLogin = User.isLogin();
        switch (v.getId()) {
            case R.id.ll_name:
                if (User.isLogin()) {
                    getActivity().startActivity(new Intent(getActivity(), AccountInfoActivity.class));
                } else {
                    gotoLogin();
                }
                break;
            case R.id.iv_avatar:
                if (isLogin) {

                    // mContext is MainActivity's instance, so the dialog isn't shown if that
                    // activity is already finishing.
                    if (!((Activity) mContext).isFinishing()) {
                        dh = new DialogHelper(mContext);
                        dh.setCancel(true);
                        dh.setGravity(Gravity.BOTTOM);
                        dh.setAnimation(R.style.DialogExitAnim);
                        dh.setView(R.layout.dialog_upload_avatar);
                        dh.setOnClickClose(R.id.tv_cancel);
                        // The camera and gallery buttons call back into this onClick, reaching the
                        // tv_camera and tv_local cases.
                        dh.setViewValue(R.id.tv_camera, MyAssistantFragment.this);
                        dh.setViewValue(R.id.tv_local, MyAssistantFragment.this);
                        dh.show();
                    }
                } else {
                    gotoLogin();
                }
                break;
            case R.id.tv_camera:
                if (T.externalStorageExist()) {
                    // 指定启动相机应用程序及请求码
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // EXTRA_OUTPUT makes the camera write the photo to imageUri, which is why the
                    // capture branch crops from that file rather than from the result intent.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(intent, IMAGE_CAPTURE);
                } else {
                    T.toast("不存在sd卡");
                }
                // The dialog closes even when no external storage is present.
                dh.dismiss();
                break;
            case R.id.tv_local:
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, IMAGE_SELECT_PHOTO);
                dh.dismiss();
                break;
            case R.id.sign_in:
                if (isLogin) {
                    getActivity().startActivity(new Intent(getActivity(),CheckInActivity.class));
                } else {
                    gotoLogin();
                }
                break;
            case R.id.rl_my_gift:
                if (isLogin) {
                    getActivity().startActivity(new Intent(getActivity(), MyGiftBagActivity.class));

                    // Opening the gift list lowers its counter, which drives the dot drawn by
                    // showInvar.
                    T.reduceCount("myGift_invar");
                } else {
                    gotoLogin();
                }
                break;
            case R.id.rl_my_activity:
                if (isLogin) {
                    getActivity().startActivity(new Intent(getActivity(), MyEventActivity.class));
                    T.reduceCount("myActivity_invar");
                } else {
                    gotoLogin();
                }

                break;
            case R.id.rl_my_convert:
                if (isLogin) {
                    getActivity().startActivity(new Intent(getActivity(), MyExchangeActivity.class));
                    T.reduceCount("myConvert_invar");
                } else {
                    gotoLogin();
                }
                break;
            case R.id.rl_my_test_play:
                getActivity().startActivity(new Intent(getActivity(), MyGameActivity.class));
                // Stores the count that showInvar compared, so the dot stays hidden until
                // games_sum grows past it.
                SharedPreferencesHelper.putInt("old_games_sum", games_sum, true);
                break;
            case R.id.ll_my_task:

                if (isLogin) {
                    getActivity().startActivity(new Intent(getActivity(), MyTaskActivity.class));
                    // Saves the task version shown now; initUserView hides the dot until the
                    // server reports a higher one.
                    SharedPreferencesHelper.putInt("task_ver", User.getUserInfo().getTask_ver(), true);
                } else {
                    gotoLogin();
                }

                break;
            case R.id.ll_my_invar:
                if (isLogin) {
                    getActivity().startActivity(new Intent(getActivity(), ShareToFriendsActivity.class));

                } else {
                    gotoLogin();
                }
                break;
            case R.id.ll_my_set:

                getActivity().startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
        }
    }

    /**
     * Each branch checks its own request code, and only the crop branch starts the upload; any
     * result code other than -1 is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IMAGE_CAPTURE && resultCode == RESULT_OK) {
            int width = getResources().getDimensionPixelOffset(R.dimen.avatar_width);
            int height = getResources().getDimensionPixelOffset(R.dimen.avatar_height);
            cropImage(imageUri, width, height, IMAGE_CAPTURE_CROP);
        }
        if (requestCode == IMAGE_SELECT_PHOTO && resultCode == RESULT_OK) {
            String path;
            // MediaStore content URIs have paths like /external/images/media/42, which are turned
            // into a file path through the DATA column; any other URI's path is used as a file
            // path directly.
            if (data.getData().getPath().startsWith("/external")) {
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = mContext.getContentResolver().query(data.getData(), proj, null, null, null);
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                path = cursor.getString(column_index);
                cursor.close();
            } else {
                path = data.getData().getPath();
            }
            int width = getResources().getDimensionPixelOffset(R.dimen.avatar_width);
            int height = getResources().getDimensionPixelOffset(R.dimen.avatar_height);
            // Both image sources are cropped to the same avatar size with the same request code,
            // so one branch handles the crop result.
            cropImage(Uri.fromFile(new File(path)), width, height, IMAGE_CAPTURE_CROP);
        }
        if (requestCode == IMAGE_CAPTURE_CROP && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            // The crop was asked to return the bitmap inline under the data extra; a result
            // without it does nothing.
            if (extras != null && extras.getParcelable("data") != null) {
                Bitmap photo = extras.getParcelable("data");
                // 转换成byte次数看大小
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 75 has no effect; the stream only
                // measures the encoded size.
                photo.compress(Bitmap.CompressFormat.PNG, 75, baos);
                int length = baos.size();
                // Integer division rounds down, so up to 103,423 bytes passes (103423 / 1024 is
                // 100), and 103,424 bytes or more is rejected.
                if (length / 1024 > 100) {
                    T.toast("图片过大!");
                } else {
                    // 保存到本地
                    PictureUtils.saveBitmap(photo, MyAssistantFragment.AVATAR_PATH);
                    // 上传图片
                    String imageServer;
                    // 随机取图片域
                    if (new Random().nextBoolean()) {
                        // The same digit goes into the url body field and into the host name of
                        // the upload address, so the two always agree.
                        imageServer = "3";
                    } else {
                        imageServer = "5";
                    }
                    RequestParams params = new RequestParams();
                    params.addBodyParameter("filedata", new File(MyAssistantFragment.AVATAR_PATH));
                    params.addBodyParameter("url", imageServer);
                    params.addBodyParameter("uid", User.getUserInfo().getUid());
                    String url = "http://i" + imageServer + ".appstore.example/app/blv_upload.php";
                    // Tag 1 sends the upload reply to the branch that posts the new URL to the
                    // profile.
                    addRequestPost(url, params, Tag.create(1), false).request();
                }
            }
        }
    }

    /**
     * 剪切图片
     */
    public void cropImage(Uri uri, int outputX, int outputY, int requestCode) {
        // Asks a system crop activity for a 1:1 crop scaled to outputX by outputY pixels and
        // returned inline as a bitmap, because return-data is true; the result comes back to
        // onActivityResult under requestCode.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);// 输出是X方向的比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);// 输出X方向的像素
        intent.putExtra("outputY", outputY);
        intent.putExtra("outputFormat", "PNG");// 返回格式
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, requestCode);
    }


}
