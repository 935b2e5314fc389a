/*
 * Listens for connectivity broadcasts and compares the current Wi-Fi state with the flag that App
 * keeps. On a change it first updates that shared flag and then calls onWifiStateChanged, which
 * subclasses override.
 */
package com.zenvora.market2.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.zenvora.market2.App;
import com.zenvora.market2.util.T;

/**
 * 网络状态的广播接收器，Wi-Fi连接状态改变时回调onWifiStateChanged
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isConnected = T.wifiIsConnected();
        // 注册时也会收到一次当前状态，只有与记录的状态不同才算改变
        if (isConnected != App.getInstance().isWifiEnvironment()) {
            // The flag is updated before the callback, so code that reads isWifiEnvironment inside
            // onWifiStateChanged already sees the new state.
            App.getInstance().setWifiEnvironment(isConnected);
            onWifiStateChanged(isConnected);
        }
    }

    /**
     * Wi-Fi连接状态改变时
     *
     * @param isConnected 是否连接了Wi-Fi
     */
    public void onWifiStateChanged(boolean isConnected) {
    }

    public static IntentFilter getIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }
}
