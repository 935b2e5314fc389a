// Stand-in for Baidu Mobstat's StatService: statistics are not collected, every call does nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void setAppChannel(Context context, String channel, boolean saveChannel) {
    }

    public static void setDebugOn(boolean debug) {
    }

    public static void onEvent(Context context, String eventId, String label, int acc) {
    }
}
