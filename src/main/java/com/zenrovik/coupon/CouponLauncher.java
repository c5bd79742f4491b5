/*
 * Runnable that opens CouponActivity for a go URL that ApiClient builds from the wallets, field
 * and value it holds. It does nothing unless WudiCoupon.initialized is set, and nothing when the
 * URL comes back null. Only the style keys present in WudiCoupon.style are copied into Intent
 * extras, so CouponActivity keeps its own defaults for the rest. Any exception while building or
 * starting is caught and printed, so a failure never reaches the caller.
 */
package com.zenrovik.coupon;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.safedk.android.utils.Logger;

public final class CouponLauncher implements Runnable {

    public final String wallets;
    public final String field;
    public final String value;

    public CouponLauncher(String wallets, String field, String value) {
        this.wallets = wallets;
        this.field = field;
        this.value = value;
    }

    @Override
    public void run() {
        if (WudiCoupon.initialized.get()) {
            try {
                final String goUrl = ApiClient.buildGoUrl(wallets, field, value);
                if (goUrl != null) {
                    final Intent intent = new Intent(WudiCoupon.appContext, CouponActivity.class);
                    if (WudiCoupon.style != null) {
                        // title is always set, falling back to COUPONS, which matches
                        // CouponActivity's own default.
                        intent.putExtra("title", WudiCoupon.style.optString("title", "COUPONS"));

                        if (WudiCoupon.style.has("topBarHeight")) {
                            intent.putExtra("topBarHeight", WudiCoupon.style.optInt("topBarHeight"));
                        }

                        if (WudiCoupon.style.has("topBarColor")) {
                            // Colour strings are converted to ints here because CouponActivity
                            // reads colours with getIntExtra. Sizes stay as plain dp or sp
                            // numbers.
                            intent.putExtra("topBarColor", DeviceUtils.parseColor(WudiCoupon.style.optString("topBarColor")));
                        }

                        if (WudiCoupon.style.has("closeSize")) {
                            intent.putExtra("closeSize", WudiCoupon.style.optInt("closeSize"));
                        }

                        if (WudiCoupon.style.has("closeColor")) {
                            intent.putExtra("closeColor", DeviceUtils.parseColor(WudiCoupon.style.optString("closeColor")));
                        }

                        if (WudiCoupon.style.has("titleColor")) {
                            intent.putExtra("titleColor", DeviceUtils.parseColor(WudiCoupon.style.optString("titleColor")));
                        }

                        if (WudiCoupon.style.has("titleSize")) {
                            intent.putExtra("titleSize", WudiCoupon.style.optInt("titleSize"));
                        }

                        if (WudiCoupon.style.has("progressBgColor")) {
                            intent.putExtra("progressBgColor", DeviceUtils.parseColor(WudiCoupon.style.optString("progressBgColor")));
                        }

                        if (WudiCoupon.style.has("progressColor")) {
                            intent.putExtra("progressColor", DeviceUtils.parseColor(WudiCoupon.style.optString("progressColor")));
                        }

                        if (WudiCoupon.style.has("progressHeight")) {
                            intent.putExtra("progressHeight", WudiCoupon.style.optInt("progressHeight"));
                        }
                    }

                    //Data
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The go URL becomes the Intent data, without which CouponActivity finishes at
                    // once. The NEW_TASK flag set just before is required because the start uses
                    // the application context rather than an Activity.
                    intent.setData(Uri.parse(goUrl));
                    //Start
                    startActivitySafely(WudiCoupon.appContext, intent);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns silently for a null intent; otherwise it logs a line and starts the intent from the
     * given context.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

}
