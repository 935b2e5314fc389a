/*
 * Lets a user write a comment on an activity and optionally attach up to three pictures, taken
 * with the camera or picked from the gallery. Tapping a picture slot stores that slot's view id in
 * mark and opens a bottom dialog. The chosen source returns through onActivityResult, which
 * shrinks the image, shows a thumbnail in that slot and starts an upload. Upload replies fill
 * imgUrls by slot, and submitting waits until pendingUploads reaches zero. A successful comment
 * post closes the screen, updates the unread flags and sends a task check.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.makeramen.RoundedImageView;
import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.model.BaseBean;
import com.zenvora.market2.model.UploadBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.PictureUtils;
import com.zenvora.market2.util.SharedPreferencesHelper;
import com.zenvora.market2.util.T;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.Random;

public class EventsEditActivity extends AsyncActivity implements View.OnClickListener {

	private RoundedImageView iv_upload_1;
	private RoundedImageView iv_upload_2;
	private RoundedImageView iv_upload_3;
	private TextView tv_submit;
	private EditText et_content;
	private LinearLayout ll_img;

	public static final int IMAGE_SELECT_PHOTO = 0x110;
	public static final int IMAGE_CAPTURE = 0x111;
	public static final int IMAGE_CAPTURE_CROP = 0x112;

	/**
	 * Set by createDialog for the current slot, so each slot writes its own files: the camera
	 * writes to IMG_PATH, and gallery picks are saved again to PHOTO_IMG_PATH.
	 */
	public static String PHOTO_IMG_PATH;
	public static String IMG_PATH;

	private RequestParams params;
	/**
	 * Computed once when the class loads, as the app directory plus a millisecond timestamp.
	 * createDialog appends a name straight onto it, so a file name is the timestamp digits
	 * followed by events and the slot id.
	 */
	public static final String PATH = App.getApplicationDirectory()
			+ File.separator + new Date().getTime();

	private String uid = User.getUserInfo().getUid();
	private String actid;
	/**
	 * When true, initViews shows the image row; otherwise its visibility is left as the layout
	 * sets it.
	 */
	private boolean isimg;

	private DialogHelper dh;
	/**
	 * Maps the slot id, as a string, to its uploaded URL, so uploading the same slot again
	 * replaces the earlier URL.
	 */
	private Map<String, String> imgUrls = New.map();
	/**
	 * Records which slot each upload came from, because mark can change before the reply arrives;
	 * onResponse finds the slot again from the request's params.
	 */
	private Map<RequestParams, Integer> uploadMarks = New.map();
	private int mark;

	/**
	 * Counts uploads that have started but have no reply yet; submit is refused while this is
	 * above zero.
	 */
	private int pendingUploads = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_events_edit);
		setTitle("评论编辑");
		setLeft(R.drawable.slt_ic_back);
		this.actid = getIntent().getStringExtra("id");
		this.isimg = getIntent().getBooleanExtra("isimg", false);
		initViews();

	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	private void initViews() {
		this.ll_img = find(R.id.ll_img);
		this.et_content = find(R.id.et_content);
		this.tv_submit = find(R.id.tv_submit);
		tv_submit.setOnClickListener(this);
		this.iv_upload_1 = find(R.id.iv_upload_1);
		iv_upload_1.setOnClickListener(this);
		this.iv_upload_2 = find(R.id.iv_upload_2);
		iv_upload_2.setOnClickListener(this);
		this.iv_upload_3 = find(R.id.iv_upload_3);
		iv_upload_3.setOnClickListener(this);

		if (isimg) {
			ll_img.setVisibility(View.VISIBLE);
		}
	}

	public void createDialog(int mark) {
		// Both paths depend on mark, so tapping slot one and then slot two gives two different
		// file names and neither image overwrites the other.
		PHOTO_IMG_PATH = PATH + "events_photo" + mark + ".jpg";
		IMG_PATH = PATH + "events" + mark + ".jpg";
		this.mark = mark;
		dh = new DialogHelper(this, R.style.transparentDialog);
		dh.setCancel(true);
		dh.setGravity(Gravity.BOTTOM);
		dh.setAnimation(R.style.DialogExitAnim);
		dh.setView(R.layout.dialog_upload_avatar);
		dh.setOnClickClose(R.id.tv_cancel);
		dh.setViewValue(R.id.tv_camera, this);
		dh.setViewValue(R.id.tv_local, this);
		dh.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		RoundedImageView iv_img = null;
		// mark holds the view id of the slot tapped last, and it picks the preview that the result
		// fills.
		switch (mark) {
		case R.id.iv_upload_1:
			iv_img = iv_upload_1;
			break;
		case R.id.iv_upload_2:
			iv_img = iv_upload_2;
			break;
		case R.id.iv_upload_3:
			iv_img = iv_upload_3;
			break;
		default:
			break;
		}

		File file = null;

		if (requestCode == IMAGE_CAPTURE && resultCode == RESULT_OK) {
			// The camera wrote the full-size photo to IMG_PATH. It is reloaded at up to 480 by
			// 800, saved over the same file, and a 90 by 90 copy is shown.
			PictureUtils.saveBitmap(PictureUtils.getSmallBitmap(IMG_PATH, 480,
					800), IMG_PATH);
			iv_img.setImageBitmap(PictureUtils.getSmallBitmap(IMG_PATH, 90, 90));
			file = new File(IMG_PATH);
		}

		if (requestCode == IMAGE_SELECT_PHOTO && resultCode == RESULT_OK) {
			String path;
			// A path starting with /external marks a media store URI, so the real file path is
			// read from its DATA column; any other URI path is used as the file path directly.
			if (data.getData().getPath().startsWith("/external")) {
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(data.getData(), proj,
						null, null, null);
				cursor.moveToFirst();
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				path = cursor.getString(column_index);
			} else {
				path = data.getData().getPath();
			}
			PictureUtils.saveBitmap(PictureUtils.getSmallBitmap(path, 480, 800),
					PHOTO_IMG_PATH);
			iv_img.setImageBitmap(PictureUtils.getSmallBitmap(PHOTO_IMG_PATH,
					90, 90));
			file = new File(PHOTO_IMG_PATH);
		}

		// An upload starts only for an image file that exists; a cancelled picker leaves file
		// null.
		if (file != null && file.exists()) {
			sendRequest(file);
			this.pendingUploads++;
		}

	}

	private void sendRequest(File file) {
		RequestParams params = new RequestParams();
		// Picks one of two upload hosts at random, and the same digit goes into both the host name
		// and the url parameter.
		String host = new Random().nextBoolean() ? "3" : "5";
		params.addBodyParameter("filedata", file);
		params.addBodyParameter("url", host);
		params.addBodyParameter("uid", uid);
		uploadMarks.put(params, mark);
		final String url = "http://i" + host + ".images.example/app/blv_upload.php";
		// The tag 2 sends the reply to the upload branch of onResponse.
		addRequestPost(url, params, 2, false).request();
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		BaseBean baseBean;
		UploadBean bean;
		// The tag given to addRequestPost picks the branch: 1 is the comment post and 2 an image
		// upload, while the tag 3 task check goes only to the superclass.
		switch ((Integer) data.getTag()) {
		case 1:
			baseBean = New.parse(data.getContent(), BaseBean.class);
			DialogHelper.hidePbarDialog();
			if (baseBean.isSuccess()) {
				App.isUserReplace = true;
				setResult(1);
				onBackPressed();
				T.toast("评论成功！");
				// 更新我的活动未读标志
				if (SharedPreferencesHelper.getInt("myActivity_invar", 0, true) == 0) {
					T.increaseCount("myActivity_invar");
				} else {
					SharedPreferencesHelper.putBoolean("myMarket_dot",
							true);
				}
				// 新手任务评论
				params = new RequestParams();
				params.addBodyParameter("uid", User.getUserInfo().getUid());
				params.addBodyParameter("platform", "2");
				params.addBodyParameter("token", T.getToken());

				params.addBodyParameter("task_object", "活动");
				params.addBodyParameter("task_type", "评论");
				params.addBodyParameter("id", actid);
				addRequestPost("https://assistant.example/app/task/check_task/",
						params, 3, false).request();
				
			} else
				T.toast(baseBean.getMsg());
			break;
		case 2:
			bean = New.parse(data.getContent(), UploadBean.class);
			if (bean.isSuccess()) {
				// For example, an upload from slot two is stored under the string form of
				// R.id.iv_upload_2.
				imgUrls.put(String.valueOf(uploadMarks.get(data.getParams())), bean.getUrl());
				T.toast("上传图片成功");
			} else {
				T.toast("上传图片失败");
			}
			// The counter is held at zero or above, so an extra reply cannot push it negative.
			this.pendingUploads--;
			if (this.pendingUploads < 0) {
				this.pendingUploads = 0;
			}
			break;
		}
		super.onResponse(data);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.iv_upload_1:
			createDialog(R.id.iv_upload_1);
			break;
		case R.id.iv_upload_2:
			createDialog(R.id.iv_upload_2);
			break;
		case R.id.iv_upload_3:
			createDialog(R.id.iv_upload_3);
			break;
		case R.id.tv_submit:
			// This blocks posting until every started upload has replied, so each finished image
			// URL can be sent with the comment.
			if (pendingUploads > 0) {
				T.toast("图片正在上传，亲再等等！");
				return;
			}
			String content = et_content.getText().toString();
			if (TextUtils.isEmpty(content)) {
				T.toast("您还没有输入内容呢！随便说点吧。");
				return;
			}
			params = new RequestParams();
			if (!imgUrls.isEmpty()) {
				// Joins the URLs with commas and drops the last comma: u1 and u2 become "u1,u2,"
				// and then "u1,u2". The order is the map's iteration order.
				StringBuffer url_sb = new StringBuffer();
				for (String url : imgUrls.values()) {
					url_sb.append(url + ",");
				}
				String urls = url_sb.substring(0, url_sb.length() - 1);
				params.addBodyParameter("img", urls);
			}
			params.addBodyParameter("uid", uid);
			params.addBodyParameter("token", T.getToken());
			params.addBodyParameter("id", actid);
			params.addBodyParameter("content", content);
			addRequestPost("https://assistant.example/app/activity/activity_comment/",
					params, 1, false).request();
			DialogHelper.showPbarDialog(this);
			break;
		case R.id.tv_camera:
			if (T.externalStorageExist()) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes its photo straight to IMG_PATH, and onActivityResult reads it
				// back from there.
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(IMG_PATH)));
				startActivityForResult(intent, IMAGE_CAPTURE);
			} else {
				T.toast("不存在sd卡");
			}
			// The dialog closes whether or not the camera could start.
			dh.dismiss();
			break;
		case R.id.tv_local:
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, IMAGE_SELECT_PHOTO);
			dh.dismiss();
			break;

		default:
			break;
		}

	}

}
