/*
 * Shows one game category as three tabs of ClassifyDetailFragment that differ only in their
 * "order" argument, and keeps DownloadService bound while the screen is alive. The type and title
 * come from the launching intent, and type defaults to 0 when the extra is absent.
 */
package com.zenvora.market2.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenvora.market2.R;
import com.zenvora.market2.service.DownloadService;
import com.zenvora.market2.util.DownloadServiceConnection;

public class GameClassifyDetailActivity extends TabsActivity {

	private String title;
	public int type = 0;

	@Override
	public void init(Bundle savedInstanceState) {
		type = getIntent().getIntExtra("type", 0);
		title = getIntent().getStringExtra("title");
		setTitle(title);
		setLeft(R.drawable.slt_ic_back);
		ClassifyDetailFragment hotFragment = new ClassifyDetailFragment();
		Bundle hotArgs = new Bundle();
		hotArgs.putString("order", "rmtj");
		hotFragment.setArguments(hotArgs);

		ClassifyDetailFragment downloadFragment = new ClassifyDetailFragment();
		Bundle downloadArgs = new Bundle();
		downloadArgs.putString("order", "mdown");
		downloadFragment.setArguments(downloadArgs);

		ClassifyDetailFragment coinFragment = new ClassifyDetailFragment();
		Bundle coinArgs = new Bundle();
		coinArgs.putString("order", "integral");
		coinFragment.setArguments(coinArgs);

		addTab("热门推荐", hotFragment);
		addTab("下载最多", downloadFragment);
		addTab("金币最多", coinFragment);
		// BIND_AUTO_CREATE starts the service if it is not running, and the same singleton
		// connection is passed to unbindService in onDestroy, because unbinding requires the
		// object used to bind.
		bindService(new Intent(this, DownloadService.class), DownloadServiceConnection.getInstance(), Context.BIND_AUTO_CREATE);

	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(DownloadServiceConnection.getInstance());
	}

}
