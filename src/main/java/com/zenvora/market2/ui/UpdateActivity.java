/*
 * Shows an update dialog built from the "ver", "msg", "src" and "isMust" extras. The user can
 * cancel, skip the update when it is not required, or download and install the APK through
 * DownloadService. State lives in static fields shared by the static showUpdate code and the
 * instance callbacks, and upAct must be set in onCreate before showUpdate runs. The service is
 * bound in onCreate and unbound in onDestroy. onDownload accepts only events for this download's
 * URL and applies them on the UI thread.
 */
package com.zenvora.market2.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvora.market2.R;
import com.zenvora.market2.database.DatabaseHelper;
import com.zenvora.market2.model.DownloadModel;
import com.zenvora.market2.service.DownloadService;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.DownloadServiceConnection;
import com.zenvora.market2.util.SharedPreferencesHelper;
import com.zenvora.market2.util.T;

import java.io.File;

public class UpdateActivity extends AsyncActivity implements DownloadService.DownloadListener {

    /**
     * Static dialog and view handles, shared so that the static click handlers and
     * updateDownloadState reach the same widgets.
     */
    private static DialogHelper dh;
    /**
     * Whether this dialog started a download; the download button uses it to switch between
     * starting and stopping.
     */
    private static boolean isDownload; // 判断是否属于下载状态
    private static DownloadModel mModel;
    private static ProgressBar progressbar;//下载进度控件
    private static TextView tv_progress;//下载进度文字控件
    private static LinearLayout ll_progress;//下载进度
    private static View v_tv02;
    /**
     * onCreate saves games_sum into old_games_sum, so both start equal, and onResume reads
     * games_sum again. For example, both start at 3; if games_sum grows to 4, clearRecord calls
     * reduceCount.
     */
    private static int games_sum;
    private static String from;
    private static int old_games_sum;
    /**
     * The current instance, used as the Context by the static dialog code.
     */
    public static UpdateActivity upAct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_update);

        upAct = this;
        Intent intent = getIntent();
        from = intent.getStringExtra("from");
        games_sum = SharedPreferencesHelper.getInt("games_sum", 0, true);
        SharedPreferencesHelper.putInt("old_games_sum", games_sum, true);
        old_games_sum = SharedPreferencesHelper.getInt("old_games_sum", 0, true);
        toBindService();
        showUpdate(intent.getStringExtra("ver"), intent.getStringExtra("msg"),
                intent.getStringExtra("src"), intent.getBooleanExtra("isMust", false));
    }


    @Override
    protected void onResume() {
        super.onResume();
        games_sum = SharedPreferencesHelper.getInt("games_sum", 0, true);
    }

    /**
     * 绑定到下载服务
     */
    private void toBindService() {
        // Registers this activity on the shared connection; onDestroy removes it and unbinds with
        // the connection that removeListener returns.
        bindService(new Intent(this, DownloadService.class),
                DownloadServiceConnection.getInstance().addListener(this), Context.BIND_AUTO_CREATE);
    }

    /**
     * 初始化下载Model
     */
    public static void initModel(String src, String ver) {
        try {

            // The fixed id "-1" is what clearRecord looks up to find this download's record. If
            // create throws, mModel keeps its earlier value.
            String id = "-1";
            String name = "72G_" + ver;

            float score = 1.0f;
            mModel = DownloadModel.create(src, id, name, null, null, null, null, score, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示更新
     *
     * @param isMust 是否必须更新
     */
    public static void showUpdate(final String ver, String msg, String src, boolean isMust) {
        // Reset on each showing, so the first tap on the download button always starts a download.
        isDownload = false;

        initModel(src, ver);
        dh = new DialogHelper(upAct);
        // The dialog cannot be cancelled, so it closes only through one of its buttons.
        dh.setCancel(false);
        dh.setView(R.layout.dialog_update);
        dh.setViewValue(R.id.tv_text01, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel closes the dialog and the activity and stops any download in progress.
                // The "from" extra must be present, because equals is called on it.
                dh.dismiss();
                upAct.onBackPressed();
                if (isDownload) {
                    DownloadService.stop(upAct, mModel);
                }
                if (from.equals("logo")) {
                    LogoActivity.act.finish();
                }
            }
        });
        v_tv02 = dh.findViewById(R.id.tv_text02);
        TextView v_content = (TextView) dh.findViewById(R.id.tv_content);
        tv_progress = (TextView) dh.findViewById(R.id.tv_progress);
        ll_progress = (LinearLayout) dh.findViewById(R.id.ll_progress);
        progressbar = (ProgressBar) dh.findViewById(R.id.progressbar);
        v_content.setMovementMethod(ScrollingMovementMethod.getInstance());
        final String path = T.getPath(ver);
        // The skip button appears only for optional updates; it records the skipped version under
        // "is_ver" and, when launched from "logo", continues LogoActivity's startup check.
        if (!isMust) {
            v_tv02.setVisibility(View.VISIBLE);
            dh.setViewValue(R.id.tv_text02, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clearRecord();
                    SharedPreferencesHelper.putString("is_ver", ver);
                    dh.dismiss();
                    if (from.equals("logo")) {
                        LogoActivity.act.checkIsFirst();
                    }
                    upAct.onBackPressed();
                }
            });
        } else {
            v_tv02.setVisibility(View.GONE);
        }
        dh.setViewValue(R.id.tv_text03, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    File file = new File(path);
                    // An existing APK that passes the integrity check is installed right away.
                    // Otherwise each tap toggles between starting and stopping the download, and
                    // skip is disabled while a download runs.
                    if (file.exists() && T.checkApkIntegrity(upAct, path)) {
                        // 如果文件存在 判断文件是否完整 如果完整提示安装
                        dh.setViewValue(R.id.tv_text03, "安装");
                        T.install(upAct, path);
                        clearRecord();
                    } else {
                        dh.setViewValue(R.id.tv_name, "下载中，请稍候");
                        progressbar = (ProgressBar) dh.findViewById(R.id.progressbar);
                        if (!isDownload) {
                            isDownload = true;
                            v_tv02.setEnabled(false);
                            tv_progress.setVisibility(View.VISIBLE);
                            progressbar.setVisibility(View.VISIBLE);
                            ll_progress.setVisibility(View.VISIBLE);
                            DownloadService.download(upAct, mModel);

                            progressbar.setVisibility(View.VISIBLE);

                            progressbar.setProgress((int) mModel.getProgress());

                        } else {
                            isDownload = false;
                            v_tv02.setEnabled(true);
                            DownloadService.stop(upAct, mModel);
                        }
                    }
                } catch (Exception e) {
                }

            }
        });
        // The message is rendered as HTML, and the content view scrolls because of the movement
        // method set earlier.
        dh.setViewValue(R.id.tv_content, Html.fromHtml(msg));
        dh.show();
    }

    /**
     * 更新记录
     */
    private static void clearRecord() {
        // Decrements the stored count only if games_sum grew after the dialog opened. The download
        // record is deleted only if a record with id "-1" exists.
        if (games_sum > old_games_sum) {
            T.reduceCount("games_sum");
        }
        if (DatabaseHelper.findById(DownloadModel.class, "-1") != null) {
            DatabaseHelper.delete(mModel);
        }
    }

    @Override
    public void onDownload(DownloadModel model, final Object tag) {
        // Events for another URL are ignored; while mModel is null, the first event received is
        // adopted as this download.
        if (mModel != null && !model.getUrl().equals(mModel.getUrl())) {
            return;// 其他游戏的下载
        }
        mModel = model;
        // Service callbacks may arrive off the main thread, so widget updates are posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateDownloadState();
            }
        });
    }

    private static void updateDownloadState() {
        if (mModel != null) {
            // States 1 to 4 drive the labels and states not listed are ignored. In state 2 the bar
            // takes the truncated progress, so 37.6 shows as 37. In state 3 the button offers to
            // continue. State 4 fills the bar, offers install and enables skip again.
            switch (mModel.getState()) {
                case 1:
                    dh.setViewValue(R.id.tv_name, "下载中，请稍候");
                    break;
                case 2:
                    dh.setViewValue(R.id.tv_name, "下载中，请稍候");
                    dh.setViewValue(R.id.tv_text03, "暂停");
                    progressbar.setProgress((int) mModel.getProgress());
                    tv_progress.setText(T.roundToInt(mModel.getProgress()) + "%");
                    break;
                case 3:
                    dh.setViewValue(R.id.tv_name, "暂停");
                    dh.setViewValue(R.id.tv_text03, "继续");
                    break;
                case 4:
                    progressbar.setProgress(100);
                    tv_progress.setText("100%");
                    dh.setViewValue(R.id.tv_text03, "安装");
                    v_tv02.setEnabled(true);
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener before unbinding stops the service from calling back into a
        // destroyed activity.
        unbindService(DownloadServiceConnection.getInstance().removeListener(this));
    }


}
