/*
 * Gives the attribution code one lazily built advertising-ID source. Holder.create builds a
 * GoogleAdvertisingId from WudiAttribution's context, and Holder.getAdvertisingTrackingId reads
 * through it. Until create has succeeded, reads give an empty string.
 */
package com.zenrovik.attribution;

import android.content.Context;

interface AdvertisingId {
    class Holder {
        static AdvertisingId instance;

        /**
         * Builds the single instance from WudiAttribution's context. Blocks while the id is read,
         * so call it off the main thread.
         */
        static void create() {
            synchronized (Holder.class) {
                // Checked inside the lock so that concurrent callers build only one instance; a
                // null context leaves instance null, so a later call can try again.
                if (instance == null) {
                    Context context = WudiAttribution.getContext();
                    if (context != null) {
                        instance = new GoogleAdvertisingId(context);
                    }
                }
            }
        }

        static String getAdvertisingTrackingId() {
            final AdvertisingId impl = instance;
            return impl != null ? impl.getAdvertisingTrackingId() : "";
        }
    }

    String getAdvertisingTrackingId();

    boolean isLimitedAdTracking();
}
