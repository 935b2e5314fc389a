/*
 * Sets up process-wide services when the app starts and hands them out through a static instance.
 * onCreate starts JPush push messaging and builds one database handle, one bitmap loader with a
 * small memory cache and default placeholder images, and one Request object. It then makes sure
 * the app's storage directory exists, marks unfinished downloads as stopped, and records whether
 * Wi-Fi is connected. Other code reaches these through getInstance() and its getters. The static
 * helpers (version code, view inflation, current time) depend on onCreate having already set the
 * instance.
 */
package com.zenvora.market2;

import android.app.Application;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.bitmap.core.BitmapSize;
import com.zenvora.market2.database.DatabaseHelper;
import com.zenvora.market2.model.DownloadModel;
import com.zenvora.market2.service.DownloadService;
import com.zenvora.market2.util.L;
import com.zenvora.market2.util.RemoteDate;
import com.zenvora.market2.util.Request;
import com.zenvora.market2.util.T;

import java.io.File;
import java.util.List;

public class App extends Application {

    /**
     * Assigned at the start of onCreate and null before that, so getInstance() and the static
     * helpers that use it only work once the application has been created.
     */
    private static App mInstance = null;
    private DbUtils mDatabase;
    private Request mRequest;
    private BitmapUtils mBitmapUtils;

    /**
     * Built once when the class loads, from the external storage path plus a fixed folder name;
     * getApplicationDirectory returns this same string.
     */
    public static final String DIRECTORY_PATH = T.getExternalStoragePath() + File.separator + "ShouYouBanLv";
    private boolean isWifiEnv = false;
    /** Set when the user's activity content changed, so the events list reloads on resume. */
    public static boolean isUserReplace = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // JPush
        JPushInterface.setDebugMode(BuildConfig.DEBUG);
        JPushInterface.init(this);

        // Set before the database and downloads are touched, so code called later in this method
        // can already reach the instance.
        mInstance = this;
        mDatabase = DbUtils.create(this);
        mBitmapUtils = new BitmapUtils(this, null, 1048576); //1M的内存空间
        mBitmapUtils.configMemoryCacheEnabled(true); //配置使用内存缓存
        // Images decoded through this loader are capped at 480x800 by default unless a call sets
        // its own size.
        mBitmapUtils.configDefaultBitmapMaxSize(new BitmapSize(480, 800));
        mBitmapUtils.configDefaultLoadFailedImage(R.drawable.img_default_06);
        mBitmapUtils.configDefaultLoadingImage(R.drawable.img_default_06);
        mRequest = new Request();
        File directory = new File(DIRECTORY_PATH);
        if(!directory.exists()){
            // If the directory cannot be created, the failure is only logged and startup
            // continues.
            if(!directory.mkdirs()){
                L.e("创建文件夹失败");
            }
        }
        updateDownloadModelState();
        // Wi-Fi state is read once at startup; later network changes take effect only through
        // setWifiEnvironment.
        setWifiEnvironment(T.wifiIsConnected());
    }

    /**
     * 当前网络状态
     */
    public void setWifiEnvironment(boolean isWifiEnv) {
        this.isWifiEnv = isWifiEnv;
    }

    /**
     * 是否在Wifi环境
     */
    public boolean isWifiEnvironment() {
        return isWifiEnv;
    }

    /**
     * Loads every saved download and rewrites any in the start or loading state to stopped, saving
     * each change. Because this runs at startup, entries left mid-download by an earlier process
     * show as stopped; entries in other states are left as they are.
     */
    public void updateDownloadModelState(){
        List<DownloadModel> list = DatabaseHelper.findAll(DownloadModel.class);
        for(DownloadModel downloadModel : list){
            switch (downloadModel.getState()) {
                case DownloadService.STATE_START:
                case DownloadService.STATE_LOADING:
                    downloadModel.setState(DownloadService.STATE_STOP);
                    DatabaseHelper.saveOrUpdate(downloadModel);
                    break;
            }
        }
    }

    public static String getApplicationDirectory(){
        return DIRECTORY_PATH;
    }

    public Request getRequest() {
        return mRequest;
    }

    public BitmapUtils getBitmapUtils(){
        return mBitmapUtils;
    }

    public DbUtils getDatabase() {
        return mDatabase;
    }

    public static App getInstance() {
        return mInstance;
    }

    /**
     * Returns 0 when the package lookup throws NameNotFoundException.
     */
    public static int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 适配器中快速获取View
     */
    public static View getView(int layout) {
        // Inflates with a null parent, so layout parameters on the layout's root element are not
        // applied.
        return LayoutInflater.from(getInstance()).inflate(layout, null);
    }

    /**
     * 当前毫秒数
     */
    public static long currentTimeMillis() {
        return RemoteDate.currentTimeMillis();
    }

}
