/*
 * Public data holder for one custom share item: logo, label and click listener.
 */
package com.zenvora.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

/**
 * 自定义的快捷分享列表项
 */
public class CustomerLogo {
    public Bitmap logo;
    public String label;
    public View.OnClickListener listener;

}
