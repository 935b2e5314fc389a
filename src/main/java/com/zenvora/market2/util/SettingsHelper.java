/*
 * Holds two user settings, the Wi-Fi reminder and package deletion, in memory, and mirrors each
 * change into SharedPreferencesHelper under its key.
 */
package com.zenvora.market2.util;

public class SettingsHelper {

    public static final String KEY_PACKAGE = "deletePackage";
    public static final String KEY_WIFI = "wifiRemind";
    /**
     * Created eagerly when the class loads, so the constructor's preference reads happen then; the
     * stored defaults are true for wifiRemind and false for deletePackage.
     */
    public static SettingsHelper mInstance = new SettingsHelper();

    private boolean wifiRemind=true;
    private boolean deletePackage=false;
    private SettingsHelper() {
	wifiRemind=SharedPreferencesHelper.getBoolean(KEY_WIFI, true);
	deletePackage = SharedPreferencesHelper.getBoolean(KEY_PACKAGE, false);
    }

    
    public static SettingsHelper getInstance(){
	return mInstance;
    }

    public boolean isWifiRemind() {
        return wifiRemind;
    }

    public boolean isDeletePackage() {
        return deletePackage;
    }

    /**
     * wifi接口
     * @param wifiRemind
     */
    public void setWifiRemind(boolean wifiRemind) {
        // The field is set before storage, so getters return the new value at once.
        this.wifiRemind = wifiRemind;
        SharedPreferencesHelper.putBoolean(KEY_WIFI, wifiRemind);
    }

    
    /**
     * 删除安装包接口
     * @param deletePackage
     */
    public void setDeletePackage(boolean deletePackage) {
        this.deletePackage = deletePackage;
        SharedPreferencesHelper.putBoolean(KEY_PACKAGE, deletePackage);
    }
    
    
}
