/*
 * Launches whatever URL the page passed, using the JsBridge's couponActivity as the context, from
 * the thread that runs the task. DeviceUtils.safeStartActivity does the launch. CouponTest expects
 * an ACTION_VIEW intent whose data is exactly the parsed URL.
 */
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
    public final CouponActivity.JsBridge bridge;

    /** 要打开的 URL */
    public final String url;

    public OpenUrlTask(CouponActivity.JsBridge bridge, String url) {
        this.bridge = bridge;
        this.url = url;
    }

    @Override
    public void run() {
        DeviceUtils.safeStartActivity(bridge.couponActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
