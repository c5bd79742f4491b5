/*
 * Chrome client for the coupon WebView. It mirrors page-load progress onto the owning
 * CouponActivity's progress bar and leaves JavaScript alerts to the default handling.
 */
package com.zenrovik.coupon;

import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * 优惠券 WebView 的{@code WebChromeClient}。
 * <p>
 * 本客户端处理进度条更新。
 */
public class CouponChromeClient extends WebChromeClient {
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return super.onJsAlert(view, url, message, result);
    }

    /**
     * 页面加载进度变化回调，更新原生进度条。
     * <p>
     * 当加载完成（100%）时隐藏进度条，否则显示并更新进度值。
     *
     * @param view        WebView 实例
     * @param newProgress 加载进度百分比（0-100）
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // The bar is read on every callback and may be null, in which case progress is ignored.
        // For example, 40 shows the bar at 40, and 100 sets it to GONE.
        ProgressBar progressBar = activity.progressBar;
        if (null != progressBar) {
            progressBar.setProgress(newProgress);
            progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        }
    }

    public final CouponActivity activity;

    /**
     * 构造 CouponChromeClient。
     *
     * @param activity 所属的 {@code CouponActivity} 实例，用于访问进度条 View
     */
    public CouponChromeClient(CouponActivity activity) {
        super();
        this.activity = activity;
    }
}
