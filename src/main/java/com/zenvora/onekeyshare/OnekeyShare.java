/*
 * Collects share content through setters. show then either shares at once to the platform set by
 * setPlatform, or opens a dialog listing five fixed platforms and shares to the one tapped. share
 * copies the content fields into a ShareSDK ShareParams, fetches the named Platform, attaches the
 * callback and calls share. Fields are read only when share runs, which in the dialog case is at
 * the tap.
 */
package com.zenvora.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/**
 * 快捷分享: shares straight to the set platform, otherwise lets the user pick one from a list.
 */
public class OnekeyShare {
    /**
     * The dialog rows are these names in this order, so the tapped index maps straight back to a
     * platform name.
     */
    private static final String[] PLATFORMS = {SinaWeibo.NAME, QZone.NAME, QQ.NAME, Wechat.NAME,
            WechatMoments.NAME};

    private String title;
    private String titleUrl;
    private String text;
    private String imageUrl;
    private String site;
    private String siteUrl;
    private String platform;
    private PlatformActionListener callback;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    /** There is no edit page to skip, so sharing is always silent. */
    public void setSilent(boolean silent) {
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void show(final Context context) {
        // A set platform skips the dialog; null, the default, shows the list.
        if (platform != null) {
            share(context, platform);
            return;
        }
        new AlertDialog.Builder(context).setItems(PLATFORMS, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's index into PLATFORMS, and the context captured from
                // show is reused for the share.
                share(context, PLATFORMS[which]);
            }
        }).show();
    }

    private void share(Context context, String name) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(title);
        sp.setTitleUrl(titleUrl);
        sp.setText(text);
        sp.setImageUrl(imageUrl);
        sp.setSite(site);
        sp.setSiteUrl(siteUrl);
        Platform plat = ShareSDK.getPlatform(context, name);
        // The listener is attached on every share, so each share reports to the callback held at
        // that moment, which may be null.
        plat.setPlatformActionListener(callback);
        plat.share(sp);
    }
}
