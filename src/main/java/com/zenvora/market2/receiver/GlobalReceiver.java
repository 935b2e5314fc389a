/*
 * Receives three in-app broadcast actions and sends each to an overridable hook. A user change
 * calls onUserChanged with User.getInstance(). An install or uninstall calls onApplicationChanged
 * with the DownloadModel from the "model" extra, which PackageReceiver puts there. getIntentFilter
 * matches exactly these three actions, for dynamic registration.
 */
package com.zenvora.market2.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.zenvora.market2.model.DownloadModel;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.L;
import com.zenvora.market2.util.SharedPreferencesHelper;

import java.io.File;

/**
 * 用来接收全局消息的广播接收器,全局消息包括登陆状态的改变、应用的安装和卸载
 */
public class GlobalReceiver extends BroadcastReceiver {

    /**
     * These strings are in-app identifiers. User and PackageReceiver send them through these
     * constants, so any change must keep senders and filter in step.
     */
    public static final String ACTION_ON_USER_CHANGED = "action:on user changed";
    public static final String ACTION_ON_APPLICATION_INSTALLED = "action:on application installed";
    public static final String ACTION_ON_APPLICATION_UNINSTALLED = "action:on game uninstalled";
    public static final String TAG = "GlobalReceiver";

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_ON_USER_CHANGED.equals(intent.getAction())) {
            onUserChanged(User.getInstance());
        } else if (ACTION_ON_APPLICATION_INSTALLED.equals(intent.getAction())) {
            // The "model" key must match the key PackageReceiver uses with putExtra.
            DownloadModel model = intent.getParcelableExtra("model");
            onApplicationChanged(model, true);
        } else if (ACTION_ON_APPLICATION_UNINSTALLED.equals(intent.getAction())) {
            DownloadModel model = intent.getParcelableExtra("model");
            onApplicationChanged(model, false);
        }
    }

    /**
     * 当用户改变时
     *
     * @param user 当前用户
     */
    public void onUserChanged(User user) {
        // The base version only calls L.v, and a subclass can override it to react to a login or
        // logout.
        L.v("onUserChanged");
    }

    /**
     * 当应用安装或卸载时
     *
     * @param model
     * @param isInstalled
     */
    public void onApplicationChanged(DownloadModel model, boolean isInstalled) {
        L.e("接收到安装或卸载消息:" + isInstalled + "," + model);
        // Only install events act here; an uninstall passes through with no effect. A non-null
        // model is expected.
        if (isInstalled) {// 如果是安装成功,  删除安装包
            // The package file is deleted only when the deletePackage preference is true, the path
            // is non-empty and the file exists.
            if (SharedPreferencesHelper.getBoolean("deletePackage", false)) {//是否删除安装包
                if (!TextUtils.isEmpty(model.getPath())) {
                    File file = new File(model.getPath());
                    if (file.exists()) {
                        file.delete();
                        L.e("删除");
                    }
                }
            }
        }
    }

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ON_USER_CHANGED);
        filter.addAction(ACTION_ON_APPLICATION_INSTALLED);
        filter.addAction(ACTION_ON_APPLICATION_UNINSTALLED);
        return filter;
    }

}
