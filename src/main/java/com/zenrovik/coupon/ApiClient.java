/*
 * Wraps the coupon server's HTTP endpoints as blocking static calls. Each call builds a form or a
 * URL, sends it through a fresh OkHttp client that carries a SignInterceptor, and reduces the JSON
 * reply to a success flag by checking that code is 0. login() fills shared WudiCoupon state
 * (authorization, serverUserId, wallets, phone, style), and later calls read that state: the
 * interceptor's header, buildGoUrl's user_id and the wallet snapshots all depend on it. Listener
 * methods do their network work on the calling thread and then hand the result to
 * WudiCoupon.postToMain. Order arrays from the server go on to ProcessOrdersTask.
 */
package com.zenrovik.coupon;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WudiCoupon API 客户端
 * <p>
 * 提供与优惠券服务端交互的所有 HTTP 接口，包括登录认证、支付上报、
 * 提现相关操作等。请求通过 {@link SignInterceptor} 自动签名。
 */
public class ApiClient {

    // ========== 日志标签 ==========

    /** API 相关日志的 TAG */
    public static final String TAG = "ApiService";

    // ========== API 地址 ==========

    /** 调试模式下使用的地址 */
    public static final String DEBUG_BASE_URL = "https://api.debug.example/";

    /** 非调试模式下使用的地址 */
    public static final String RELEASE_BASE_URL = "https://api.release.example/";

    // ========== API 路径 ==========

    /** 游客登录 */
    public static final String PATH_GUEST_LOGIN = "api/user/guest";

    /** 跳转接口 */
    public static final String PATH_GO = "api/user/go";

    /** 支付上报 */
    public static final String PATH_PAY = "api/pay";

    /** 退款上报 */
    public static final String PATH_RETURN = "api/return";

    /** 提现列表 */
    public static final String PATH_CASH_LIST = "api/cash/list";

    /** 发起提现 */
    public static final String PATH_CASH_START = "api/cash/start";

    /** 提交提现 */
    public static final String PATH_CASH_COMMIT = "api/cash/commit";

    /** 提现历史记录 */
    public static final String PATH_CASH_HISTORY = "api/cash/history";

    /** 异步任务执行器 */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * 游客登录
     * <p>
     * 提交用户信息，获取认证令牌及相关数据（钱包列表、订单、样式等）。
     *
     * @return 登录成功返回 {@code true}；网络错误或服务端错误返回 {@code false}
     */
    public static boolean login() {
        // These are the form fields for the guest endpoint. An empty or null mode falls back to
        // "default", so the mode field is always sent.
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", WudiCoupon.userId);
        params.put("device_info", DeviceUtils.getDeviceInfoJson());
        params.put("sub_bundle_id", WudiCoupon.getHostPackageName());
        params.put("timezone", TimeZone.getDefault().getID());
        params.put("language", DeviceUtils.getLocale());
        params.put("mode", TextUtils.isEmpty(WudiCoupon.mode) ? "default" : WudiCoupon.mode);

        // postJson returns null for a transport failure, a non-2xx status or a body that cannot be
        // parsed. All three end in the same "login error" branch.
        JSONObject response = postJson(PATH_GUEST_LOGIN, params);
        if (response == null) {
            CouponLogger.logError(TAG, "login error.");
            return false;
        }

        // optInt with no default gives 0 when "code" is missing, so such a reply passes this
        // check. The cash methods pass -1 as the default instead.
        int code = response.optInt("code");
        if (code != 0) {
            CouponLogger.logError(TAG, "login failed. code:" + code);
            return false;
        }

        // A success code without a data object still fails login, and in that case no WudiCoupon
        // field is changed.
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            return false;
        }

        // 保存认证令牌
        WudiCoupon.authorization = data.optString("authorization");
        // 保存服务端返回的用户 ID
        WudiCoupon.serverUserId = data.optString("user_id");
        CouponLogger.logDebug(TAG, "login success. userId:" + WudiCoupon.serverUserId);

