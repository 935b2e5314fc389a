/*
 * Downloads game apks in an IntentService. The static download and stop helpers build intents, and
 * download may first ask the user before using a non-wifi network. onHandleIntent runs each intent
 * on the worker thread and acts on its flag. addTask starts a Downloader request and records it in
 * the static tasks map under the model's URL. The download callbacks change the shared model and
 * post what=1 messages to mHandler. On mHandler's thread, DownloadBinder.onDownload tells the
 * bound listener, refreshes the notification, saves the model and drops finished tasks. tasks and
 * notifications are static synchronized maps, so they outlive any one service instance.
 */
package com.zenvora.market2.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.RemoteViews;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.database.DatabaseHelper;
import com.zenvora.market2.model.DownloadModel;
import com.zenvora.market2.model.User;
import com.zenvora.market2.ui.MyGameActivity;
import com.zenvora.market2.util.Cache;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.Downloader;
import com.zenvora.market2.util.L;
import com.zenvora.market2.util.SettingsHelper;
import com.zenvora.market2.util.T;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载的service
 */
public class DownloadService extends IntentService {
    public static final String TAG = "DownloadService";

    /**
     * onFailure compares the failure message to this text with equals, so only an exact match
     * triggers the already-complete check.
     */
    public static String EXCEPTION_DOWNLOADED_COMPLETELY = "maybe the file has downloaded completely";
    /**
     * 将任务加入任务队列中,并下载
     */
    public static final int FLAG_NEW_TASK = 0;
    /**
     * 暂停
     */
    public static final int FLAG_STOP_TASK = 1;
    /**
     * 强制更新
     */
    public static final int FLAG_UPDATE_TASK = -5;


    /**
     * Values stored on DownloadModel. A normal run goes START (1), then LOADING (2) on each
     * progress tick, then SUCCESS (4). STOP (3) comes from a stop request and FAILED (5) from an
     * error or a rejected path. PackageReceiver also uses NORMAL and SUCCESS.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_START = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_STOP = 3;
    public static final int STATE_SUCCESS = 4;
    public static final int STATE_FAILED = 5;

    /**
     * Keys shared by the service intents and the Bundles of mHandler messages.
     */
    public static final String KEY_TAG = "tag";
    public static final String KEY_MODEL = "model";
    public static final String KEY_FLAG = "flag";

    /**
     * Pairs a model with its running HttpHandler so stopTask and stopAll can stop the transfer.
     * Equality and hashing follow the model when one is set.
     */
    public static class ModelWrapper {
        DownloadModel model;
        HttpHandler<File> handler;

        @Override
        public boolean equals(Object o) {
            if (o instanceof ModelWrapper) {
                ModelWrapper wrapper = (ModelWrapper) o;
                if (this.model == null || wrapper.model == null) {
                    return false;
                }
                return model.equals(wrapper.model);
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (this.model == null) {
                return super.hashCode();
            }
            return this.model.hashCode();
        }
    }

    /**
     * <url,任务>
     */
    private static Map<String, ModelWrapper> tasks = Collections
            .synchronizedMap(new HashMap<String, ModelWrapper>());
    /**
     * One Notification per download URL, reused on every progress update so its RemoteViews are
     * changed in place rather than rebuilt.
     */
    private static Map<String, Notification> notifications = Collections
            .synchronizedMap(new HashMap<String, Notification>());

    /**
     * Returned from onBind, and also the single point that mHandler calls for every state change.
     */
    private final DownloadBinder mBinder = new DownloadBinder();


    /**
     * Tasks leave the map only on success, so stopped or failed downloads still make this false.
     */
    public static boolean isEmpty() {
        return tasks.isEmpty();
    }


    public interface DownloadListener {
        public void onDownload(DownloadModel model, Object tag);
    }// DownloadBinder.onDownload中回调更新数据库

    /**
     * Passes each event on to at most one listener, set by setDownloadListener (null means none),
     * and then does the service's own bookkeeping.
     */
    public class DownloadBinder extends Binder implements DownloadListener {

        private DownloadListener mListener;

        public DownloadService getService() {
            return DownloadService.this;
        }

        @Override
        public void onDownload(DownloadModel model, Object tag) {// 回调函数
            if (mListener != null) {
                mListener.onDownload(model, tag);
            }
            // tasks.get can return null, for example when addTask rejected the path and never
            // registered a wrapper, and updateNotification then returns at once.
            updateNotification(tasks.get(model.getUrl()));
            // This runs on every state change, including each progress tick, so the database
            // always holds the latest progress.
            DatabaseHelper.saveOrUpdate(model);// 将model保存或更新到数据库，此处在每次状态改变时保存模型
            // The task is removed only after the notification update, which still needs the
            // wrapper.
            if (STATE_SUCCESS == model.getState()) {// 下载成功移除任务
                tasks.remove(model.getUrl());
            }
        }

