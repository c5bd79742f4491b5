/*
 * Runnable that forwards a close request, and whether it came from a click, to
 * WudiCoupon.sdkHandler, dropping it when no handler is set.
 */
package com.zenrovik.coupon;

public final class CloseSdkTask implements Runnable {

    public final boolean closeByClick;

    public CloseSdkTask(boolean closeByClick) {
        this.closeByClick = closeByClick;
    }

    @Override
    public void run() {
        SdkHandler handler = WudiCoupon.sdkHandler;
        if (handler != null) {
            handler.onCloseSDK(this.closeByClick);
        }
    }

}