        // 延迟 200ms 处理订单
        JSONArray orders = data.optJSONArray("orders");
        // Orders are posted to ProcessOrdersTask with a 200 ms delay rather than processed here,
        // so login returns without waiting for them. A missing array skips this step.
        if (orders != null) {
            WudiCoupon.postToMainDelayed(new ProcessOrdersTask(orders), 200L);
        }

        // 保存钱包、手机号、国家码及样式数据
        WudiCoupon.currencyList = data.optJSONArray("wallets");
        // optString gives "" for a missing key, so phone and countryCode become empty strings.
        // optJSONArray and optJSONObject give null, so currencyList and style become null.
        WudiCoupon.phone = data.optString("phone");
        WudiCoupon.countryCode = data.optString("country_code");
        WudiCoupon.style = data.optJSONObject("style");
        return true;
    }

    /**
     * 获取基础地址
     * <p>
     * 调试模式下使用调试地址，否则使用正式地址。
     *
     * @return 基础地址，以 "/" 结尾
     */
    public static String getBaseUrl() {
        // Every URL in this class starts from this value, so this one flag picks the server for
        // all requests.
        if (CouponLogger.debugEnabled) {
            return DEBUG_BASE_URL;
        }

        return RELEASE_BASE_URL;
    }

    /**
     * 构造 GET 跳转 URL
     * <p>
     * 拼接参数：钱包信息 + 自定义参数 + 用户 ID + 包名。
     *
     * @param wallets 钱包参数值
     * @param field   自定义参数字段名
     * @param value   自定义参数值
     * @return 完整的跳转 URL，构造失败返回 null
     */
    public static String buildGoUrl(String wallets, String field, String value) {
        // HttpUrl.parse returns null for a malformed base, and that is the only path to the null
        // return. The builder percent-encodes query values. For example, wallets=a, field=f and
        // value=v give .../api/user/go?wallets=a&f=v&user_id=...&bundle_id=....
        HttpUrl parsed = HttpUrl.parse(getBaseUrl());
        if (parsed != null) {
            return parsed.newBuilder()
                    .addPathSegments(PATH_GO)
                    .addQueryParameter("wallets", wallets)
                    .addQueryParameter(field, value)
                    .addQueryParameter("user_id", WudiCoupon.serverUserId)
                    .addQueryParameter("bundle_id", WudiCoupon.getPackageName())
                    .build()
                    .toString();
        }
        return null;
    }

    /**
     * 发送 GET JSON 请求
     * <p>
     * 返回解析后的 JSON 对象；解析失败或网络错误返回 null。
     *
     * @param path 相对路径（拼接到基础地址之后）
     * @return 解析后的 JSON 对象，失败返回 null
     */
    public static JSONObject getJson(String path) {
        // Plain concatenation works because the base ends with "/" and no path constant starts
        // with one, e.g. base + "api/cash/list".
        String requestUrl = String.format("%s%s", getBaseUrl(), path);
        CouponLogger.logDebug(TAG, requestUrl);

        Request request = new Request.Builder()
                .url(requestUrl)
                .get()
                .build();

        // A new client is built for each call, so the interceptor always gets the current
        // WudiCoupon.sdkKey. The interceptor adds the common parameters, the signature and the
        // authorization header before the request goes out.
        Call call = new OkHttpClient.Builder()
                .addInterceptor(new SignInterceptor(WudiCoupon.sdkKey))
                .build().newCall(request);

        // execute() blocks the caller. try-with-resources closes the response on every path,
        // including the null returns.
        try (Response response = call.execute()) {
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body != null) {
                    // body.string() reads the whole reply. A body that is not a JSON object
                    // throws, the exception is logged below, and the method returns null.
                    return new JSONObject(body.string());
                }
            }
        } catch (Throwable e) {
            // Catching Throwable folds IO, JSON and runtime errors into one null result, which
            // callers treat as failure.
            CouponLogger.logException(e);
        }
        return null;
    }

    /**
     * 发送 POST 表单请求
     * <p>
     * 使用表单形式提交参数，返回解析后的 JSON 对象；
     * 解析失败或网络错误返回 null。
     *
     * @param path   相对路径
     * @param params 请求参数键值对
     * @return 解析后的 JSON 对象，失败返回 null
     */
    public static JSONObject postJson(String path, Map<String, String> params) {
        String requestUrl = String.format("%s%s", getBaseUrl(), path);
        CouponLogger.logDebug(TAG, requestUrl);

        // 构造表单请求体
        FormBody.Builder builder = new FormBody.Builder();
        // HashMap iteration order is unspecified. That is harmless because SignInterceptor sorts
        // the field names before signing.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        RequestBody body = builder.build();
        Request request = new Request.Builder()
                .url(requestUrl)
                .post(body)
                .build();

        Call call = new OkHttpClient.Builder()
                .addInterceptor(new SignInterceptor(WudiCoupon.sdkKey))
                .build()
                .newCall(request);

        try (Response response = call.execute()) {
            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    return new JSONObject(responseBody.string());
                }
            }
        } catch (Throwable e) {
            CouponLogger.logException(e);
        }

        return null;
    }

    // ========== 提现 API ==========

    /**
     * 获取提现历史记录
     * <p>
     * 请求成功时 data 为服务端返回的 data 字段字符串，
     * 失败时 success 为 false。
     *
     * @param listener 响应回调
     */
    public static void getCashHistory(ApiResponseListener listener) {
        // The GET blocks on the caller's thread, and the outcome is then posted to the main
        // thread. On failure the listener gets "" rather than null.
        JSONObject jsonResponse = getJson(PATH_CASH_HISTORY);
        boolean success = jsonResponse != null
                && (jsonResponse.optInt("code", -1) == 0);

        String formattedResponse = success ? jsonResponse.optString("data") : "";
        WudiCoupon.postToMain(new ApiResultTask(listener, success, formattedResponse));
    }

    /**
     * 上报支付结果
     *
     * @param transId 交易 ID
     * @param success 是否成功（1 或 0）
     * @param balance 当前余额
     */
    public static void reportPay(String transId, int success, String balance) {
        // success arrives as 1 or 0 and is sent as text, e.g. "1". The server's answer is only
        // logged, never returned to the caller.
        HashMap<String, String> map = new HashMap<>();
        map.put("trans_id", transId);
        map.put("success", String.valueOf(success));
        map.put("currency_amount", String.valueOf(balance));

        JSONObject resultJson = postJson(PATH_PAY, map);
        String result = (resultJson != null
                && (resultJson.optInt("code") == 0))
                ? "pay success."
                : "pay failure.";
        CouponLogger.logDebug(TAG, result);
    }

    /**
     * 上报退款结果
     *
     * @param transId 交易 ID
     * @param success 是否成功（1 或 0）
     * @param balance 当前余额
     */
    public static void reportReturn(String transId, int success, String balance) {
        HashMap<String, String> map = new HashMap<>();
        map.put("trans_id", transId);
        map.put("success", String.valueOf(success));
        map.put("currency_amount", String.valueOf(balance));

        // Same flow as reportPay, using the return endpoint.
        JSONObject resultJson = postJson(PATH_RETURN, map);
        String result = (resultJson != null
                && (resultJson.optInt("code") == 0))
                ? "return success."
                : "return failure.";
        CouponLogger.logDebug(TAG, result);
    }

    // ========== 提现 API ==========

    /**
     * 开始提现流程
     * <p>
     * 向服务端提交电话号码，同时上报当前用户各钱包的余额。
     *
     * @param phoneNumber 用户手机号
     * @param listener    响应回调
     */
    public static void startCash(String phoneNumber, ApiResponseListener listener) {
        // The phone is always sent. The wallets field is added only when login stored a wallet
        // list.
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phoneNumber);

        // 查询并上报当前用户各钱包的余额
        if (WudiCoupon.currencyList != null) {
            // Maps each wallet name to the balance that sdkHandler reports, e.g. two wallets give
            // {"gold":"10","gem":"3"}. Entries with no name, or whose balance lookup throws, are
            // left out instead of failing the request.
            JSONObject wallets = new JSONObject();
            for (int i = 0; i < WudiCoupon.currencyList.length(); i++) {
                JSONObject jsonObject = WudiCoupon.currencyList.optJSONObject(i);
                if (jsonObject != null) {
                    String name = jsonObject.optString("name");
                    if (!TextUtils.isEmpty(name)) {
                        try {
                            String value = WudiCoupon.sdkHandler.getBalance(name);
                            wallets.put(name, value);
                        } catch (Throwable e) {
                            // ignore
                        }
                    }
                }
            }
            params.put("wallets", wallets.toString());
        }

        JSONObject jsonResponse = postJson(PATH_CASH_START, params);
        // A null reply and a missing code both become -1. That value reaches the listener as text
        // alongside the success flag.
        int code = (jsonResponse != null) ? jsonResponse.optInt("code", -1) : -1;
        boolean success = code == 0;

        // jsonResponse cannot be null here, because success requires code 0 and that requires a
        // reply.
        String formattedResponse = success ? jsonResponse.optString("data") : "";
        WudiCoupon.postToMain(new CashStartResultTask(listener, success, formattedResponse, String.valueOf(code)));
    }

    /**
     * 提交提现请求
     * <p>
     * 提交手机号、地址、验证码、商品 ID 等信息。
     * 成功时会处理返回的订单数组。
     *
     * @param phoneNumber 用户手机号
     * @param address     用户地址
     * @param code        验证码
     * @param goodId      商品 ID
     * @param listener    响应回调
     */
    public static void commitCash(String phoneNumber, String address, String code, String goodId, ApiResponseListener listener) {
        // Takes the same wallet balance snapshot as startCash, read just before the commit request
        // is sent.
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phoneNumber);
        params.put("address", address);
        params.put("code", code);
        params.put("good_id", goodId);

        // 查询并上报当前用户各钱包的余额
        if (WudiCoupon.currencyList != null) {
            JSONObject wallets = new JSONObject();
            for (int i = 0; i < WudiCoupon.currencyList.length(); i++) {
                JSONObject jsonObject = WudiCoupon.currencyList.optJSONObject(i);
                if (jsonObject != null) {
                    String name = jsonObject.optString("name");
                    if (!TextUtils.isEmpty(name)) {
                        try {
                            String value = WudiCoupon.sdkHandler.getBalance(name);
                            wallets.put(name, value);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            params.put("wallets", wallets.toString());
        }

        JSONObject responseJson = postJson(PATH_CASH_COMMIT, params);
        // As in startCash, -1 stands for no reply or no code.
        int resultCode = (responseJson != null) ? responseJson.optInt("code", -1) : -1;
        boolean success = resultCode == 0;

        // 成功时处理返回的订单数据
        if (success) {
            // On a successful commit, any orders in the reply are posted for processing before the
            // listener result is posted.
            JSONObject data = responseJson.optJSONObject("data");
            if (data != null) {
                JSONArray orders = data.optJSONArray("orders");
                WudiCoupon.postToMain(new ProcessOrdersTask(orders));
            }
        }

        // Unlike the other listener calls, the payload here is the result code as text, e.g. "0"
        // on success or "-1" when no reply came.
        WudiCoupon.postToMain(new ApiResultTask(listener, success, String.valueOf(resultCode)));
    }

    /**
     * 获取提现列表
     * <p>
     * 请求成功时 data 为服务端返回的 data 字段字符串。
     *
     * @param listener 响应回调
     */
    public static void getCashList(ApiResponseListener listener) {
        // Same shape as getCashHistory, using the list endpoint.
        JSONObject responseJson = getJson(PATH_CASH_LIST);
        boolean success = responseJson != null
                && (responseJson.optInt("code", -1) == 0);

        String data = success ? responseJson.optString("data") : "";
        WudiCoupon.postToMain(new ApiResultTask(listener, success, data));
    }
}
