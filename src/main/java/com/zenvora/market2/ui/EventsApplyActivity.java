/*
 * Lets a user either vote for one option of an event or fill in and submit an application form
 * with up to three photos, depending on whether the event carries vote options. onCreate reads the
 * beans passed in the intent and builds either the vote list or the form rows. Photos go from
 * createDialog through onActivityResult to sendRequest, which uploads each file and records its
 * slot. Submit and upload responses both arrive in onResponse, told apart by tags 1 and 2. The
 * mark field, the static image paths and the uploadsDone flag are shared by the photo dialog, the
 * result callback and the submit check, so a slot must be chosen before its picture comes back.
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.makeramen.RoundedImageView;
import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.AbstractSpinerAdapter.IOnItemSelectListener;
import com.zenvora.market2.adapter.EventsVoteAdapter;
import com.zenvora.market2.model.BaseBean;
import com.zenvora.market2.model.EventApplyBean;
import com.zenvora.market2.model.EventApplyBean.EventApplyInfo;
import com.zenvora.market2.model.EventsBean;
import com.zenvora.market2.model.UploadBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.PictureUtils;
import com.zenvora.market2.util.T;
import com.zenvora.market2.view.MyListView;
import com.zenvora.market2.view.SpinerPopWindow;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class EventsApplyActivity extends AsyncActivity implements IOnItemSelectListener, OnClickListener {

	public static final int IMAGE_SELECT_PHOTO = 0x110;
	public static final int IMAGE_CAPTURE = 0x111;
	public static final int IMAGE_CAPTURE_CROP = 0x112;
	/**
	 * Computed once when the class is initialised, so every slot's file shares the same timestamp
	 * prefix; file names are appended with no separator, e.g. prefix + "events2.jpg" for slot 2.
	 */
	public static final String PATH = App.getApplicationDirectory() + File.separator + new Date().getTime();
	/**
	 * Rewritten by createDialog for the chosen slot and read later in onClick and
	 * onActivityResult.
	 */
	public static String IMG_PATH;
	public static String PHOTO_IMG_PATH;
	private EventsVoteAdapter mAdapter;
	private MyListView mListView;
	private DialogHelper dh;
	private String uid = User.getInstance().getUid();
	private String actid;
	private LinearLayout ll_common;
	private LinearLayout ll_common_imgs;
	private LinearLayout ll_common_list;
	/** 报名表单中的输入框集合 */
	private List<EditText> editTexts;
	private EventsBean eventsBean;
	private EventApplyBean applyBean;
	private TextView submit_btn;
	/** 下拉选择项对应的EditText */
	private EditText mSpEditText;
	/** 当前上传图片的位置 */
	private int mark;
	/** Spiner弹窗类 */
	private SpinerPopWindow mSpinerPopWindow;
	/** spiner弹窗数据列表 */
	private List<String> values;
	/**
	 * Keyed by slot number as a string ("1" to "3"), so uploading a slot again replaces its
	 * earlier URL instead of adding one.
	 */
	private Map<String, String> imgUrls = New.map();
	/** 每个上传请求对应的图片位置 */
	private Map<RequestParams, Integer> uploadMarks = New.map();
	/**
	 * Cleared when an upload is sent and set again only in allRequestFinished; form submission is
	 * refused while it is false.
	 */
	private boolean uploadsDone = true;
	private RoundedImageView iv_upload_1, iv_upload_2, iv_upload_3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_events_apply);
		setTitle("活动报名");
		setLeft(R.drawable.slt_ic_back);
		applyBean = (EventApplyBean) getIntent().getSerializableExtra("EventApplyBean");
		eventsBean = (EventsBean) getIntent().getSerializableExtra("EventsBean");
		actid = getIntent().getStringExtra("actid");
		initViews();
		// An event with any vote options is treated as a vote. Otherwise the form is shown, with
		// the image row only when the first info entry has its isimg flag set.
		if (!eventsBean.getTpinfo().isEmpty()) {
			setVoteLayout();
		} else {
			ll_common.setVisibility(View.VISIBLE);
			if (eventsBean.getInfo().get(0).getIsimg()) {
				ll_common_imgs.setVisibility(View.VISIBLE);
			}
			// Must exist before setCommonLayout, which adds each field's input to it.
			editTexts = New.list();
			setCommonLayout(applyBean.getInfo());
		}
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	private void initViews() {
		ll_common = find(R.id.layout_common_apply);
		ll_common_list = find(R.id.layout_common_apply_list);
		ll_common_imgs = find(R.id.layout_common_apply_img);
		mListView = find(R.id.lv_vote);
		submit_btn = find(R.id.submit_btn);
		submit_btn.setOnClickListener(this);
		iv_upload_1 = find(R.id.iv_upload_1);
		iv_upload_1.setOnClickListener(this);
		iv_upload_2 = find(R.id.iv_upload_2);
		iv_upload_2.setOnClickListener(this);
		iv_upload_3 = find(R.id.iv_upload_3);
		iv_upload_3.setOnClickListener(this);
	}

	private void setVoteLayout() {
		mAdapter = new EventsVoteAdapter(EventsApplyActivity.this, eventsBean.getTpinfo());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The selection is kept in static fields of the adapter, which redraws from them;
				// the vote submit later reads checkId.
				EventsVoteAdapter.checkId = eventsBean.getTpinfo().get(position).getId();
				EventsVoteAdapter.checkPos = position;
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	private void setCommonLayout(List<EventApplyInfo> list) {
		View v = null;
		TextView tv;
		EditText et;
		// Type 1 becomes a free-text row and type 2 a drop-down row prefilled with its first
		// value. Each input's tag holds the field name, which becomes the label in the submitted
		// content.
		for (EventApplyInfo info : list) {
			if (info.getZdlx() == 1) {
				v = App.getView(R.layout.item_apply_dialog_single);
				tv = v.findViewById(R.id.dialog_tv);
				et = v.findViewById(R.id.dialog_et);
				tv.setText(info.getZdmc());
				et.setTag(info.getZdmc());
				editTexts.add(et);
			} else if (info.getZdlx() == 2) {
				v = App.getView(R.layout.item_apply_dialog_multi);
				tv = v.findViewById(R.id.dialog_tv);
				mSpEditText = v.findViewById(R.id.dialog_et);
				mSpEditText.setText(info.getValues().get(0));
				tv.setText(info.getZdmc());
				editTexts.add(mSpEditText);
				values = info.getValues();
				mSpEditText.setTag(info.getZdmc());
				mSpEditText.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each click re-points mSpEditText and values at the tapped field, so
						// onItemClick writes into the field whose pop-up is open even when there
						// are several drop-down rows.
						mSpEditText = (EditText) v;
						values = info.getValues();
						mSpinerPopWindow = new SpinerPopWindow(EventsApplyActivity.this);
						mSpinerPopWindow.refreshData(values, 0);
						mSpinerPopWindow.setItemListener(EventsApplyActivity.this);
						mSpinerPopWindow.setWidth(mSpEditText.getWidth());
						mSpinerPopWindow.showAsDropDown(mSpEditText);
					}
				});
			}
			ll_common_list.addView(v);
		}
	}

	@Override
	public void onItemClick(int pos) {
		if (pos >= 0 && pos <= values.size()) {
			String value = values.get(pos);
			mSpEditText.setText(value);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_upload_1:
			createDialog(1);
			break;
		case R.id.iv_upload_2:
			createDialog(2);
			break;
		case R.id.iv_upload_3:
			createDialog(3);
			break;
		case R.id.submit_btn:
			// 如果没有选择任意一个，那么提示用户
			if (eventsBean.getTpinfo().isEmpty()) {
				StringBuffer edt_sb = new StringBuffer();
				for (int i = 0; i < editTexts.size(); i++) {
					// 判断是否为空
					if (TextUtils.isEmpty(editTexts.get(i).getText().toString())) {
						T.toast("信息未填写完整，请检查后重试！");
						return;
					}
					edt_sb.append(editTexts.get(i).getTag() + ":" + editTexts.get(i).getText().toString());
					if (i < editTexts.size() - 1) {
						edt_sb.append(",");
					}
				}
				StringBuffer url_sb = new StringBuffer();
				for (String url : imgUrls.values()) {
					url_sb.append(url + ",");
				}
				String urls = url_sb.length() > 0 ? url_sb.substring(0, url_sb.length() - 1) : "";
				// The progress dialog shown here is hidden in onResponse under tag 1.
				if (uploadsDone) {
					addRequest(
							"https://mobileapi.gamemarket.example/index.php?tp=andv4/actinfo&op=subact&uid=" + uid + "&actid="
									+ this.actid + "&content=" + URLEncoder.encode(edt_sb.toString()) + "&urls=" + urls
									+ "&code=" + T.addKey(uid), 1).request();
					DialogHelper.showPbarDialog(this);
				} else {
					T.toast("图片正在上传，亲再等等！");
				}
			} else if (TextUtils.isEmpty(EventsVoteAdapter.checkId)) {
				T.toast("您还没选择任何一项信息");
			} else {
				addRequest("https://mobileapi.gamemarket.example/index.php?tp=andv4/actinfo&op=vote&uid=" + uid + "&actid="
								+ this.actid + "&tpid=" + EventsVoteAdapter.checkId + "&code=" + T.addKey(uid), 1)
						.request();
			}
			break;
		// tv_camera and tv_local belong to the dialog built in createDialog, which routes their
		// clicks here; both dismiss dh, so they rely on createDialog having run.
		case R.id.tv_camera:
			if (T.externalStorageExist()) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes the full picture to IMG_PATH for the current slot, which
				// onActivityResult then reads.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(IMG_PATH)));
				startActivityForResult(intent, IMAGE_CAPTURE);
			} else {
				T.toast("不存在sd卡");
			}
			dh.dismiss();
			break;
		case R.id.tv_local:
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, IMAGE_SELECT_PHOTO);
			dh.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Sets both paths and mark for slot 1 to 3 before the dialog shows; the camera intent and
	 * onActivityResult depend on these values.
	 */
	public void createDialog(int mark) {
		PHOTO_IMG_PATH = PATH + "events_phone" + mark + ".jpg";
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
		// The thumbnail to fill is chosen from mark, the slot last opened, not from the request
		// code.
		switch (mark) {
		case 1:
			iv_img = iv_upload_1;
			break;
		case 2:
			iv_img = iv_upload_2;
			break;
		case 3:
			iv_img = iv_upload_3;
			break;
		default:
			break;
		}
		File file = null;
		if (requestCode == IMAGE_CAPTURE && resultCode == RESULT_OK) {
			// The camera picture is re-saved over itself through getSmallBitmap with 480 by 800, a
			// 90 by 90 version is shown, and the re-saved file is the one uploaded.
			PictureUtils.saveBitmap(PictureUtils.getSmallBitmap(IMG_PATH, 480, 800), IMG_PATH);
			iv_img.setImageBitmap(PictureUtils.getSmallBitmap(IMG_PATH, 90, 90));
			file = new File(IMG_PATH);
		}
		if (requestCode == IMAGE_SELECT_PHOTO && resultCode == RESULT_OK) {
			String path;
			// URIs whose path starts with "/external" are resolved to a file path through the
			// media store DATA column; any other URI's path is used as a file path directly.
			if (data.getData().getPath().startsWith("/external")) {
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(data.getData(), proj, null, null, null);
				cursor.moveToFirst();
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				path = cursor.getString(column_index);
			} else {
				path = data.getData().getPath();
			}
			// The resized copy at PHOTO_IMG_PATH only feeds the thumbnail; the upload sends the
			// picked file at path.
			PictureUtils.saveBitmap(PictureUtils.getSmallBitmap(path, 480, 800), PHOTO_IMG_PATH);
			file = new File(path);
			iv_img.setImageBitmap(PictureUtils.getSmallBitmap(PHOTO_IMG_PATH, 90, 90));
		}
		// Only an existing file is uploaded, and the pending flag is cleared only once a request
		// is actually sent.
		if (file != null && file.exists()) {
			sendRequest(file);
			uploadsDone = false;
		}
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		int tag = (Integer) data.getTag();
		switch (tag) {
		case 1:
			BaseBean baseBean = New.parse(data.getContent(), BaseBean.class);
			DialogHelper.hidePbarDialog();
			// On success a counter is increased. The result code is set only for votes, and the
			// screen closes whether or not the call succeeded.
			if (baseBean.isSuccess()) {
				T.increaseCount("events_sum");
			}
			if (!eventsBean.getTpinfo().isEmpty()) {
				setResult(EventsDetailsActivity.EVENTS_RESULT_CODE);
			}
			T.toast(baseBean.getMsg());
			onBackPressed();
			break;
		case 2:
			UploadBean bean = New.parse(data.getContent(), UploadBean.class);
			if (bean.isSuccess()) {
				// The slot is looked up by the response's RequestParams instance, so each URL
				// lands in the slot its upload started from even if mark has changed since.
				imgUrls.put(String.valueOf(uploadMarks.get(data.getParams())), bean.getUrl());
				T.toast("上传图片成功");
			} else {
				T.toast("上传图片失败");
			}
			break;
		}
		super.onResponse(data);
	}

	/**
	 * 上传图片
	 */
	private void sendRequest(File file) {
		RequestParams params = new RequestParams();
		String host = null;
		// One of two host values is chosen at random and used both in the upload host name and as
		// the "url" body parameter.
		Random r = new Random();
		if (r.nextBoolean()) {
			host = "3";
		} else {
			host = "5";
		}
		params.addBodyParameter("filedata", file);
		params.addBodyParameter("url", host);
		params.addBodyParameter("uid", User.getInstance().getUid());
		// Recorded before the request is queued so the response can be matched to its slot.
		uploadMarks.put(params, mark);
		String url = "http://i" + host + ".gamemarket.example/app/blv_upload.php";
		addRequestPost(url, params, 2).request();
	}

	@Override
	public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
		// Fires once all queued requests are done, which re-enables submission after uploads.
		super.allRequestFinished(requestData);
		uploadsDone = true;
	}
}
