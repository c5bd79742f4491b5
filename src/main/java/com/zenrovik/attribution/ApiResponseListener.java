/*
 * The callback interface for the results of WudiAttribution's network calls.
 */
package com.zenrovik.attribution;

/**
 * Handed in by the host app: each call's outcome on the init thread's looper, by method name.
 */
public interface ApiResponseListener {
    void onApiResponse(String method, boolean success, String data);
}
