/*
 * Runnable that finishes the CouponActivity held by a JsBridge, so the close can be posted as a
 * task instead of being called directly.
 */
package com.zenrovik.coupon;

/**
 * 关闭优惠券 Activity 的任务。
 * <p>
 * 调用 finish() 结束 CouponActivity。
 */
public class FinishActivityTask implements Runnable {

    /** 引用的 JsBridge 实例 */
    public final CouponActivity.JsBridge bridge;

    /**
     * 构造 FinishActivityTask。
     *
     * @param bridge JsBridge 实例，包含要关闭的 CouponActivity
     */
    public FinishActivityTask(CouponActivity.JsBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void run() {
        bridge.couponActivity.finish();
    }
}
