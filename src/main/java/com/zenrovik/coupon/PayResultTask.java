/*
 * Carries one payment outcome from OrderProcessor to the executor thread, where run() calls the
 * blocking ApiClient.reportPay. The boolean becomes 1 or 0 there, e.g. a handled payment is sent
 * as success=1 with the balance read after handling.
 */
package com.zenrovik.coupon;

/**
 * 支付结果上报任务
 * <p>
 * 将支付处理结果上报到服务端，包括交易 ID、处理是否成功、
 * 以及当前余额。
 *
 * @see ApiClient#reportPay(String, int, String)
 */
public final class PayResultTask implements Runnable {

    /** 交易 ID */
    public final String transId;

    /** 处理是否成功 */
    public final boolean handleResult;

    /** 当前余额 */
    public final String balance;

    /**
     * 构造支付结果上报任务
     *
     * @param transId       交易 ID
     * @param handleResult  处理是否成功
     * @param balance       当前用户余额
     */
    public PayResultTask(String transId, boolean handleResult, String balance) {
        this.transId = transId;
        this.handleResult = handleResult;
        this.balance = balance;
    }

    @Override
    public void run() {
        // 将支付结果上报到服务端（1=成功，0=失败）
        ApiClient.reportPay(transId, handleResult ? 1 : 0, balance);
    }
}
