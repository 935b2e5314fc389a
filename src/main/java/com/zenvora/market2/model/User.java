/*
 * Keeps one process-wide record of the logged-in account and its login state. login sends a
 * user-changed broadcast, then either saves the raw login JSON with an autoLogin flag in the
 * private preferences file "User" or clears that file. It then copies the bean's fields into the
 * shared instance. getInstance rebuilds the instance from that saved JSON the first time it runs
 * in a process with a saved login. logout resets the fields, broadcasts the change and wipes both
 * the "User" file and SharedPreferencesHelper's data.
 */
package com.zenvora.market2.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zenvora.market2.App;
import com.zenvora.market2.receiver.GlobalReceiver;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.SharedPreferencesHelper;

import java.io.Serializable;

/**
 * 当前登陆的用户信息
 */
public final class User implements Serializable {

    private static final long serialVersionUID = 112957598117090548L;

    /**
     * 存储的文件名
     */
    private static final String FILENAME = "User";
    /**
     * Created eagerly and never replaced, so every static method reads, changes and returns this
     * same object.
     */
    private static final User mInstance = new User();

    /**
     * uid stays null until init runs, and getInstance uses that null as the sign that no restore
     * has been tried. logout sets it to "" rather than null, so getInstance does not read the
     * saved JSON again after a logout.
     */
    private String uid, name, avatar;
    private int score;
    private String level = "vip";
    private boolean isLogin = false;
    /**
     * Holds the last bean given to init. getUserInfo and putUserBean read it, and logout leaves it
     * in place.
     */
    private static UserBean mBean;

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    private User() {
        isLogin = false;
    }

    /**
     * A null context only skips the broadcast. The preferences are still written and the instance
     * is still filled from bean.
     */
    public static User login(Context context, UserBean bean, String json, boolean isAutoLogin) {
        if (context != null) {
            context.sendBroadcast(new Intent(GlobalReceiver.ACTION_ON_USER_CHANGED));
        }
        SharedPreferences.Editor editor = App.getInstance().getSharedPreferences(FILENAME,
                Context.MODE_PRIVATE).edit();
        // Without auto login the whole file is cleared, so a login saved earlier is not restored
        // on the next cold start.
        if (isAutoLogin) {// 如果是要保存登陆信息
            editor.putBoolean("autoLogin", true);
            editor.putString("json", json);
            editor.commit();
        } else {
            editor.clear().commit();
        }
        return init(bean);
    }

    /**
     * 用bean初始化用户
     *
     * @param bean
     * @return
     */
    private static User init(UserBean bean) {
        // Needs bean.getInfo() to be non-null, since every field is read from it.
        mBean = bean;
        mInstance.isLogin = true;
        mInstance.uid = bean.getInfo().getUid();
        mInstance.name = bean.getInfo().getUsername();
        mInstance.level = bean.getInfo().getLevel();
        mInstance.avatar = bean.getInfo().getHeadpic();
        mInstance.score = bean.getInfo().getScore();
        return mInstance;
    }

    /**
     * 退出登陆
     *
     * @param context
     * @return
     */
    public static User logout(Context context) {
        mInstance.isLogin = false;
        mInstance.uid = "";
        mInstance.name = null;
        mInstance.level = "vip";
        mInstance.avatar = null;
        // Unlike login, this needs a non-null context.
        context.sendBroadcast(new Intent(GlobalReceiver.ACTION_ON_USER_CHANGED));

        // 清除设置文件
        App.getInstance().getSharedPreferences(FILENAME, Context.MODE_PRIVATE).edit().clear().commit();
        // 清除SharedPreferencesHelper中保存的数据
        SharedPreferencesHelper.clearall(true);
        return mInstance;
    }

    public String getAvatar() {
        return avatar;
    }

    public static boolean isLogin() {
        return getInstance().isLogin;
    }

    /**
     * 登录返回的用户信息，未登录时为null
     */
    public static UserBean.UserInfo getUserInfo() {
        // The isLogin check comes first, so after logout this returns null even though mBean still
        // holds the old bean.
        return isLogin() ? mBean.getInfo() : null;
    }

    /**
     * 用户信息修改后保存，下次自动登录时使用
     */
    public static void putUserBean() {
        SharedPreferences sp = App.getInstance().getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        // Writes only when the last login chose auto login, so a session without it leaves nothing
        // on disk.
        if (sp.getBoolean("autoLogin", false)) {
            sp.edit().putString("json", new Gson().toJson(mBean)).commit();
        }
    }

    /**
     * For example, in a fresh process uid is null and the file has autoLogin=true. The JSON is
     * parsed and, if isSuccess holds, init fills uid and the other fields, so later calls skip
     * this block. If the parsed bean is not successful, uid stays null and every call reads the
     * preferences again.
     */
    public static User getInstance() {
        if (mInstance.uid == null) {
            SharedPreferences sp = App.getInstance().getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
            if (sp.getBoolean("autoLogin", false)) {
                UserBean bean = New.parse(sp.getString("json", ""), UserBean.class);
                if (bean.isSuccess()) {
                    init(bean);
                }
            }
        }
        return mInstance;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getLevel() {
        return level;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
