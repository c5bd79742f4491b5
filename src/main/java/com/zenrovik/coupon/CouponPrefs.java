/*
 * Keeps two SharedPreferences stores for the SDK. The first holds a single JSON object under
 * "coupon_data", cached in the static couponJson and AES-encrypted with a key derived from
 * WudiCoupon.sdkKey. The second holds plain key/value entries such as the advertising id.
 * getCouponData loads, decrypts and parses that object on first use, or creates one with a random
 * udid and saves it; callers change the returned object and then call saveCouponData to persist
 * it. Every method reads WudiCoupon.getContext(), so appContext must already be set, as
 * WudiCoupon.init does, and sdkKey must be the same across runs for stored data to read back.
 */
package com.zenrovik.coupon;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class CouponPrefs {
    public static final String COUPON_PREFS_NAME = "wudi_coupon";
    public static final String PREFS_NAME = "wudi.prop";
    /**
     * In-memory copy of the encrypted store; null until getCouponData first runs, after which
     * every caller shares and mutates this same object.
     */
    public static JSONObject couponJson;

    public static JSONObject getCouponData() {
        // The cache is filled once; later calls return it without touching disk, so edits to the
        // returned object are seen by all callers even before they are saved.
        if (couponJson == null) {
            SharedPreferences sharedPreferences = WudiCoupon.getContext().getSharedPreferences(COUPON_PREFS_NAME, Context.MODE_PRIVATE);
            String data = sharedPreferences.getString("coupon_data", "");
            if (!TextUtils.isEmpty(data)) {
                // decrypt returns its input unchanged on failure, so with a different key the raw
                // Base64 text is handed to the JSON parser, and if parsing throws the code below
                // replaces the stored data with a fresh object.
                data = decrypt(WudiCoupon.sdkKey, data);
                try {
                    return couponJson = new JSONObject(data);
                } catch (Throwable ignored) {
                }
            }

            // Reached when nothing is stored or parsing failed: a new object with a random UUID
            // udid is written back at once, so the same udid is found on later launches.
            couponJson = new JSONObject();
            try {
                couponJson.put("udid", UUID.randomUUID().toString());
            } catch (Throwable ignored) {
            }
            saveCouponData();
        }
        return couponJson;
    }

    public static void saveCouponData() {

        // Does nothing until getCouponData has filled the cache.
        if (couponJson != null) {
            SharedPreferences sharedPreferences = WudiCoupon.getContext().getSharedPreferences(COUPON_PREFS_NAME, Context.MODE_PRIVATE);
            String data = couponJson.toString();
            data = encrypt(WudiCoupon.sdkKey, data);
            // The whole object is re-encrypted and replaces the previous value each time; apply()
            // writes to disk asynchronously.
            sharedPreferences.edit().putString("coupon_data", data).apply();
        }
    }

    public static String getUdid() {
        JSONObject couponData = getCouponData();
        // Objects created here always get a udid, so "" comes back only when a decrypted stored
        // object lacks that key.
        return couponData.optString("udid", "");
    }

    public static void removePref(String key) {
        // This plain store is separate from COUPON_PREFS_NAME and its values are not encrypted.
        SharedPreferences sharedPreferences = WudiCoupon.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().remove(key).apply();
    }

    public static void putPrefString(String key, String val) {
        SharedPreferences sharedPreferences = WudiCoupon.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(key, val).apply();
    }

    public static void putPrefBoolean(String key, boolean val) {
        SharedPreferences sharedPreferences = WudiCoupon.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(key, val).apply();
    }

    public static boolean getPrefBoolean(String key, boolean val) {
        SharedPreferences sharedPreferences = WudiCoupon.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, val);
    }

    public static boolean hasPref(String key) {
        SharedPreferences sharedPreferences = WudiCoupon.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.contains(key);
    }

    public static String getPrefString(String key, String defaultVal) {
        SharedPreferences sharedPreferences = WudiCoupon.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defaultVal);
    }

    // The AES key is the first 16 characters of the hash of the given token; on failure the input is returned unchanged.
    public static String encrypt(String token, String data) {
        try {
            // The key is 16 UTF-8 bytes, which selects AES-128, provided DeviceUtils.md5 returns
            // at least 16 single-byte characters; Base64.DEFAULT inserts line breaks into the
            // output, and decrypt's Base64.decode accepts them.
            byte[] keyBytes = DeviceUtils.md5(token).substring(0, 16).getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encryptedBytes = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        } catch (Throwable ignored) {
            return data;
        }
    }

    /**
     * Reverses encrypt with the same key derivation; on any failure, such as a different token or
     * input that is not Base64, the input comes back unchanged, and getCouponData then tries to
     * parse that as JSON.
     */
    public static String decrypt(String token, String data) {
        try {
            byte[] keyBytes = DeviceUtils.md5(token).substring(0, 16).getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] encryptedBytes = Base64.decode(data, Base64.DEFAULT);
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return data;
        }
    }

    public static void setAdvertisingId(String advertisingId) {
        // Stored in the plain store; GoogleAdvertisingId reads it back when Google Play Services
        // gives no id.
        putPrefString("advertising_id", advertisingId);
    }

    public static String getAdvertisingId() {
        // Returns null rather than "" when nothing is stored.
        return getPrefString("advertising_id", null);
    }


}
