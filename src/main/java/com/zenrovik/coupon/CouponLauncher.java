package com.zenrovik.coupon;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.safedk.android.utils.Logger;

public final class CouponLauncher implements Runnable {

    public final String baseUrl;
    public final String authorization;
    public final String sdkKey;

    public CouponLauncher(String baseUrl, String authorization, String sdkKey) {
        this.baseUrl = baseUrl;
        this.authorization = authorization;
        this.sdkKey = sdkKey;
    }

    @Override
    public void run() {
        if (WudiCoupon.initialized.get()) {
            try {
                final String goUrl = ApiClient.buildGoUrl(baseUrl, authorization, sdkKey);
                if (goUrl != null) {
                    final Intent intent = new Intent(WudiCoupon.appContext, CouponActivity.class);
                    if (WudiCoupon.cashInfo != null) {
                        intent.putExtra("title", WudiCoupon.cashInfo.optString("title", "COUPONS"));

                        if (WudiCoupon.cashInfo.has("topBarHeight")) {
                            intent.putExtra("topBarHeight", WudiCoupon.cashInfo.optInt("topBarHeight"));
                        }

                        if (WudiCoupon.cashInfo.has("topBarColor")) {
                            intent.putExtra("topBarColor", DeviceUtils.parseColor(WudiCoupon.cashInfo.optString("topBarColor")));
                        }

                        if (WudiCoupon.cashInfo.has("closeSize")) {
                            intent.putExtra("closeSize", WudiCoupon.cashInfo.optInt("closeSize"));
                        }

                        if (WudiCoupon.cashInfo.has("closeColor")) {
                            intent.putExtra("closeColor", DeviceUtils.parseColor(WudiCoupon.cashInfo.optString("closeColor")));
                        }

                        if (WudiCoupon.cashInfo.has("titleColor")) {
                            intent.putExtra("titleColor", DeviceUtils.parseColor(WudiCoupon.cashInfo.optString("titleColor")));
                        }

                        if (WudiCoupon.cashInfo.has("titleSize")) {
                            intent.putExtra("titleSize", WudiCoupon.cashInfo.optInt("titleSize"));
                        }

                        if (WudiCoupon.cashInfo.has("progressBgColor")) {
                            intent.putExtra("progressBgColor", DeviceUtils.parseColor(WudiCoupon.cashInfo.optString("progressBgColor")));
                        }

                        if (WudiCoupon.cashInfo.has("progressColor")) {
                            intent.putExtra("progressColor", DeviceUtils.parseColor(WudiCoupon.cashInfo.optString("progressColor")));
                        }

                        if (WudiCoupon.cashInfo.has("progressHeight")) {
                            intent.putExtra("progressHeight", WudiCoupon.cashInfo.optInt("progressHeight"));
                        }
                    }

                    //Data
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(goUrl));
                    //Start
                    startActivitySafely(WudiCoupon.appContext, intent);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

}
