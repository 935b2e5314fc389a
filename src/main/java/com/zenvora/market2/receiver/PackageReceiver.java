/*
 * Reacts to the system's package added and removed broadcasts. It matches the intent data
 * "package:<name>" against every DownloadModel stored in the database. On a match it updates and
 * saves the record, and it deletes the apk after an install if the setting asks for it. It then
 * re-sends the event as GlobalReceiver's installed or uninstalled action with the model attached.
 */
package com.zenvora.market2.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.zenvora.market2.database.DatabaseHelper;
import com.zenvora.market2.model.DownloadModel;
import com.zenvora.market2.service.DownloadService;
import com.zenvora.market2.util.L;
import com.zenvora.market2.util.SettingsHelper;

import java.io.File;
import java.util.List;

/**
 * 接收系统应用安装和卸载消息的广播接收器
 */
public class PackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        L.e("接收到程序安装或卸载消息:"+intent.getAction());
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {// 安装成功

            List<DownloadModel> all = DatabaseHelper
                    .findAll(DownloadModel.class);
            for (DownloadModel model : all) {
                String dataString = intent.getDataString();
                // For example, installing com.example.game gives data "package:com.example.game",
                // which matches only the record whose package name is com.example.game.
                if (dataString != null && dataString.equals("package:" + model.getPackageName())) {
                    model.setState(6);
                    DatabaseHelper.saveOrUpdate(model);
                    // The apk is deleted here through SettingsHelper. GlobalReceiver can also
                    // delete the same file after receiving the broadcast below, and its exists
                    // check makes that harmless.
                    if (SettingsHelper.getInstance().isDeletePackage()) {// 开启了自动删除,安装成功后删除安装包
                        File apk = new File(model.getPath());
                        if (apk.exists()) {
                            apk.delete();
                        }
                    }
                    Intent it = new Intent(
                            GlobalReceiver.ACTION_ON_APPLICATION_INSTALLED);
                    // The cast picks the Parcelable overload of putExtra, and GlobalReceiver reads
                    // the model back with getParcelableExtra.
                    it.putExtra("model", (Parcelable) model);
                    context.sendBroadcast(it);// 发送一条安装成功的消息
                    // Only the first matching record is handled, even if several share a package
                    // name.
                    break;
                }
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {// 卸载成功

            List<DownloadModel> all = DatabaseHelper
                    .findAll(DownloadModel.class);
            for (DownloadModel model : all) {
                //intent.getDataString() 是package:加上包名,不能直接获取包名
                String dataString = intent.getDataString();
                if (dataString != null && dataString.equals("package:" + model.getPackageName())) {
                    // If the apk is still on disk after uninstall, the record goes back to
                    // downloaded so it can be reinstalled without downloading again. Otherwise the
                    // record is removed from the database, and STATE_NORMAL is set only on the
                    // in-memory copy that is broadcast.
                    File file = new File(model.getPath());
                    if (file.exists()) {// 将改为已下载
                        model.setState(DownloadService.STATE_SUCCESS);
                        DatabaseHelper.saveOrUpdate(model);
                    } else {// 将改为未下载
                        model.setState(DownloadService.STATE_NORMAL);
                        DatabaseHelper.delete(model);
                    }
                    Intent it = new Intent(
                            GlobalReceiver.ACTION_ON_APPLICATION_UNINSTALLED);
                    it.putExtra("model", (Parcelable) model);// 发送一条卸载成功的消息
                    context.sendBroadcast(it);
                    break;
                }
            }

        }
    }
}
