/*
 * Shows an optional and a forced app-update dialog and, on confirm, downloads the APK to the SD
 * card root and starts installing it. Both methods keep their dialog in the shared static dh, so
 * opening one replaces the reference that the other's listeners use. The optional dialog can
 * close, store the offered version under is_ver in the MarketUpdata preferences, or download. The
 * forced dialog can only close or download.
 */
package com.zenvora.market2.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.ui.LogoActivity;

import java.io.File;
import java.io.IOException;

public class UpdateHelp {
	private static DialogHelper dh;

	/**
	 * Accepts a path only when its canonical parent directory is exactly the canonical SD card
	 * root. Canonical resolution removes dot segments, so a version string such as ../x gives a
	 * different parent and false. Any IOException also yields false.
	 */
	private static boolean isInSDCard(String path) {
		try {
			File base = new File(String.valueOf(T.getSDCard())).getCanonicalFile();
			File parent = new File(path).getCanonicalFile().getParentFile();
			return base.equals(parent);
		} catch (IOException e) {
			return false;
		}
	}
	
	public static void showUpdateDialog(final LogoActivity act, final String ver, String msg, final String src, final boolean isIndex) {
		dh = new DialogHelper(act);
		dh.setView(R.layout.dialog_update);
		// Not cancelable, so one of the three buttons is the only way out.
		dh.setCancel(false);
		dh.setViewValue(R.id.tv_text01, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dh.dismiss();
				if(isIndex){
					act.checkIsFirst();
				}
			}
		});
		dh.setViewValue(R.id.tv_text02, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// commit writes the preference synchronously before the dialog closes.
				App.getInstance().getSharedPreferences("MarketUpdata", Context.MODE_PRIVATE).edit().putString("is_ver", ver).commit();
				dh.dismiss();
				if(isIndex){
					act.checkIsFirst();
				}
			}
		});
		
		// Looked up after setView so the views exist, and captured so the download click can
		// disable all three buttons against repeat clicks.
		final View v_tv01 = dh.findViewById(R.id.tv_text01);
		final View v_tv02 = dh.findViewById(R.id.tv_text02);
		final View v_tv03 = dh.findViewById(R.id.tv_text03);
		
		dh.setViewValue(R.id.tv_text03, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v_tv01.setEnabled(false);
				v_tv02.setEnabled(false);
				v_tv03.setEnabled(false);
				dh.setViewValue(R.id.tv_name, "下载中，请稍候");
				final ProgressBar progressbar = (ProgressBar) dh.findViewById(R.id.progressbar);
				Downloader downloader = new Downloader();
				// Example: version 2.1 gives the SD root plus 手游伴侣2.1.apk; the file name embeds
				// ver, which is why the isInSDCard check follows.
				String path = T.getSDCard() + File.separator + "手游伴侣" + ver + ".apk";
				if (!isInSDCard(path)) {
					dh.dismiss();
					T.toast("下载失败！");
					return;
				}
				try {
					File file = new File(path);
					// An older file at the same path is removed first; any failure here is ignored
					// and the download still starts.
					if (file.exists()) file.delete();
				} catch (Exception e) {
				}

				downloader.download(src, path, true, new RequestCallBack<File>() {

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						progressbar.setVisibility(View.GONE);
						// Installs from the path the downloader reports; the activity is finished
						// only when isIndex is set.
						T.install(act,responseInfo.result.getAbsolutePath());
						if(isIndex){
							act.finish();
						}
						dh.dismiss();
					}

					@Override
					public void onLoading(long total, long current, boolean isUploading) {
						progressbar.setVisibility(View.VISIBLE);
						// Example: 512 of 2048 bytes gives 0.25 and progress 25.
						double p = (double) current / total;
						progressbar.setProgress((int) (p * 100));
						
					}
					
					@Override
					public void onFailure(HttpException error, String msg) {
						dh.dismiss();
						T.toast("下载失败！");
					}
				});
			}
		});

		
		dh.setViewValue(R.id.tv_content, msg);
		dh.show();
	}
	
	public static void showMustUpdateDialog(final Activity act, final String ver, String msg, final String src, final boolean isIndex) {
		dh = new DialogHelper(act);
		// Forced variant with no option to store the version, so the user either downloads or
		// closes, and with isIndex set closing also finishes the activity.
		dh.setCancel(false);
		dh.setView(R.layout.dialog_mustupdate);
		
		dh.setViewValue(R.id.tv_text01, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dh.dismiss();
				if(isIndex){
					act.finish();
				}
			}
		});
		// Captured so the download click can disable both buttons.
		final View v_tv01 = dh.findViewById(R.id.tv_text01);
		final View v_tv02 = dh.findViewById(R.id.tv_text02);
		dh.setViewValue(R.id.tv_text02, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v_tv01.setEnabled(false);
				v_tv02.setEnabled(false);
				dh.setViewValue(R.id.tv_name, "下载中，请稍候");
				final ProgressBar progressbar = (ProgressBar) dh.findViewById(R.id.progressbar);
				Downloader downloader = new Downloader();
				// Same file name and SD-root check as the optional dialog.
				String path = T.getSDCard() + File.separator + "手游伴侣" + ver + ".apk";
				if (!isInSDCard(path)) {
					dh.dismiss();
					T.toast("下载失败！");
					return;
				}
				try {
					File file = new File(path);
					if (file.exists()) file.delete();
				} catch (Exception e) {
				}

				downloader.download(src, path, true, new RequestCallBack<File>() {

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						progressbar.setVisibility(View.GONE);
						T.install(act,responseInfo.result.getAbsolutePath());
						if(isIndex){
							act.finish();
						}
						dh.dismiss();
					}

					@Override
					public void onLoading(long total, long current, boolean isUploading) {
						progressbar.setVisibility(View.VISIBLE);
						double p = (double) current / total;
						progressbar.setProgress((int) (p * 100));
						
					}
					
					@Override
					public void onFailure(HttpException error, String msg) {
						dh.dismiss();
						T.toast("下载失败！");
					}
				});
			}
		});
		
		dh.setViewValue(R.id.tv_content, msg);
		dh.show();
	}
}
