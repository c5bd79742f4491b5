/*
 * OkHttp interceptor that adds device and app parameters plus a signature to every GET query or
 * POST form, then attaches the stored authorization token as a header. The signed string is the
 * token, then the sorted key=value pairs joined by "&", then the secret given to the constructor,
 * all passed to DeviceUtils.sha1. The class is also the string comparator that fixes the sort
 * order, and OrderProcessor reuses it to check server signatures the same way.
 */
package com.zenrovik.coupon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP 签名拦截器
 * <p>
 * 对所有 WudiAPI 请求自动附加签名参数，确保服务端可以校验请求的合法性。
 * 签名算法：
 * <ol>
 *   <li>将请求参数按照 key 排序</li>
 *   <li>以 "key=value" 格式拼接，多个参数间以 "&" 连接</li>
 *   <li>前面拼接认证令牌，后面拼接 SDK 密钥</li>
 *   <li>对拼接后的字符串进行哈希</li>
 * </ol>
 * <p>
 * 自动附加的通用参数：
 * <ul>
 *   <li>{@code udid} — 设备唯一标识</li>
 *   <li>{@code idfa} — 广告标识符</li>
 *   <li>{@code af_id}</li>
 *   <li>{@code bundle_id} — 应用包名</li>
 *   <li>{@code app_version} — 应用版本号</li>
 *   <li>{@code sdk_version} — SDK 版本号</li>
 *   <li>{@code signature} — 签名值</li>
 * </ul>
 * <p>
 * 同时，如果已登录获得了认证令牌，会将其注入 authorization 头。
 */
public class SignInterceptor implements Interceptor, Comparator<String> {

    /** 签名时使用的 SDK 密钥 */
    public final String appSecret;

    /**
     * 构造签名拦截器
     * @param secret SDK 密钥，用于签名计算
     */
    public SignInterceptor(String secret) {
        // May be null when the instance serves only as a comparator, as in OrderProcessor.
        appSecret = secret;
    }

    /**
     * 参数名排序比较器（按字符逐位比较，区分大小写）
     */
    @Override
    public int compare(String o1, String o2) {
        try {
            // Compares UTF-16 char codes, so uppercase sorts before lowercase and a prefix sorts
            // first, e.g. "Zeta" < "alpha" and "app" < "app_version".
            int index, n = Math.min(o1.length(), o2.length());
            for (index = 0; index < n; index++) {
                char c1 = o1.charAt(index), c2 = o2.charAt(index);
                if (c1 < c2) {
                    return -1;
                } else if (c1 > c2) {
                    return 1;
                }
            }
            return Integer.compare(o1.length(), o2.length());
        } catch (Throwable e) {
            // A null argument throws inside the try, is logged, and compares as equal (0).
            CouponLogger.logException(e);
        }

        return 0;
    }

