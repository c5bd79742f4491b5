/*
 * Puts every Android log call behind one static flag, so while the flag is off a log call costs
 * only a field read and the message is dropped, not kept. The level methods map one-to-one onto
 * Log.d, e, i, v and w. Every line goes out under the same TAG, so one logcat filter shows all SDK
 * output. The flag can be turned on at any time, and it affects the next call.
 */
package com.zenrovik.coupon;

import android.util.Log;

/**
 * CouponLogger 调试日志的静态工具类。
 * <p>
 * 当 debugEnabled 为 false 时，所有 logX 方法都会快速跳过。
 * 使用独占的 TAG，便于过滤。
 */
public final class CouponLogger {

    /** 日志输出标签 */
    public static final String TAG = "[WudiCoupon]";

    /** 调试日志开关标志 */
    public static boolean debugEnabled = false;

    /**
     * 记录调试级别日志。
     * <p>
     * 仅在调试模式启用时输出。
     *
     * @param tag 日志标签（已由调用者的 TAG 传入）
     * @param msg 日志消息
     */
    static public void logDebug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(getTag(tag), msg);
        }
    }

    /**
     * 记录错误级别日志。
     * <p>
     * 仅在调试模式启用时输出。
     *
     * @param tag 日志标签
     * @param msg 日志消息
     */
    static public void logError(String tag, String msg) {
        if (debugEnabled) {
            Log.e(getTag(tag), msg);
        }
    }

    /**
     * 记录错误日志。
     * <p>
     * 仅在调试模式启用且异常不为 null 时输出完整堆栈。
     *
     * @param e 异常对象
     */
    static public void logException(Throwable e) {
        // Both checks are needed, since printStackTrace on a null e would throw a
        // NullPointerException.
        if (debugEnabled && (null != e)) {
            // Writes through System.err rather than Log, so this output carries no TAG and is not
            // shaped by the log level.
            e.printStackTrace();
        }
    }

    /**
     * 记录信息级别日志。
     * <p>
     * 仅在调试模式启用时输出。
     *
     * @param tag 日志标签
     * @param msg 日志消息
     */
    static public void logInfo(String tag, String msg) {
        if (debugEnabled) {
            Log.i(getTag(tag), msg);
        }
    }

    /**
     * 记录详细级别日志。
     * <p>
     * 仅在调试模式启用时输出。
     *
     * @param tag 日志标签
     * @param msg 日志消息
     */
    static public void logVerbose(String tag, String msg) {
        if (debugEnabled) {
            Log.v(getTag(tag), msg);
        }
    }

    /**
     * 记录警告级别日志。
     * <p>
     * 仅在调试模式启用时输出。
     *
     * @param tag 日志标签
     * @param msg 日志消息
     */
    static public void logWarning(String tag, String msg) {
        if (debugEnabled) {
            Log.w(getTag(tag), msg);
        }
    }

    /**
     * 设置调试日志开关。
     *
     * @param enabled {@code true} 启用日志输出，{@code false} 禁用
     */
    static public void setDebugEnabled(boolean enabled) {
        // Affects only later calls; messages skipped while logging was off are not kept.
        debugEnabled = enabled;
    }

    /**
     * 获取日志标签。
     * <p>
     * 统一返回 TAG 常量以保证所有日志输出使用一致的标识。
     *
     * @param tag 调用方提供的标签（当前未使用）
     * @return 统一的 TAG 字符串
     */
    static public String getTag(String tag) {
        return TAG;
    }
}
