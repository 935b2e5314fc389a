/*
 * Receives the remind broadcast and reads its "id" and "name" string extras, passing both to L.e.
 * getDefaultIntentFilter matches only ACTION_REMIND, for dynamic registration.
 */
package com.zenvora.market2.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenvora.market2.App;
import com.zenvora.market2.util.L;

/**
 * 用来接收游戏开服提醒的消息
 */
public class RemindReceiver extends BroadcastReceiver {

    /**
     * Senders must put exactly this string as the intent action. Any other action reaching this
     * receiver is ignored by the check in onReceive.
     */
    public static final String ACTION_REMIND = "com.zenvora.market2.receiver.RemindReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REMIND.equals(intent.getAction())) {
            // Either extra may be null if the sender left it out, and it is still passed to L.e as
            // text.
            String id = intent.getStringExtra("id");
            String gameName = intent.getStringExtra("name");
            L.e("提醒:" + "名称:" + gameName);
            L.e("提醒:" + "名称:" + id);
        }
    }

    private void showNotification(String gameId, String gameName) {
        NotificationManager notificationManager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static IntentFilter getDefaultIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REMIND);
        return filter;
    }
}
