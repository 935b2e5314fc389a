/*
 * Static helpers used across the app. They cover toasts, the user token and per-user counters kept
 * through SharedPreferencesHelper, and intents that install, uninstall or launch packages. Others
 * handle network and storage checks, hashing and input validation, and the sizing of dialogs and
 * lists. One sends a background request that refreshes the logged-in user's score. Most helpers
 * reach the system through App.getInstance(), so the App instance must exist first;
 * getExternalStoragePath does not need it.
 */
package com.zenvora.market2.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.model.BaseBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.model.UserBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * 常用工具方法
 */
public class T {

    /**
     * 每页数据条数，返回的条数不足一页时没有更多数据
     */
    private static final int PAGE_SIZE = 10;

    public static void toast(CharSequence text) {
        Toast.makeText(App.getInstance(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 本页数据是否满一页，满则可能还有下一页
     */
    public static boolean isLoadMore(int size, BaseBean bean) {
        // A null bean gives false. With 10 items per page, a page of 10 gives true and a page of 9
        // gives false, so a last page of exactly 10 still gives true.
        return bean != null && size >= PAGE_SIZE;
    }

    /**
     * 登录后保存的token
     */
    public static String getToken() {
        // Stored under the user-prefixed key, so clearall(true) removes it; an empty string means
        // no token is saved.
        return SharedPreferencesHelper.getString("token", "", true);
    }

    public static void copyToClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is null; only the plain text is set.
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
        toast("已复制到剪贴板");
    }

    /**
     * 请求中与uid一起提交的校验码
     */
    public static String addKey(String uid) {
        // Gives the 32-character lowercase hex MD5 of uid, or an empty string when MD5 is
        // unavailable.
        return md5(uid);
    }

    /**
     * "我的"页面的计数加一(当前用户)
     */
    public static void increaseCount(String key) {
        // Starts from 0 when the key is absent, so the first call stores 1.
        SharedPreferencesHelper.putInt(key, SharedPreferencesHelper.getInt(key, 0, true) + 1, true);
    }

    /**
     * 计数减一，不小于0
     */
    public static void reduceCount(String key) {
        int count = SharedPreferencesHelper.getInt(key, 0, true);
        // A missing or zero count is left as it is, and nothing is written.
        if (count > 0) {
            SharedPreferencesHelper.putInt(key, count - 1, true);
        }
    }

    public static void install(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // The new-task flag lets a non-Activity context, such as the application or a service,
        // start the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void uninstall(Context context, String packageName) {
        // This intent is started without the new-task flag, so the context passed here needs to be
        // an Activity.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        context.startActivity(intent);
    }

    public static void openApplication(Context context, String packageName) {
        // Null when the package is not installed or has no launchable activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
        } else {
            toast("无法打开该应用");
        }
    }

    /**
     * 安装包能否被解析，不能则说明文件不完整
     */
    public static boolean checkApkIntegrity(Context context, String path) {
        // Parses the archive with no extra flags; a truncated or corrupt file yields null, so the
        // result is false.
        return context.getPackageManager().getPackageArchiveInfo(path, 0) != null;
    }

    /**
     * 安装包的包名，解析失败时为null
     */
    public static String getApplicationPackageName(Context context, String path) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
        return info == null ? null : info.packageName;
    }

    public static String getVersionName() {
        try {
            return App.getInstance().getPackageManager()
                    .getPackageInfo(App.getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to an empty string if the app's own package can't be found.
            return "";
        }
    }

    public static boolean wifiIsConnected() {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Looks only at the Wi-Fi network, whether or not it is the active one.
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any connected active network counts, Wi-Fi or mobile.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 不依赖App实例，App.DIRECTORY_PATH在类加载时就用到它
     */
    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean externalStorageExist() {
        // True only when storage is mounted read-write; a read-only mount reports a different
        // state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static File getSDCard() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * 新版本安装包的路径，与DownloadService为UpdateActivity的下载("72G_"+ver)所存的路径相同
     */
    public static String getPath(String ver) {
        // Example: ver "2.1" gives the application directory followed by "/72G_2.1.apk".
        return App.getApplicationDirectory() + File.separator + "72G_" + ver + ".apk";
    }

    public static boolean saveBitmap(String path, Bitmap bitmap) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            // PNG is lossless, so the quality of 100 has no effect. The result is what compress
            // reports, and an IOException while opening or closing the file gives false.
            boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return ok;
        } catch (IOException e) {
            return false;
        }
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, …) reads the digest as a positive number, and %032x pads with leading
            // zeros, so a digest that starts with a zero byte still gives 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static String encodeBASE64(String text) {
        // NO_WRAP keeps the output on one line with no trailing newline.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * 11位手机号
     */
    public static boolean matchesPhone(String phone) {
        // The whole string must match: a 1 followed by ten digits, eleven in all; null gives
        // false.
        return phone != null && phone.matches("1\\d{10}");
    }

    public static boolean matchesUrl(String url) {
        return URLUtil.isNetworkUrl(url);
    }

    /**
     * 用户名：字母开头，4到16位字母、数字或下划线
     */
    public static boolean check_Yuu1_Username(String username) {
        // username must not be null, because matches is called on it directly.
        return username.matches("[a-zA-Z][a-zA-Z0-9_]{3,15}");
    }

    /**
     * 所有字符串都不为空
     */
    public static boolean verifyString(String... strings) {
        for (String s : strings) {
            // A whitespace-only string counts as empty; with no arguments the loop is skipped and
            // the result is true.
            if (s == null || s.trim().length() == 0) {
                return false;
            }
        }
        return true;
    }

    public static RequestParams mapToParams(Map<String, String> map) {
        RequestParams params = new RequestParams();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Each entry becomes a form body parameter, added in the map's iteration order.
            params.addBodyParameter(entry.getKey(), entry.getValue());
        }
        return params;
    }

