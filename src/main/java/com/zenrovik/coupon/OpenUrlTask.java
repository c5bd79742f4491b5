package com.zenrovik.coupon;

import android.content.Intent;
import android.net.Uri;

/**
 * 打开外部链接的任务。
 * <p>
 * 以 ACTION_VIEW 意图在页面之外打开页面传来的 URL。
 */
public class OpenUrlTask implements Runnable {

    /** 引用的 JsBridge 实例 */
    public final CouponActivity.JsBridge activity;

    /** 要打开的 URL */
    public final String url;

    public OpenUrlTask(CouponActivity.JsBridge activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        DeviceUtils.safeStartActivity(activity.couponActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
