// Stand-in for ShareSDK's Platform: answers on the main thread, nothing leaves the machine.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {
    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private PlatformActionListener listener;

    protected Platform(Context context) {
    }

    public abstract String getName();

    public void setPlatformActionListener(PlatformActionListener l) {
        listener = l;
    }

    /** Valid once a test has set this platform's identity (PlatformDb.setIdentity). */
    public boolean isValid() {
        return getDb().getUserId() != null;
    }

    public PlatformDb getDb() {
        return PlatformDb.of(getName());
    }

    public void SSOSetting(boolean disable) {
    }

    /**
     * Unlike ShareSDK, no login page or client app opens. The listener gets onComplete with the
     * stored userId, userName and token, or onError when PlatformDb holds no userId.
     */
    public void authorize() {
        login(ACTION_AUTHORIZING);
    }

    public void showUser(String account) {
        login(ACTION_USER_INFOR);
    }

    /** Always succeeds; res holds the shared fields. */
    public void share(ShareParams params) {
        // Nothing is posted. onComplete echoes the params fields, so a share never fails or is
        // cancelled.
        report(ACTION_SHARE, params.map, null);
    }

    private void login(int action) {
        if (!isValid()) {
            report(action, null, new Throwable(getName() + " has no identity"));
            return;
        }
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("userId", getDb().getUserId());
        res.put("userName", getDb().getUserName());
        res.put("token", getDb().getToken());
        report(action, res, null);
    }

    private void report(final int action, final HashMap<String, Object> res, final Throwable t) {
        final PlatformActionListener l = listener;
        if (l == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (t != null) {
                    l.onError(Platform.this, action, t);
                } else {
                    l.onComplete(Platform.this, action, res);
                }
            }
        });
    }

    public static class ShareParams {
        final HashMap<String, Object> map = new HashMap<String, Object>();

        public void setTitle(String title) {
            map.put("title", title);
        }

        public void setTitleUrl(String titleUrl) {
            map.put("titleUrl", titleUrl);
        }

        public void setText(String text) {
            map.put("text", text);
        }

        public void setUrl(String url) {
            map.put("url", url);
        }

        public void setImageUrl(String imageUrl) {
            map.put("imageUrl", imageUrl);
        }

        public void setSite(String site) {
            map.put("site", site);
        }

        public void setSiteUrl(String siteUrl) {
            map.put("siteUrl", siteUrl);
        }

        public void setShareType(int shareType) {
            map.put("shareType", shareType);
        }
    }
}
