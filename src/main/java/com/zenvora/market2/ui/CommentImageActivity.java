/*
 * Posts a new topic reply made of text plus an optional picture taken by the camera or picked from
 * the gallery. A bottom dialog offers the two sources. onActivityResult rescales the chosen
 * picture into one of two fixed files and records which one in chosenPath. Submit either posts the
 * text alone (tag 1), or first uploads the file (tag 0) and then posts the text with the returned
 * URL (tag 1). A progress dialog covers uploads and is hidden on upload failure or on the final
 * reply, which closes the screen with RESULT_OK on success.
 */
package com.zenvora.market2.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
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
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;

import java.io.File;
import java.util.Date;
import java.util.Random;

public class CommentImageActivity extends AsyncActivity implements View.OnClickListener {

	private RoundedImageView img;
	private EditText edt_input;
	private TextView submit;

	/**
	 * Distinct request codes that onActivityResult uses to tell a camera result from a gallery
	 * result.
	 */
	public static final int IMAGE_SELECT_PHOTO = 0X110;
	public static final int IMAGE_CAPTURE = 0X111;
	public static final int IMAGE_CAPTURE_CROP = 0X112;

	/**
	 * Static and computed once when the class loads, so every instance in the process reuses the
	 * same two file names; each takes its timestamp from its own Date, and the gallery name also
	 * carries a photo suffix.
	 */
	public static final String IMG_PATH = App.getApplicationDirectory() + File.separator + new Date().getTime() + ".jpg";// 拍照图片
	public static final String PHOTO_IMG_PATH = App.getApplicationDirectory() + File.separator + new Date().getTime()
			+ "photo.jpg";// 相册图片

	/**
	 * The camera writes its full-size output to IMG_PATH through this Uri.
	 */
	private Uri imageUri = Uri.fromFile(new File(IMG_PATH));

	private DialogHelper dh;

