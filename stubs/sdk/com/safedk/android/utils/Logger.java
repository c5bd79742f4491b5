// Stand-in for SafeDK's Logger, which SafeDK's build step injects into a host app. Not SafeDK's
// code: only the call the library makes, writing to Android's log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