        public void setDownloadListener(DownloadListener l) {
            mListener = l;
        }
    }

    /**
     * The Handler takes the looper of the thread that builds the service. Android creates services
     * on the main thread, so the binder callback, notification and database work run there, not on
     * the download callback thread.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 1 is the only message kind. Its Bundle carries the model under KEY_MODEL and the
                // tag under KEY_TAG.
                case 1:
                    Object tag = msg.getData().get(KEY_TAG);
                    DownloadModel model = (DownloadModel) msg.getData().get(
                            KEY_MODEL);
                    mBinder.onDownload(model, tag);
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    public DownloadService() {
        super(TAG);
    }

    public DownloadService(String name) {
        super(TAG);
    }

    private Thread mThread;

    /**
     * Each service instance owns one Downloader, which every addTask call uses.
     */
    private Downloader mDownloader = new Downloader();
    private NotificationManager manager;


    @Override
    protected void onHandleIntent(Intent intent) {
        L.e("DownloadService:进入onHandleIntent");
        // Defaults to FLAG_NEW_TASK, which download relies on because it never sets a flag.
        int flag = intent.getIntExtra(KEY_FLAG, FLAG_NEW_TASK);// 获得标志
        Object tag = intent.getParcelableExtra(KEY_TAG);// 相当于在启动intent时调用intent.setTag(tag)
        if (tag == null) {
            tag = intent.getParcelableExtra(KEY_MODEL);// 没有tag时以model作为tag
        }
        DownloadModel model = intent.getParcelableExtra(KEY_MODEL);
        if (model != null) {
            switch (flag) {
                // Starts nothing; it only pushes the model's current state through onDownload.
                // download sends this when the user declines the non-wifi dialog.
                case FLAG_UPDATE_TASK://即wifi提醒
                    mBinder.onDownload(model, tag);
                    break;
                case FLAG_NEW_TASK:
                    // Stopping first means a repeated request replaces the running transfer for
                    // that URL. addTask then overwrites its wrapper in tasks.
                    stopTask(model.getUrl());
                    addTask(model, tag);
                    break;
                case FLAG_STOP_TASK:
                    stopTask(model.getUrl());
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * The tag must be Parcelable because it travels as an intent extra. When wifi reminders are on
     * and wifi is not connected, context must be able to show a dialog, and nothing is started
     * until the user answers.
     */
    public static <T extends Parcelable> void download(final Context context,
                                                       final DownloadModel model, final T tag) {
        // 此方法中T为类型参数,工具类需写全名
        L.e("启动下载:" + SettingsHelper.getInstance().isWifiRemind() + "," + !com.zenvora.market2.util.T.wifiIsConnected());
        if (SettingsHelper.getInstance().isWifiRemind() && !com.zenvora.market2.util.T.wifiIsConnected()) {// 如果没连接上wifi且设置中开启了wifi提醒
            //Activity context
            final DialogHelper.ThreeButtonDialog dialog = new DialogHelper.ThreeButtonDialog(context,
                    "非wifi环境下载", "确定", "取消");
            dialog.setMessage("当前网络为非wifi状态,继续下载可能耗费流量,是否继续?(可在设置中关闭提醒)");
            dialog.setOnButtonClickListener(new DialogHelper.ThreeButtonDialog.OnButtonClickListener() {

                @Override
                public void onClick(View v, int position) {
                    // Position 0 continues the download. Every other position, including cancel,
                    // sends FLAG_UPDATE_TASK instead.
                    if (position == 0) {// 继续
                        Intent intent = new Intent(context, DownloadService.class);
                        intent.putExtra(KEY_TAG, tag);
                        intent.putExtra(KEY_MODEL, (Parcelable) model);
                        context.startService(intent);
                    } else {// 取消
                        Intent intent = new Intent(context, DownloadService.class);
                        intent.putExtra(KEY_TAG, tag);
                        intent.putExtra(KEY_FLAG, FLAG_UPDATE_TASK);
                        intent.putExtra(KEY_MODEL, (Parcelable) model);
                        context.startService(intent);
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra(KEY_TAG, tag);
            intent.putExtra(KEY_MODEL, (Parcelable) model);//保存实现Parcelable的Java对象
            context.startService(intent);
        }

    }

    /**
     * 是否所有任务都不在运行中
     *
     * @return
     */
    public static boolean allNotRunning() {
        // For example, tasks in STOP and FAILED give true, while a single task in START or LOADING
        // gives false. Wrappers without a model are skipped.
        boolean notRunning = true;
        for (ModelWrapper wrapper : tasks.values()) {
            if (wrapper.model == null) {
                continue;
            }
            int state = wrapper.model.getState();
            if (state == STATE_LOADING
                    || state == STATE_START) {
                notRunning = false;
                break;
            }
        }
        return notRunning;
    }

    public static void download(Context context, DownloadModel model) {
        download(context, model, null);
    }

    /**
     * No tag is sent, so onHandleIntent uses the model as the tag. The STOP state arrives later
     * through onStopped, not here.
     */
    public static void stop(Context context, final DownloadModel model) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(KEY_FLAG, FLAG_STOP_TASK);
        intent.putExtra(KEY_MODEL, (Parcelable) model);
        context.startService(intent);
    }

    public void addTask(DownloadModel model, Object tag) {
        L.e("添加下载");
        // A null path means the name would lead outside the app directory. The task then fails at
        // once through mHandler and is never added to tasks.
        String path = getApkPath(model);
        if (path == null) {
            model.setState(STATE_FAILED);
            Message message = new Message();
            message.what = 1;
            Bundle bd = new Bundle();
            bd.putSerializable(KEY_MODEL, model);
            bd.putParcelable(KEY_TAG, (Parcelable) tag);
            message.setData(bd);
            mHandler.sendMessage(message);
            return;
        }
        // The request uses the trimmed URL, but tasks is keyed by the untrimmed getUrl(), which is
        // also what every lookup uses.
        HttpHandler<File> handler = mDownloader.download(
                model.getUrl().trim(),
                path, true,
                new InnerDownloadListener(model, tag));//下载
        ModelWrapper wrapper = new ModelWrapper();
        wrapper.handler = handler;
        wrapper.model = model;
        tasks.put(model.getUrl(), wrapper);
        model.setPath(path);
    }

    /**
     * Builds <app dir>/<name>.apk and returns null if its canonical form is not under the
     * canonical app directory. The separator added to base stops a sibling such as "/data/app2"
     * from passing a prefix check against "/data/app". An IOException also gives null.
     */
    private static String getApkPath(DownloadModel model) {
        String dir = String.valueOf(App.getApplicationDirectory());
        String path = App.getApplicationDirectory() + File.separator
                + model.getName() + ".apk";
        try {
            String base = new File(dir + File.separator).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            if (!new File(path).getCanonicalPath().startsWith(base)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return path;
    }

    /**
     * Does nothing when the URL has no wrapper or no handler.
     */
    public void stopTask(String url) {
        ModelWrapper wrapper = tasks.get(url);
        if (wrapper != null && wrapper.handler != null) {
            wrapper.handler.stop();
        }
    }// stopTask

    public static void downloadAll(Context context) {
        if (!isEmpty()) {
            // Each task goes back through download, so the non-wifi dialog can appear once per
            // task.
            for (ModelWrapper wrapper : tasks.values()) {
                download(context, wrapper.model);
            }
        }
    }


    /**
     * Stops the handlers directly, without a service intent. Each transfer still reports through
     * onStopped.
     */
    public static void stopAll() {
        if (!isEmpty()) {
            for (ModelWrapper wrapper : tasks.values()) {
                if (wrapper.handler != null) {
                    wrapper.handler.stop();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /*-------------------------------------------以下为HttpHandler的回调函数----------------------------------------*/

    private class InnerDownloadListener extends RequestCallBack<File> {

        /**
         * Each listener is tied to one model and tag and changes that same model object, which the
         * task's wrapper also holds, so allNotRunning sees the new states.
         */
        private DownloadModel model;
        private Object tag;
        private Message message;

        public InnerDownloadListener(DownloadModel model, Object tag) {
            super();
            this.model = model;
            this.tag = tag;
        }

        @Override
        public void onStart() {
            super.onStart();
            model.setState(STATE_START);
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            super.onLoading(total, current, isUploading);
            // For example, total 2,000,000 and current 500,000 give 25.0.
            float progress = (float) current / total * 100;
            model.setProgress(progress);
            model.setState(STATE_LOADING);
            message = new Message();
            message.what = 1;
            Bundle bd = new Bundle();
            bd.putSerializable(KEY_MODEL, model);
            bd.putParcelable(KEY_TAG, (Parcelable) tag);
            message.setData(bd);
            mHandler.sendMessage(message);
        }

        @Override
        public void onSuccess(ResponseInfo<File> responseInfo) {
            // 下载成功
            model.setState(STATE_SUCCESS);
            // The path becomes the file the download actually produced.
            model.setPath(responseInfo.result.getPath());// App.getApplicationDirectory()所在的路径
            model.setProgress(100);
            model.setPackageName(T.getApplicationPackageName(DownloadService.this, model.getPath()));
            T.increaseCount("games_sum");
            T.install(getApplicationContext(), model.getPath());
            // Only for a logged-in user, sends a GET with the uid, a code from T.addKey(uid) and
            // the game id. Its result reaches only L.e and never changes the model.
            if (User.getInstance().isLogin()) {
                String uid = User.getInstance().getUid();
                new HttpUtils().send(
                        HttpRequest.HttpMethod.GET,
                        "http://mobileapi.market.example/index.php?tp=andv4/install&op=installed&uid="
                                + uid + "&code="
                                + T.addKey(uid)
                                + "&gameid="
                                + model.getId(),
                        new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                L.e("加分成功");
                            }

                            @Override
                            public void onFailure(HttpException error,
                                                  String msg) {
                                L.e("加分失败");
                            }
                        });
            }
            // Posted after every field is set, so onDownload saves the final state and, because
            // the state is SUCCESS, removes the task.
            message = new Message();
            message.what = 1;
            Bundle bd = new Bundle();
            bd.putSerializable(KEY_MODEL, model);
            bd.putParcelable(KEY_TAG, (Parcelable) tag);
            message.setData(bd);
            mHandler.sendMessage(message);
        }

        /**
         * 停止下载的回调函数
         */
        @Override
        public void onStopped() {
            super.onStopped();
            model.setState(STATE_STOP);
            message = new Message();
            message.what = 1;
            Bundle bd = new Bundle();
            bd.putSerializable(KEY_MODEL, model);
            bd.putParcelable(KEY_TAG, (Parcelable) tag);
            message.setData(bd);
            mHandler.sendMessage(message);
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            // 下载失败

            model.setState(STATE_FAILED);
            model.setMessage(msg);
            // On an exact match, an existing apk that passes T.checkApkIntegrity is treated as
            // done. An apk that fails the check is deleted and downloaded again through addTask.
            // If the file is missing, the state stays FAILED. In every case T.toast is still
            // called and the message is still posted.
            if (EXCEPTION_DOWNLOADED_COMPLETELY.equals(msg)) {//文件可能已经下载完成
                String path = getApkPath(model);
                File file = path == null ? null : new File(path);
                if (file != null && file.exists()) {
                    if (T.checkApkIntegrity(DownloadService.this, path)) {
                        model.setState(STATE_SUCCESS);
                        model.setPath(path);
                        model.setProgress(100);
                        model.setPackageName(T.getApplicationPackageName(DownloadService.this, path));
                    } else {
                        // 删除，然后继续下载
                        file.delete();
                        addTask(model, tag);
                    }
                }
            }
            L.e("下载失败:" + msg + ",url=" + model.getUrl());
            T.toast("下载出错,换个游戏再试试吧！");
            message = new Message();
            message.what = 1;
            Bundle bd = new Bundle();
            bd.putSerializable(KEY_MODEL, model);
            bd.putParcelable(KEY_TAG, (Parcelable) tag);
            message.setData(bd);
            mHandler.sendMessage(message);
        }
    }

    /**
     * 更新进度显示，下载成功或取消后关闭notification
     *
     * @param wrapper
     */
    protected void updateNotification(ModelWrapper wrapper) {
        if (wrapper == null) {
            return;
        }
        final DownloadModel model = wrapper.model;
        Notification notify = null;

        if (manager == null) {
            manager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // A successful download has progress 100, so success, stop and failure all remove the
        // notification, whose id is model.hashCode().
        if (model.getProgress() == 100 || model.getState() == STATE_STOP
                || model.getState() == STATE_FAILED) {
            manager.cancel(model.hashCode());// 下载完成移除通知栏
        } else {
            notify = notifications.get(wrapper.model.getUrl());
            if (notify == null) {
                notify = createNotification(wrapper);
            }
            RemoteViews contentView = notify.contentView;
            Bitmap bitmap = Cache.getBitmap(model.getIcon());
            if (bitmap != null) {
                contentView.setImageViewBitmap(R.id.iv_icon, bitmap);
            }
            contentView.setTextViewText(R.id.tv_name, model.getName());
            contentView.setTextViewText(R.id.tv_tips, DownloadModel.stateToString(model.getState()));
            // The bar's maximum is 100 and the cast truncates, so 37.8 shows as 37.
            contentView.setProgressBar(R.id.progressbar, 100, (int) model.getProgress(), false);//setProgressBar(int viewId, int max, int progress, boolean indeterminate)
            contentView.setTextViewText(R.id.tv_progress, T.roundFloat(model.getProgress()) + "%");

            manager.notify(model.hashCode(), notify);
        }

    }

    /**
     * Tapping opens MyGameActivity. The Notification is cached under the model's URL so later
     * updates reuse it.
     */
    private Notification createNotification(ModelWrapper wrapper) {
        Intent intent = new Intent(this, MyGameActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(App.getInstance(), 0, intent, 0);
        Notification notify = new Notification();//创建通知
        notify.icon = R.drawable.ic_launcher;
        notify.tickerText = wrapper.model.getName();
        notify.contentView = new RemoteViews(getPackageName(), R.layout.layout_notification);
        notify.contentIntent = pIntent;
        notifications.put(wrapper.model.getUrl(), notify);
        return notify;
    }


}
