/*
 * Persists the advertising ID under one key of a private preferences file. Reads and writes go
 * through WudiAttribution's context, so they only work after init has set that context.
 */
package com.zenrovik.attribution;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored advertising ID, in SharedPreferences through WudiAttribution's context.
 */
class WudiPre {

    private static final String PREFS_NAME = "wudi_attribution";
    private static final String ADVERTISING_ID = "advertising_id";

    private static SharedPreferences preferences() {
        return WudiAttribution.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** null when no id has been stored yet. */
    static String getAdvertisingId() {
        return preferences().getString(ADVERTISING_ID, null);
    }

    static void setAdvertisingId(String advertisingId) {
        // apply() writes to disk in the background, but a read right after already sees the new
        // value in memory.
        preferences().edit().putString(ADVERTISING_ID, advertisingId).apply();
    }
}
