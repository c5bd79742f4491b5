package com.zenrovik.coupon;

public final class CloseSdkTask implements Runnable {

    public final boolean closeSdk;

    public CloseSdkTask(boolean closeSdk) {
        this.closeSdk = closeSdk;
    }

    @Override
    public void run() {
        SdkHandler handler = WudiCoupon.sdkHandler;
        if (handler != null) {
            handler.onCloseSDK(this.closeSdk);
        }
    }

}