    /**
     * 保留一位小数
     */
    public static float roundFloat(double value) {
        // Rounds half up at one decimal place. For example, 3.14159 becomes 31.4159, rounds to 31
        // and gives 3.1. Likewise -1.25 becomes -12.5, which Math.round takes to -12, giving -1.2.
        return Math.round(value * 10) / 10f;
    }

    public static int roundToInt(double value) {
        // Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2.
        return (int) Math.round(value);
    }

    public static int dip2px(float dp) {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 3 dp at
        // density 1.5 is 4.5, plus 0.5 is 5.0, so 5 px.
        return (int) (dp * App.getInstance().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 下载按钮按下载状态显示的图标
     */
    public static int getBackgroundByState(int state) {
        switch (state) {
            case 0:
                return R.drawable.slt_ic_normal;
            case 1:
            case 2:
                return R.drawable.slt_ic_stop;
            case 3:
            case 5:
                return R.drawable.slt_ic_continue;
            case 4:
                return R.drawable.slt_ic_install;
            case 7:
                return R.drawable.slt_ic_update;
        }
        // Any state not listed, such as 6, returns 0, which is not a drawable resource.
        return 0;
    }

    /**
     * 按p的宽、高和背景变暗程度设置对话框窗口
     */
    public static void setDialogParameter(DialogHelper dh, Activity act, WindowManager.LayoutParams p) {
        Window window = dh.getDialog().getWindow();
        // Only width, height and dim amount are copied from p; every other window attribute stays
        // as it was.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = p.width;
        lp.height = p.height;
        lp.dimAmount = p.dimAmount;
        window.setAttributes(lp);
        // The dim-behind flag is what makes dimAmount take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * 嵌在ScrollView中的ListView按全部子项设置高度
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            // Passing 0 for both specs measures each item as UNSPECIFIED, at its natural height,
            // without the list's width limit.
            item.measure(0, 0);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, so three items of 50 px with a 2 px divider give 150 + 2
        // × 2 = 154. The list must already have layout params, or this line fails.
        params.height = height + listView.getDividerHeight() * (adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /**
     * 重新获取用户中心信息，更新当前用户的金币等
     */
    public static void updateUserInfo(String uid) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("token", getToken());
        // The request is sent asynchronously; its result arrives in the callback, not as a return
        // value.
        new HttpUtils().send(HttpRequest.HttpMethod.POST, "http://api.appstore.example/app/user/u_center/", params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        UserBean bean = New.parse(responseInfo.result, UserBean.class);
                        // The login check runs when the response arrives, so a user who logged out
                        // in the meantime is left untouched. Only the score is copied from the
                        // response before User.putUserBean() is called.
                        if (bean != null && bean.isSuccess() && User.isLogin()) {
                            User.getUserInfo().setScore(bean.getInfo().getScore());
                            User.putUserBean();
                        }
                    }

                    // Failures are ignored, so the stored score stays as it was.
                    @Override
                    public void onFailure(HttpException error, String msg) {
                    }
                });
    }

    /**
     * 订阅推送标签(只在本地记录订阅)
     */
    public static void Set_JpushTag(Context context, String tag) {
        // The flag is stored without the user prefix, so clearall(true) leaves it in place.
        SharedPreferencesHelper.putBoolean("jpush_tag_" + tag, true);
    }

    public static void Cancel_JpushTag(Context context, String tag) {
        // remove() deletes both the plain key and any user-prefixed copy.
        SharedPreferencesHelper.remove("jpush_tag_" + tag);
    }

    /**
     * 第三方平台操作的名称
     */
    public static String actionToString(int action) {
        switch (action) {
            case Platform.ACTION_AUTHORIZING:
                return "授权";
            case Platform.ACTION_USER_INFOR:
                return "获取用户信息";
            case Platform.ACTION_SHARE:
                return "分享";
        }
        // Any other action code gives the generic unknown-operation text.
        return "未知操作";
    }
}