	private String qid;// 话题ID
	/**
	 * Empty means text only; otherwise it holds one of the two path constants, which onClick
	 * compares with equals.
	 */
	private String chosenPath = "";// 判断是拍照还是从相册图片

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_comment_image);
		setLeft(R.drawable.slt_ic_back);
		setTitle("新话题");
		qid = getIntent().getStringExtra("id");
		initViews();
	}

	private void initViews() {
		dh = new DialogHelper(this);
		img = find(R.id.iv_img);
		submit = find(R.id.tv_submit);
		edt_input = find(R.id.edt_input);
		img.setOnClickListener(this);
		submit.setOnClickListener(this);
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_submit:
			// Text is required even when a picture is chosen; if the chosen file no longer exists,
			// nothing is sent and no message is shown.
			if (!TextUtils.isEmpty(edt_input.getText().toString())) {
				if (chosenPath.equals(IMG_PATH)) {
					// 拍照发图片
					File file = new File(IMG_PATH);
					if (file != null && file.exists()) {
						sendRequest(file);
					}
				} else if (chosenPath.equals(PHOTO_IMG_PATH)) {
					// 相册发图片
					File file = new File(PHOTO_IMG_PATH);
					if (file != null && file.exists()) {
						sendRequest(file);
					}
				} else {
					// 只发文字
					sendRequest();
				}
			} else {
				T.toast("你什么都没说呢，要不随便讲两句？");
			}
			break;
		case R.id.iv_img:
			// Login is checked only before opening the picture dialog.
			if (User.getInstance().isLogin()) {
				dh.setCancel(true);
				dh.setGravity(Gravity.BOTTOM);
				dh.setAnimation(R.style.DialogExitAnim);
				dh.setView(R.layout.dialog_upload_avatar);
				dh.setOnClickClose(R.id.tv_cancel);
				dh.setViewValue(R.id.tv_camera, this);
				dh.setViewValue(R.id.tv_local, this);
				dh.show();
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;
		// 拍摄照片
		case R.id.tv_camera:
			// The dialog is dismissed whether or not the camera starts.
			if (T.externalStorageExist()) {
				Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(intent, IMAGE_CAPTURE);
			} else {
				T.toast("不存在sd卡");
			}
			dh.dismiss();
			break;
		case R.id.tv_local:
			// 从相册选择
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, IMAGE_SELECT_PHOTO);
			dh.dismiss();
			break;
		}
	}

	/**
	 * 发布文字评论
	 */
	private void sendRequest() {
		String content = edt_input.getText().toString();
		RequestParams params = new RequestParams();
		params.addBodyParameter("op", "setp");
		params.addBodyParameter("uid", User.getInstance().getUid());
		params.addBodyParameter("qid", qid);
		params.addBodyParameter("content", content);

		addRequestPost("http://mobileapi.gamestore.example/index.php?tp=andv4/quan", params, Tag.create(1)).request();
	}

	/**
	 * 上传图片
	 */
	private void sendRequest(File file) {

		// Picks host "3" or "5" at random and uses the same digit in both the upload URL and the
		// url field; for example, true gives i3 in the host and url=3.
		String host = new Random().nextBoolean() ? "3" : "5";
		RequestParams params = new RequestParams();
		params.addBodyParameter("filedata", file);
		params.addBodyParameter("url", host);
		params.addBodyParameter("uid", User.getInstance().getUid());
		String url = "http://i" + host + ".gamestore.example/app/blv_upload.php";
		addRequestPost(url, params, Tag.create(0)).request();

		// Shown after the upload is sent and kept up through the follow-up post; onResponse hides
		// it.
		DialogHelper.showPbarDialog(this);// 加载对话框

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == IMAGE_CAPTURE && resultCode == RESULT_OK) {
			// The full camera image is shrunk to fit 480 by 800 and written back over the same
			// file, then a 90 by 90 copy fills the preview.
			PictureUtils.saveBitmap(PictureUtils.getSmallBitmap(IMG_PATH, 480, 800), IMG_PATH);
			chosenPath = IMG_PATH;
			img.setImageBitmap(PictureUtils.getSmallBitmap(IMG_PATH, 90, 90));
		}

		if (requestCode == IMAGE_SELECT_PHOTO && resultCode == RESULT_OK) {
			String path = "";// 图片路径
			// 判断是否是相册图片
			if (data.getData().getPath().startsWith("/external")) {
				String[] proj = { MediaStore.Images.Media.DATA };
				// 查询媒体库中所选图片的记录
				Cursor cursor = getContentResolver().query(data.getData(), proj, null, null, null);
				cursor.moveToFirst();
				// 最后根据索引值获取图片路径
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				path = cursor.getString(column_index);
			} else {
				// 第三方图片
				path = data.getData().getPath();
			}

			// The upload sends this rescaled copy in PHOTO_IMG_PATH, not the original, and a later
			// pick overwrites it.
			PictureUtils.saveBitmap(PictureUtils.getSmallBitmap(path, 480, 800), PHOTO_IMG_PATH);
			chosenPath = PHOTO_IMG_PATH;
			img.setImageBitmap(PictureUtils.getSmallBitmap(PHOTO_IMG_PATH, 90, 90));
		}
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = (Tag) data.getTag();
		switch (tag.what) {
		case 0:
			UploadBean bean = New.parse(data.getContent(), UploadBean.class);
			// Second step of an image post: the returned URL is sent as img with the same text,
			// reusing tag 1 so both kinds of post end in one handler.
			if (bean != null && bean.isSuccess()) {
				// 上传成功后发表信息
				String content = edt_input.getText().toString();
				RequestParams params = new RequestParams();
				params.addBodyParameter("op", "setp");
				params.addBodyParameter("uid", User.getInstance().getUid());
				params.addBodyParameter("qid", qid);
				params.addBodyParameter("content", content);
				params.addBodyParameter("img", bean.getUrl());// 上传后的url

				addRequestPost("http://mobileapi.gamestore.example/index.php?tp=andv4/quan", params, Tag.create(1)).request();
			} else {
				DialogHelper.hidePbarDialog();// 加载对话框
				T.toast(bean != null ? bean.getMsg() : "上传图片失败");
			}
			break;
		case 1:
			BaseBean mBean = New.parse(data.getContent(), BaseBean.class);
			// Also hidden for text-only posts, where it was never shown; the server message is
			// toasted on both success and failure.
			DialogHelper.hidePbarDialog();// 加载对话框
			T.toast(mBean != null ? mBean.getMsg() : "发布失败");
			if (mBean != null && mBean.isSuccess()) {
				// Only a successful post returns RESULT_OK and leaves; a failure keeps the screen
				// open so the user can submit again.
				setResult(Activity.RESULT_OK, null);
				onBackPressed();
			}
			break;
		}
	}
}
