/*
 * Declares an advertising id source and a Holder that lazily builds one GoogleAdvertisingId from
 * WudiCoupon.appContext. The static readers return defaults until getInstance has created it.
 */
package com.zenrovik.coupon;

import android.content.Context;

public interface AdvertisingId {
    static class Holder {
        public static AdvertisingId instance;
        /**
         * Creation happens under the class lock, so concurrent callers build only one instance.
         * While appContext is null it returns null and tries again on the next call.
         */
        public static AdvertisingId getInstance() {
            synchronized (Holder.class) {
                if (instance == null) {
                    Context context = WudiCoupon.appContext;
                    if (context != null) {
                        instance = new GoogleAdvertisingId(context);
                    }
                }
            }
            return instance;
        }

        /**
         * Reads instance once without creating it. Before getInstance succeeds, this returns an
         * empty string and isLimitAdTrackingEnabled returns false.
         */
        public static String getAdvertisingId() {
            final AdvertisingId impl = instance;
            return impl != null ? impl.getAdvertisingId() : "";
        }

        public static boolean isLimitAdTrackingEnabled() {
            final AdvertisingId impl = instance;
            return impl != null ? impl.isLimitAdTrackingEnabled() : false;
        }
    }

    String getAdvertisingId();
    boolean isLimitAdTrackingEnabled();

}
