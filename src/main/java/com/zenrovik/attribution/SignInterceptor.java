/*
 * Signs outgoing GET requests and form-encoded POST requests before they are sent. Each request
 * gets timestamp, bundle_id and nonce added. Then a string is built of name=value pairs sorted by
 * this class's compare, with app_key placed last and the secret key appended at the end. The
 * upper-case MD5 of that string is sent as signature, together with app_key. Other methods and
 * non-form bodies pass through unchanged.
 */
package com.zenrovik.attribution;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class SignInterceptor implements Interceptor, Comparator<String> {

    private static final String APP_KEY_NAME = "app_key";
    private final String app_key;
    private final String secret_key;

    SignInterceptor(String app_key, String secret_key) {
        this.app_key = app_key;
        this.secret_key = secret_key;
    }

    /**
     * Example: for ?a=1 the signed string is a=1&bundle_id=B&nonce=N&timestamp=T&app_key=K
     * followed directly by the secret with no separator. Parameter values are URL-encoded; app_key
     * is not.
     */
    private HttpUrl getSignUrl(HttpUrl url) throws Throwable {
        final String TIME_STAMP = "timestamp";
        final String BUNDLE_ID = "bundle_id";
        final String NONCE = "nonce";
        final String SIGNATURE = "signature";
        url = url.newBuilder()
                .addQueryParameter(TIME_STAMP, String.valueOf(Utils.getTimestamp()))
                .addQueryParameter(BUNDLE_ID, Utils.getPackageName())
                .addQueryParameter(NONCE, RandomString.randomString())
                .build();
        // Names come from a set, so a repeated parameter appears once, and queryParameter returns
        // its first value.
        ArrayList<String> pList = new ArrayList<>(url.queryParameterNames());
        Collections.sort(pList, this);
        pList.add(APP_KEY_NAME);
        StringBuilder result = new StringBuilder();
        int size = pList.size();
        for (int i = 0; i < size; i++) {
            String k = pList.get(i);
            if (TextUtils.equals(k, APP_KEY_NAME)) {
                result.append(k).append("=").append(app_key);
            } else {
                String v = url.queryParameter(k);
                if (v == null) {
                    continue;
                }
                result.append(k).append("=").append(URLEncoder.encode(v, "UTF-8"));
            }
            // The separator is decided by index against the full list size, and app_key is always
            // the final entry.
            if (i != size - 1) {
                result.append("&");
            }
        }
        result.append(secret_key);
        String sign = Utils.getStringMD5(result.toString()).toUpperCase();
        // app_key and signature are added after signing, so neither is in the signed string apart
        // from the fixed app_key pair placed last.
        return url.newBuilder()
                .addQueryParameter(APP_KEY_NAME, app_key)
                .addQueryParameter(SIGNATURE, sign)
                .build();
    }

    private FormBody postSignBody(FormBody oldBody) throws Throwable {
        FormBody.Builder builder = new FormBody.Builder();
        for (int i = 0; i < oldBody.size(); i++) {
            // Existing fields are copied in their encoded form so the new body does not encode
            // them a second time.
            builder.addEncoded(oldBody.encodedName(i), oldBody.encodedValue(i));
        }
        final String TIME_STAMP = "timestamp";
        final String BUNDLE_ID = "bundle_id";
        final String NONCE = "nonce";
        final String SIGNATURE = "signature";
        builder.add(TIME_STAMP, String.valueOf(Utils.getTimestamp()))
                .add(BUNDLE_ID, Utils.getPackageName())
                .add(NONCE, RandomString.randomString());

        FormBody body = builder.build();
        ArrayList<String> pList = new ArrayList<>();
        Map<String, String> pMap = new HashMap<>();

        for (int i = 0; i < body.size(); i++) {
            String name = body.name(i);
            pList.add(name);
            // For a repeated field name, the map keeps the last value while the name is listed
            // once per occurrence.
            pMap.put(name, body.value(i));
        }
        Collections.sort(pList, this);
        pList.add(APP_KEY_NAME);
        StringBuilder result = new StringBuilder();
        int size = pList.size();
        for (int i = 0; i < size; i++) {
            String k = pList.get(i);
            if (TextUtils.equals(k, APP_KEY_NAME)) {
                result.append(k).append("=").append(app_key);
            } else {
                String v = pMap.get(k);
                if (v == null) {
                    continue;
                }
                result.append(k).append("=").append(URLEncoder.encode(v, "UTF-8"));
            }
            if (i != size - 1) {
                result.append("&");
            }
        }
        result.append(secret_key);
        String sign = Utils.getStringMD5(result.toString()).toUpperCase();
        // Reuses the builder that already holds the original and added fields, appending app_key
        // and signature last.
        return builder.add(APP_KEY_NAME, app_key).add(SIGNATURE, sign).build();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String method = request.method();
        if ("GET".equalsIgnoreCase(method)) {
            try {
                // Any signing failure leaves the original request untouched, because request is
                // reassigned only after signing succeeds.
                HttpUrl url = getSignUrl(request.url());
                request = request.newBuilder().url(url).build();
            } catch (Throwable ignored) {
            }
        } else if ("POST".equalsIgnoreCase(method)) {
            RequestBody body = request.body();
            if (body instanceof FormBody) {
                try {
                    FormBody newBody = postSignBody((FormBody)body);
                    request = request.newBuilder().post(newBody).build();
                } catch (Throwable ignored) {
                }
            }
        }

        return chain.proceed(request);
    }

    /**
     * Orders by UTF-16 code unit and puts a prefix before any longer string, e.g. nonce before
     * nonce_x and Z before a. A null argument throws inside the try and yields 0.
     */
    @Override
    public int compare(String o1, String o2) {
        try {
            int len = Math.min(o1.length(), o2.length());
            for (int i = 0; i < len; i++) {
                char c1 = o1.charAt(i);
                char c2 = o2.charAt(i);
                if (c1 < c2) {
                    return -1;
                } else if (c1 > c2) {
                    return 1;
                }
            }
            return o1.length() > len ? 1 : o2.length() > len ? -1 : 0;
        } catch (Throwable ignored) {
        }
        return 0;
    }
}
