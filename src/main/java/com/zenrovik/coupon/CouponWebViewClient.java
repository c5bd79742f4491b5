/*
 * Overrides nothing, so every WebView callback keeps WebViewClient's default behaviour. The
 * activity is stored as a public final reference for other code to reach.
 */
package com.zenrovik.coupon;

import android.webkit.WebViewClient;

/**
 * 优惠券 WebView 的{@code WebViewClient}。
 * <p>
 * 设置后页面内的链接在本 WebView 中打开，而不是交给外部浏览器。
 */
public class CouponWebViewClient extends WebViewClient {

    public final CouponActivity activity;

    /**
     * 构造 CouponWebViewClient。
     *
     * @param activity 所属的 {@code CouponActivity} 实例
     */
    public CouponWebViewClient(CouponActivity activity) {
        super();
        this.activity = activity;
    }
}
