/*
 * Static helpers that gather the fields of a signed attribution request. Most of them delegate to
 * the coupon package's DeviceUtils or read WudiAttribution's context, so that context must be set
 * first.
 */
package com.zenrovik.attribution;

import android.content.Context;

import com.zenrovik.coupon.DeviceUtils;

/**
 * Device and app details for the signed requests, read through WudiAttribution's context.
 */
class Utils {

    static String getAppsFlyerId(Context context) {
        return DeviceUtils.getAppsFlyerUid(context);
    }

    /** 0 when the package lookup fails. */
    static long getAppVersionCode() {
        try {
            // A null context throws a NullPointerException here, and the catch also turns that
            // into 0; the int versionCode widens to long.
            return WudiAttribution.getContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Throwable e) {
            return 0;
        }
    }

    static String getTimeZone() {
        return DeviceUtils.getTimeZoneId();
    }

    /** Seconds since the epoch. */
    static long getTimestamp() {
        // Integer division truncates, so 12999 ms gives 12.
        return System.currentTimeMillis() / 1000;
    }

    static String getPackageName() {
        // Throws a NullPointerException while WudiAttribution has no context.
        return WudiAttribution.getContext().getPackageName();
    }

    /** Lower-case hex MD5 of the UTF-8 bytes. */
    static String getStringMD5(String str) {
        return DeviceUtils.md5(str);
    }
}
