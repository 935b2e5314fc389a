/*
 * Callback to adjust share parameters per platform before sharing.
 */
package com.zenvora.onekeyshare;

import cn.sharesdk.framework.Platform;

/**
 * 快捷分享内容自定义回调接口
 */
public interface ShareContentCustomizeCallback {
    public void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
