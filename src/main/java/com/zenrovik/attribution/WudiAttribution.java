/*
 * Provides a static client for a remote attribution and cash-out API. init validates the domain
 * and keys, reads AF_ID through Utils, then fetches the advertising id on a worker thread and
 * reports completion through a Handler. Every request method first requires isInitialized. It then
 * posts a form to a path under DOMAIN through a fresh OkHttpClient carrying a SignInterceptor
 * built from APP_KEY and SECRET_KEY, and hands the asynchronous result to an ApiCallback tagged
 * with the method's name. The dispatch methods post listener calls to sHandler, never invoking
 * listeners directly.
 */
package com.zenrovik.attribution;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public class WudiAttribution {

    static final String TAG = "WudiAttribution";

    /**
     * Application context from init. It is kept even when a later init check fails, so getContext
     * can return it while isInitialized is still false.
     */
    static Context sContext;
    /**
     * Shared by both dispatch paths. init sets it to the caller's looper; if init ran on a thread
     * without one, the first dispatch sets it to the main looper.
     */
    static Handler sHandler;
    /**
     * Global listener used by the three-argument dispatchApiResponse. Each setApiResponseListener
     * call replaces it rather than adding to it.
     */
    static ApiResponseListener responseListener;


    public static void init(Context context, String domain, String app_key, String secret_key) {
        init(context, domain, app_key, secret_key, null);
    }

    /**
     * Returns early at each failed check, leaving only some static fields set. The SDK counts as
     * initialized only after the worker thread below has stored IDFA.
     */
    public static void init(final Context context, String domain, String app_key, String secret_key, final SdkInitializedListener listener) {
        if(context == null) {
            Log.e(TAG, "[WudiAttribution.init] error, context is null.");
            return;
        }
        WudiAttribution.sContext = context.getApplicationContext();

        // All three strings must be non-null and non-empty. If any is missing, nothing from this
        // call is stored, so values from an earlier successful init stay in place.
        if( TextUtils.isEmpty(domain) || TextUtils.isEmpty(app_key) || TextUtils.isEmpty(secret_key) ) {
            // The secret key itself is never written to the log, only whether it is missing
            Log.e(TAG, String.format("[WudiAttribution.init] error, (domain is %s) (app_key is %s) (secret_key is %s).", domain, app_key, TextUtils.isEmpty(secret_key) ? String.valueOf(secret_key) : "***"));
            return;
        } else {
            // These are stored before the AF_ID check. A failed AF_ID lookup therefore leaves them
            // set but AF_ID null, which keeps isInitialized false.
            WudiAttribution.DOMAIN = domain;
            WudiAttribution.APP_KEY = app_key;
            WudiAttribution.SECRET_KEY = secret_key;
        }

        // Capturing the caller's looper here makes later callbacks run on that thread; when init
        // is called from the main thread this is the main looper.
        Looper myLooper = Looper.myLooper();
        if (myLooper != null) {
            sHandler = new Handler(myLooper);
        }

        // Without this id, init stops before starting the worker thread. IDFA is then never set
        // and every request method refuses to run.
        String af_id = Utils.getAppsFlyerId(context);
        if( TextUtils.isEmpty(af_id) ) {
            Log.e(TAG, "[WudiAttribution.init] error, please add AppsFlyer sdk.");
            return;
        }
        WudiAttribution.AF_ID = af_id;

        // The advertising id lookup runs off the calling thread. The init listener is dispatched
        // only after IDFA is assigned, so onInitialized sees isInitialized true whenever that
        // lookup returned a non-null value.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdvertisingId.Holder.create();
                WudiAttribution.IDFA = AdvertisingId.Holder.getAdvertisingTrackingId();

                Log.d(TAG, "WudiAttribution init success.");
                dispatchSdkInitialized(listener);
            }
        }).start();


    }

    /**
     * Set only by init. The request methods read them without locking and rely on isInitialized to
     * reject calls made before all of them are filled in.
     */
    private static String DOMAIN;
    private static String APP_KEY;
    private static String SECRET_KEY;
    private static String AF_ID;
    private static String IDFA;

    /**
     * IDFA is written last, on the worker thread. This stays false between init returning and that
     * thread finishing, and requests sent in that window are logged and dropped.
     */
    public static boolean isInitialized() {
        return sContext != null && DOMAIN != null && APP_KEY != null && SECRET_KEY != null && AF_ID != null && IDFA != null;
    }

    static Context getContext() {
        return sContext;
    }

    public static void setApiResponseListener(ApiResponseListener listener) {
        responseListener = listener;
    }


    /**
     * Does nothing for a null listener. Otherwise it posts onInitialized to sHandler, falling back
     * to the main looper if init never captured one.
     */
    static void dispatchSdkInitialized(final SdkInitializedListener listener) {
        if (listener == null) {
            return;
        }

        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }

        sHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitialized();
            }
        });
    }

    /**
     * Routes a result to the listener set through setApiResponseListener, with the same null and
     * Handler handling as the overload below.
     */
    static void dispatchApiResponse(final String method_name, final boolean success, final String data) {
        dispatchApiResponse(responseListener, method_name, success, data);
    }

    /**
     * A null listener means the result is dropped. Otherwise method_name, success and data are
     * passed through unchanged on the sHandler thread.
     */
    static void dispatchApiResponse(final ApiResponseListener listener, final String method_name, final boolean success, final String data) {
        if (listener == null) {
            return;
        }

        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }

        sHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onApiResponse(method_name, success, data);
            }
        });
    }



    public static void reportLogin() {
        reportLogin(null);
    }

    /**
     * Reports a login with the install id, advertising id, app version code and time zone. The
     * call returns at once and the result arrives through ApiCallback.
     */
    public static void reportLogin(final ApiResponseListener listener) {
        if (!isInitialized()) {
            Log.e(TAG, "[WudiAttribution.reportLogin] error, please call [WudiAttribution.init] first.");
            return;
        }

        Request request = new Request.Builder()
                .url( String.format("%s/api/login", DOMAIN) )
                .post(
                        new FormBody.Builder()
                        .add("af_id", AF_ID)
                        .add("idfa", IDFA)
                        .add("version", String.valueOf(Utils.getAppVersionCode()))
                        .add("timezone", Utils.getTimeZone())
                        .build()
                )
                .build();

        // Each request method builds its own client with the SignInterceptor, so APP_KEY or
        // SECRET_KEY values from a later init apply to the next call.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new SignInterceptor(APP_KEY, SECRET_KEY))
                .build();

        client.newCall(request).enqueue(new ApiCallback("reportLogin", listener));
    }

    public static void reportImpression(String currency, String amount) {
        reportImpression(currency, amount, null);
    }

    /**
     * Posts an impression: currency goes into the type field and amount into impression_data.
     */
    public static void reportImpression(String currency, String amount, final ApiResponseListener listener) {
        if (!isInitialized()) {
            Log.e(TAG, "[WudiAttribution.reportImpression] error, please call [WudiAttribution.init] first.");
            return;
        }

        // Both values pass through String.valueOf, so a null argument is sent as the text null.
        // For example, reportImpression(null, "0.02") sends type=null and impression_data=0.02.
        Request request = new Request.Builder()
                .url( String.format("%s/api/ad_worth", DOMAIN) )
                .post(
                        new FormBody.Builder()
                        .add("af_id", AF_ID)
                        .add("impression_data", String.valueOf(amount))
                        .add("type", String.valueOf(currency))
                        .build()
                )
                .build();

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new SignInterceptor(APP_KEY, SECRET_KEY))
                .build();

        client.newCall(request).enqueue(new ApiCallback("reportImpression", listener));
    }

    public static void getConfiguration(String key) {
        getConfiguration(key, null);
    }

    /**
     * Requests one configuration value by key. An empty or null key is rejected before any request
     * is built.
     */
    public static void getConfiguration(String key, final ApiResponseListener listener) {
        if (!isInitialized()) {
            Log.e(TAG, "[WudiAttribution.getConfiguration] error, please call [WudiAttribution.init] first.");
            return;
        }
        if (TextUtils.isEmpty(key)) {
            Log.e(TAG, "[WudiAttribution.getConfiguration] error, key is null.");
            return;
        }

        Request request = new Request.Builder()
                .url( String.format("%s/api/configuration", DOMAIN) )
                .post(
                        new FormBody.Builder()
                        .add("af_id", AF_ID)
                        .add("key", key)
                        .build()
                )
                .build();

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new SignInterceptor(APP_KEY, SECRET_KEY))
                .build();

        client.newCall(request).enqueue(new ApiCallback("getConfiguration", listener));
    }



    public static void sendVerifyCode(String phone, String country_code) {
        sendVerifyCode(phone, country_code, null);
    }

    /**
     * Unlike the other requests, this form carries only the phone and country code, without AF_ID
     * or IDFA.
     */
    public static void sendVerifyCode(final String phone, final String country_code, final ApiResponseListener listener) {
        if (!isInitialized()) {
            Log.e(TAG, "[WudiAttribution.sendVerifyCode] error, please call [WudiAttribution.init] first.");
            return;
        }

        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(country_code)) {
            // The rejection log includes the phone and country code values exactly as given.
            Log.e(TAG, String.format("[WudiAttribution.sendVerifyCode] error, (phone is %s) (country_code is %s).", phone, country_code));
            return;
        }

        Request request = new Request.Builder()
                .url( String.format("%s/api/send_verify", DOMAIN) )
                .post(
                        new FormBody.Builder()
                        .add("phone", phone)
                        .add("country_code", country_code)
                        .build()
                )
                .build();

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new SignInterceptor(APP_KEY, SECRET_KEY))
                .build();

        client.newCall(request).enqueue(new ApiCallback("sendVerifyCode", listener));
    }



    public static void cashApply(String param) {
        cashApply(param, null);
    }

    /**
     * param must be JSON object text. Its top-level fields become form fields, and AF_ID and IDFA
     * are appended afterwards.
     */
    public static void cashApply(String param, final ApiResponseListener listener) {
        if (!isInitialized()) {
            Log.e(TAG, "[WudiAttribution.cashApply] error, please call [WudiAttribution.init] first.");
            return;
        }

        if (TextUtils.isEmpty(param)) {
            Log.e(TAG, "[WudiAttribution.cashApply] error, param is null.");
            return;
        }

        FormBody.Builder builder = new FormBody.Builder();
        try {
            // Each value is sent as optString text, so numbers and nested objects arrive as text:
            // {"amount":5,"type":"x"} becomes amount=5 and type=x. A parse failure, including
            // array text, lands in the catch and no request is sent.
            JSONObject jsonObject = new JSONObject(param);
            for (Iterator<String> iter = jsonObject.keys(); iter.hasNext();) {
                String key = iter.next();
                builder.add(key, jsonObject.optString(key));
            }
        } catch (Throwable e) {
            Log.e(TAG, "[WudiAttribution.cashApply] error, param is not json.");
            return;
        }
        // Appended after the parsed fields, so a param that already has af_id or idfa produces
        // both copies in the form.
        builder.add("af_id", AF_ID);
        builder.add("idfa", IDFA);

        Request request = new Request.Builder()
                .url( String.format("%s/api/cash_apply", DOMAIN) )
                .post(builder.build())
                .build();

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new SignInterceptor(APP_KEY, SECRET_KEY))
                .build();

        client.newCall(request).enqueue(new ApiCallback("cashApply", listener));

    }


    public static void getCashTypes() {
        getCashTypes(null);
    }

    /**
     * Sends an empty form with no id fields, unlike every other request here.
     */
    public static void getCashTypes(final ApiResponseListener listener) {
        if (!isInitialized()) {
            Log.e(TAG, "[WudiAttribution.getCashTypes] error, please call [WudiAttribution.init] first.");
            return;
        }

        Request request = new Request.Builder()
                .url( String.format("%s/api/cash_types", DOMAIN) )
                .post( new FormBody.Builder().build() )
                .build();

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new SignInterceptor(APP_KEY, SECRET_KEY))
                .build();

        client.newCall(request).enqueue(new ApiCallback("getCashTypes", listener));
    }


    public static void getCashApplyList() {
        getCashApplyList(null);
    }

    /**
     * Posts AF_ID and IDFA to the cash_apply_list path, with no other fields.
     */
    public static void getCashApplyList(final ApiResponseListener listener) {
        if (!isInitialized()) {
            Log.e(TAG, "[WudiAttribution.getCashApplyList] error, please call [WudiAttribution.init] first.");
            return;
        }

        Request request = new Request.Builder()
                .url( String.format("%s/api/cash_apply_list", DOMAIN) )
                .post(
                        new FormBody.Builder()
                        .add("af_id", AF_ID)
                        .add("idfa", IDFA)
                        .build()
                )
                .build();

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new SignInterceptor(APP_KEY, SECRET_KEY))
                .build();

        client.newCall(request).enqueue(new ApiCallback("getCashApplyList", listener));

    }


    public static void saveSetting(String setting) {
        saveSetting(setting, null);
    }

    /**
     * Sends the setting text as the content field alongside the two ids. Unlike getConfiguration,
     * the value is not checked for emptiness first.
     */
    public static void saveSetting(String setting, final ApiResponseListener listener) {
        if (!isInitialized()) {
            Log.e(TAG, "[WudiAttribution.saveSetting] error, please call [WudiAttribution.init] first.");
            return;
        }

        Request request = new Request.Builder()
                .url( String.format("%s/api/save_setting", DOMAIN) )
                .post(
                        new FormBody.Builder()
                        .add("af_id", AF_ID)
                        .add("idfa", IDFA)
                        .add("content", setting)
                        .build()
                )
                .build();

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new SignInterceptor(APP_KEY, SECRET_KEY))
                .build();

        client.newCall(request).enqueue(new ApiCallback("saveSetting", listener));
    }


    public static void getSetting() {
        getSetting(null);
    }

    /**
     * Read counterpart of saveSetting, posting the same two ids to get_setting.
     */
    public static void getSetting(final ApiResponseListener listener) {
        if (!isInitialized()) {
            Log.e(TAG, "[WudiAttribution.getSetting] error, please call [WudiAttribution.init] first.");
            return;
        }

        Request request = new Request.Builder()
                .url( String.format("%s/api/get_setting", DOMAIN) )
                .post(
                        new FormBody.Builder()
                                .add("af_id", AF_ID)
                                .add("idfa", IDFA)
                                .build()
                )
                .build();

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new SignInterceptor(APP_KEY, SECRET_KEY))
                .build();

        client.newCall(request).enqueue(new ApiCallback("getSetting", listener));
    }

}
