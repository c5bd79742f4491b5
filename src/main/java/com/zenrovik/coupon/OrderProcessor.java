/*
 * Checks server-sent orders and applies each valid transaction through WudiCoupon.sdkHandler only
 * while no result is stored for it. The result is recorded under pay_<id> or return_<id> in the
 * persisted coupon data. A valid order must match the current user and this device's udid, and
 * must carry a hash built from its fields, the auth token and the SDK key. Every valid order, new
 * or repeated, is reported on ApiClient.EXECUTOR with its stored result and the current balance.
 * processOrders saves the data once, after the whole batch.
 */
package com.zenrovik.coupon;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单处理器。
 * <p>
 * 验证接收到的订单，并通过 {@code WudiCoupon.sdkHandler} 分发支付/退款事件。
 * 使用 {@link CouponPrefs} 中的持久化数据跟踪已处理的交易，防止重复处理。
 *
 * @see CouponPrefs#getCouponData()
 */
public class OrderProcessor {

    /** 模块标识 */
    public static final String ORDERS_KEY = "Orders";

    /**
     * 批量处理订单列表。
     * <p>
     * 遍历 JSON 数组中的每个订单对象，逐一验证和分发。
     * 处理完成后保存持久化数据。
     *
     * @param ordersJson 包含订单对象的 JSONArray
     */
    static public void processOrders(JSONArray ordersJson) {
        // Returning early on empty input also skips the save.
        if (ordersJson == null || ordersJson.length() == 0) {
            return;
        }

        // One data object is shared by every order and changed in place, so a duplicate trans_id
        // later in the same batch is already seen as handled. The single save after the loop
        // persists every new key.
        JSONObject data = CouponPrefs.getCouponData();
        for (int i = 0; i < ordersJson.length(); i++) {
            // optJSONObject gives null for entries that are not objects, and isValidOrder rejects
            // null.
            JSONObject order = ordersJson.optJSONObject(i);
            processOrder(order, data);
        }
        CouponPrefs.saveCouponData();
    }

    /**
     * 处理单条订单。
     * <p>
     * 首先验证订单，验证通过后根据 type 字段分发给支付或退款处理流程。
     * 支付和退款的结果都会提交到线程池上报服务端。
     *
     * @param order     订单 JSON 对象
     * @param couponData 持久化数据 JSON 对象，用于检测已处理的交易
     */
    static public void processOrder(JSONObject order, JSONObject couponData) {
        if (!isValidOrder(order)) {
            return;
        }

        try {
            String transId = order.optString("trans_id");
            String currency = order.optString("currency");
            // A missing price becomes 0.
            double total = order.optDouble("price", 0);
            String type = order.optString("type");

            // Orders without a trans_id are dropped, because the id is part of the stored key.
            if (TextUtils.isEmpty(transId)) {
                return;
            }

            if (TextUtils.equals(type, "pay")) {
                // Keys are prefixed by type, so a pay and a return with the same trans_id, e.g.
                // "T1", are tracked separately as pay_T1 and return_T1.
                String payKey = String.format("pay_%s", transId);
                boolean handleResult = false;
                // The handler runs only when no result is stored. A handler that throws counts as
                // false, and that false is stored too, so a later delivery of the same order
                // reuses it.
                if (!couponData.has(payKey)) {
                    try {
                        handleResult = WudiCoupon.sdkHandler.handlerPay(transId, currency, total);
                    } catch (Throwable ignored) {
                    }
                    couponData.put(payKey, handleResult);
                } else {
                    // A repeat delivery reuses the stored result, so it is still reported to the
                    // server.
                    handleResult = couponData.getBoolean(payKey);
                }
                // The balance is read after handling, so the report carries the post-payment
                // figure. The report is submitted to the executor because reportPay blocks on the
                // network.
                String balance = WudiCoupon.sdkHandler.getBalance(currency);
                ApiClient.EXECUTOR.submit(new PayResultTask(transId, handleResult, balance));
            } else if (TextUtils.equals(type, "return")) {
                // Mirrors the pay branch for refunds. Any other type is ignored, and nothing is
                // stored for it.
                String returnKey = String.format("return_%s", transId);
                boolean handleResult = false;
                if (!couponData.has(returnKey)) {
                    try {
                        handleResult = WudiCoupon.sdkHandler.handlerReturn(transId, currency, total);
                    } catch (Throwable ignored) {
                    }
                    couponData.put(returnKey, handleResult);
                } else {
                    handleResult = couponData.getBoolean(returnKey);
                }
                String balance = WudiCoupon.sdkHandler.getBalance(currency);
                ApiClient.EXECUTOR.submit(new ReturnResultTask(transId, handleResult, balance));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 验证订单是否有效。
     * <p>
     * 校验三个条件：
     * <ol>
     *   <li>{@code app_user_id} 与当前用户匹配</li>
     *   <li>{@code udid} 与本机 UDID 匹配</li>
     *   <li>签名验证通过</li>
     * </ol>
     * 任一条件不满足则拒绝处理该订单。
     *
     * @param order 待验证的订单 JSON 对象
     * @return {@code true} 表示订单合法，{@code false} 表示不合法
     */
    static public boolean isValidOrder(JSONObject order) {
        if (order == null) {
            return false;
        }
        // All three checks must pass. The string comparisons come first and short-circuit before
        // any hashing.
        return TextUtils.equals(order.optString("app_user_id"), WudiCoupon.userId) &&
                TextUtils.equals(order.optString("udid"), CouponPrefs.getUdid()) &&
                verifySignature(order);
    }

    /**
     * 验证订单数据签名。
     * <p>
     * 签名算法：将所有非 {@code signature} 字段按 key 排序后拼接为
     * {@code key1=value1&key2=value2} 格式，前缀加上认证令牌 {@link WudiCoupon#authorization}，
     * 后缀追加 {@link WudiCoupon#sdkKey}，最后做哈希并与传入的
     * {@code signature} 字段（忽略大小写）比对。
     *
     * @param order 包含 {@code signature} 字段的订单 JSON 对象
     * @return {@code true} 表示签名校验通过，{@code false} 表示校验失败
     */
    static public boolean verifySignature(JSONObject order) {
        // An empty object or a missing signature is rejected before any hashing.
        if (order == null || order.length() == 0) {
            return false;
        }
        String signature = order.optString("signature");
        if (TextUtils.isEmpty(signature)) {
            return false;
        }

        Iterator<String> iterator = order.keys();
        List<String> keys = new ArrayList<>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // The signature field is left out of its own source string.
            if (key == null || key.equals("signature")) {
                continue;
            }
            keys.add(key);
        }

        // Reuses SignInterceptor's plain char-by-char order, so keys sort the same way as on
        // outgoing requests. The instance serves only as a comparator, hence the null secret.
        Collections.sort(keys, new SignInterceptor(null));
        StringBuilder builder = new StringBuilder();
        for (String key : keys) {
            // For example, fields {b:2, a:1} give token + "a=1&b=2" + sdkKey before hashing.
            // Values pass through optString, so a price of 9.5 contributes "9.5".
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(key).append("=").append(order.optString(key));
        }
        builder.insert(0, WudiCoupon.authorization);
        builder.append(WudiCoupon.sdkKey);
        // Compared ignoring case, so a digest that differs only in letter case still matches.
        return signature.equalsIgnoreCase(DeviceUtils.sha1(builder.toString()));
    }
}