    /**
     * 拦截 HTTP 请求，添加签名参数和认证头
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String method = request.method();
        try {
            // Only GET and POST are signed. Other methods, and POST bodies that are not forms, go
            // out with just the header.
            if ("GET".equalsIgnoreCase(method)) {
                // GET 请求：将签名参数追加到 URL
                HttpUrl httpUrl = signUrl(request.url());
                request = request.newBuilder().url(httpUrl).build();
            } else if ("POST".equalsIgnoreCase(method)) {
                // POST 请求：将签名字段追加到表单中
                RequestBody body = request.body();
                if (body instanceof FormBody) {
                    FormBody formBody = signForm((FormBody) body);
                    request = request.newBuilder().post(formBody).build();
                }
            }
        } catch (Throwable e) {
            // A signing failure is logged and the request is sent unsigned instead of failing the
            // call.
            CouponLogger.logException(e);
        }

        // 注入认证令牌
        if (WudiCoupon.authorization != null) {
            // This runs after signing on the rebuilt request. No header is added until login
            // stores a token.
            request = request.newBuilder().addHeader("authorization", WudiCoupon.authorization).build();
        }

        return chain.proceed(request);
    }

    /**
     * 为 GET 请求的 URL 添加签名参数。
     * <p>
     * 添加的通用参数为：udid, idfa, af_id, bundle_id, app_version, sdk_version，最后追加 signature。
     * 签名计算：认证令牌 + 按 key 排序拼接的所有参数 + SDK 密钥，再做哈希。
     *
     * @param url 原始请求 URL
     * @return 添加签名后的 URL
     */
    private HttpUrl signUrl(HttpUrl url) {
        // 添加通用参数
        String af_id = DeviceUtils.getAppsFlyerUid(WudiCoupon.appContext);
        // The URL always carries af_id, blank when unknown, whereas signForm leaves the field out
        // in that case.
        if (af_id == null) {
            af_id = "";
        }

        // The common parameters are added before sorting, so they are signed along with the
        // caller's own query parameters.
        HttpUrl httpUrl = url.newBuilder()
                .addQueryParameter("udid", CouponPrefs.getUdid())
                .addQueryParameter("idfa", AdvertisingId.Holder.getAdvertisingId())
                .addQueryParameter("af_id", af_id)
                .addQueryParameter("bundle_id", WudiCoupon.getPackageName())
                .addQueryParameter("app_version", String.valueOf(DeviceUtils.getVersionName()))
                .addQueryParameter("sdk_version", String.valueOf(BuildConfig.VERSION_CODE))
                .build();

        // 按参数名排序
        List<String> keys = new ArrayList<>(httpUrl.queryParameterNames());
        Collections.sort(keys, SignInterceptor.this);

        // 构造签名源字符串
        StringBuilder builder = new StringBuilder(null != WudiCoupon.authorization ? WudiCoupon.authorization : "");
        // queryParameterNames is a set, so a repeated name is signed once, using queryParameter's
        // first value. With only a=1 and b=2, token T and secret S, the source is "Ta=1&b=2S".
        for (int i = 0, n = keys.size(); i < n; ++i) {
            String key = keys.get(i);
            String value = httpUrl.queryParameter(key);
            // A name that was added with no value returns null here and is left out of the signed
            // string.
            if (value == null) {
                continue;
            }
            builder.append(key).append("=").append(value);
            if (i != (n - 1)) {
                builder.append("&");
            }
        }
        // 拼接 SDK 密钥后做哈希
        builder.append(appSecret);
        String signature = DeviceUtils.sha1(builder.toString());
        // 添加签名参数
        return httpUrl.newBuilder().addQueryParameter("signature", signature).build();
    }

    /**
     * 为 POST 请求的表单体添加签名字段。
     * <p>
     * 重新构建 FormBody，加入通用参数后对字段名排序，
     * 以认证令牌为前缀拼接 key=value，再拼接 SDK 密钥后做哈希。
     *
     * @param body 原始表单体
     * @return 添加签名字段后的表单体
     */
    private FormBody signForm(FormBody body) {
        // 复制原有字段
        FormBody.Builder formBuilder = new FormBody.Builder();
        for (int i = 0; i < body.size(); ++i) {
            // Fields are copied in encoded form so the original values are not encoded a second
            // time.
            formBuilder.addEncoded(body.encodedName(i), body.encodedValue(i));
        }

        // 添加通用参数
        formBuilder.add("udid", CouponPrefs.getUdid());
        formBuilder.add("idfa", AdvertisingId.Holder.getAdvertisingId());
        String af_id = DeviceUtils.getAppsFlyerUid(WudiCoupon.appContext);
        if (null != af_id) {
            formBuilder.add("af_id", af_id);
        }
        formBuilder.add("bundle_id", WudiCoupon.getPackageName());
        formBuilder.add("app_version", String.valueOf(DeviceUtils.getVersionName()));
        formBuilder.add("sdk_version", String.valueOf(BuildConfig.VERSION_CODE));

        // 构建最终的表单体并计算签名
        FormBody signBody = formBuilder.build();
        List<String> keys = new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        // name(i) and value(i) return decoded text, so the signature covers values as written,
        // e.g. "a b" rather than "a+b".
        for (int i = 0; i < signBody.size(); ++i) {
            String key = signBody.name(i);
            keys.add(key);
            params.put(key, signBody.value(i));
        }

        // 按键名排序
        Collections.sort(keys, SignInterceptor.this);
        // 拼接签名源字符串
        StringBuilder builder = new StringBuilder(null != WudiCoupon.authorization ? WudiCoupon.authorization : "");
        for (int i = 0, n = keys.size(); i < n; ++i) {
            String key = keys.get(i);
            String value = params.get(key);
            if (value == null) {
                continue;
            }
            builder.append(key).append("=").append(value);
            if (i != (n - 1)) {
                builder.append("&");
            }
        }
        // 拼接 SDK 密钥后做哈希，追加 signature 字段
        builder.append(appSecret);
        String signature = DeviceUtils.sha1(builder.toString());
        // The signature is added to the same builder after build(), so the final form holds the
        // original fields, then the common ones, then signature last.
        formBuilder.add("signature", signature);
        return formBuilder.build();
    }
}
