/*
 * Receives the outcome of an asynchronous HTTP call tagged with an API key and reports it twice
 * through WudiAttribution: once to the shared dispatcher and once to the listener given at
 * construction. A failure reports false with an empty body.
 */
package com.zenrovik.attribution;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

class ApiCallback implements Callback {

    private final String key;
    private final ApiResponseListener mListener;

    ApiCallback(String api, ApiResponseListener listener) {
        key = api;
        mListener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        WudiAttribution.dispatchApiResponse(key, false, "");
        WudiAttribution.dispatchApiResponse(mListener, key, false, "");
        try {
            Log.e("WudiAttribution", call.request().url().toString());
        } catch (Throwable ignored) {
        }
        e.printStackTrace();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        boolean isSuccessful = false;
        String body = "";
        try (ResponseBody rb = response.body()) {
            isSuccessful = rb != null && response.isSuccessful();
            if (isSuccessful) {
                body = rb.string();
            }
        } finally {
            // These run in finally, so both dispatches happen even when reading the body throws.
            // In that case the body stays empty and the success flag keeps the value already set.
            WudiAttribution.dispatchApiResponse(key, isSuccessful, body);
            WudiAttribution.dispatchApiResponse(mListener, key, isSuccessful, body);
        }
    }
}
