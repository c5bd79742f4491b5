/*
 * Static entry point of the coupon SDK. It keeps configuration and host callbacks in static fields
 * and forwards work to ApiClient.EXECUTOR tasks or to Handler posts. init validates its arguments,
 * records the application context, key, user id and handler, sets the initializing flag, and
 * starts SdkInitTask on a new thread. CouponPrefs reads appContext and sdkKey from here, so init
 * must run before it. The page launchers build a JSON map of wallet balances from currencyList
 * through sdkHandler.getBalance, then post a CouponLauncher to the main thread.
 */
package com.zenrovik.coupon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 优惠券SDK接口
 */
public class WudiCoupon {

    public static final String INITIALIZING_TAG = "CouponSdk";

    /**
     * Set by init before its background task starts; init and getInitializingFlag are the shown
     * readers.
     */
    public static final AtomicBoolean initializing = new AtomicBoolean(false);

    /**
     * Read by init and isSdkInitialized; init itself does not set it.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);

    public static Context appContext;

    public static String sdkKey;
    public static String userId;
    public static String mode;
    public static JSONArray currencyList;
    public static String countryCode;
    public static String phone;
    public static String authorization;

    public static JSONObject style;
    public static String serverUserId;

    public static SdkHandler sdkHandler;

    /**
     * Handler on the looper of the thread that last called setSdkHandler; the posting helpers fall
     * back to a new main-looper Handler while it is null.
     */
    public static Handler mainHandler;

    public static final boolean DEBUG = false;

    public static void setDebug(boolean debug) {
        CouponLogger.debugEnabled = debug;
    }

    public static String getHostPackageName() {
        return appContext.getPackageName();
    }

    public static String getPackageName() {
        return appContext.getPackageName();
    }

    public static Context getContext() {
        return appContext;
    }

    public static String getCountryCode() {
        return countryCode;
    }

    public static String getPhone() {
        return phone;
    }

    public static AtomicBoolean getInitializingFlag() {
        return initializing;
    }

    public static AtomicBoolean getInitializedFlag() {
        return initialized;
    }

    /**
     * Tasks go to mainHandler's looper, which belongs to whichever thread called setSdkHandler and
     * so is not necessarily the main thread.
     */
    public static void postEvent(String msg) {
        Handler handler = mainHandler;
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        handler.post(new EventDispatchTask(msg));
    }

    public static void postToMainDelayed(Runnable task, long delay) {
        Handler handler = mainHandler;
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(task, delay);
    }

    public static void postToMain(Runnable task) {
        Handler handler = mainHandler;
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        handler.post(task);
    }

    public static void postStatusEvent(boolean closeByClick) {
        Handler handler = mainHandler;
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        handler.post(new CloseSdkTask(closeByClick));
    }

    public static void getCashList(ApiResponseListener listener) {
        ApiClient.EXECUTOR.submit(new GetCashListTask(listener));
    }

    public static void startCouponToHistory() {
        launchCouponPage("currency", "mine");
    }

    public static void startCouponToTarget(String goodId) {
        launchCouponPage("good_id",goodId);
    }

    public static void startCoupon(String currency) {
        launchCouponPage("currency",currency);
    }

    /**
     * Example: with currencyList [{"name":"gold"},{}] and getBalance("gold") returning 5, wallets
     * becomes {"gold":5}, and the item without a name is skipped. When currencyList is null,
     * wallets stays the empty string.
     */
    public static void launchCouponPage(String key, String value) {
        String wallets = "";

        if (currencyList != null) {
            JSONObject all = new JSONObject();
            for (int i = 0; i < currencyList.length(); i++) {
                JSONObject item = currencyList.optJSONObject(i);
                if (item != null) {
                    String name = item.optString("name");
                    if (!TextUtils.isEmpty(name)) {
                        try {
                            // If getBalance throws, or sdkHandler is null, that currency is
                            // dropped and the loop continues.
                            all.put(name, sdkHandler.getBalance(name));
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            wallets = all.toString();
        }

        // Always posts to the main looper, unlike the helpers above, which prefer mainHandler.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new CouponLauncher(wallets, key, value));
    }

    public static void cashCommit(String phone, String address, String code, String goodId, ApiResponseListener listener) {
        ApiClient.EXECUTOR.submit(new CommitCashTask(phone, address, code, goodId, listener));
    }

    public static void getCashHistory(ApiResponseListener listener) {
        ApiClient.EXECUTOR.submit(new GetCashHistoryTask(listener));
    }

    public static void sendPhoneCode(String phone, ApiResponseListener listener) {
        ApiClient.EXECUTOR.submit(new StartCashTask(phone, listener));
    }

    public static void init(Context context, String sdkKey, String userId, SdkHandler sdkHandler) {
        // A second call while initializing or after initialization returns without logging
        // anything.
        if (initializing.get() || initialized.get()) {
            return;
        }
        if (context == null) {
            CouponLogger.logError(INITIALIZING_TAG, "[CouponSdk.init] context can not be null.");
            return;
        }
        // Both the key and the user id are required; an empty string counts as missing.
        if (TextUtils.isEmpty(sdkKey) || TextUtils.isEmpty(userId)) {
            CouponLogger.logError(INITIALIZING_TAG, "[CouponSdk.init] sdk_key and user_id and mBaseUrl can not be null.");
            return;
        }
        // Set before the background task starts, so a repeat call during initialization returns
        // early.
        initializing.set(true);
        setSdkHandler(sdkHandler);
        // Only the application context is kept, so an Activity passed in is not held by this
        // static field.
        appContext = context.getApplicationContext();
        WudiCoupon.sdkKey = sdkKey;
        WudiCoupon.userId = userId;
        // init returns immediately and SdkInitTask continues on its own thread.
        new Thread(new SdkInitTask(sdkHandler)).start();
    }

    public static void setMode(String mode) {
        WudiCoupon.mode = mode;
    }

    public static boolean isSdkInitialized() {
        return initialized.get();
    }

    public static void setSdkHandler(SdkHandler handler) {
        sdkHandler = handler;
        Looper looper = Looper.myLooper();
        // The handler is recreated only when the calling thread has a looper different from the
        // current handler's; calls from a thread without a looper keep the existing handler.
        if (looper != null && (mainHandler == null || mainHandler.getLooper() != looper)) {
            mainHandler = new Handler(looper);
        }
    }
}
