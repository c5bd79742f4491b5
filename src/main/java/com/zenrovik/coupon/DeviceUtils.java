/*
 * Static helpers that read app, device and locale facts from the shared context in
 * WudiCoupon.appContext, hash strings to lowercase hex, parse colors, open an email app chooser
 * and fetch an AppsFlyer id by reflection. Most helpers catch every Throwable and fall back to a
 * fixed value (0, an empty string, null, false or white) instead of throwing. The methods that
 * read WudiCoupon.appContext expect it to be set before they run, and only openEmailChooser checks
 * it for null. openEmailChooser hands its chooser to safeStartActivity to start it.
 */
package com.zenrovik.coupon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;

import com.safedk.android.utils.Logger;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class DeviceUtils {
    /**
     * Reads the installed package's versionCode. It returns 0 if the package lookup throws, after
     * logging the error through CouponLogger.
     */
    public static long getVersionCode(){

        long versionCode = 0;
        Context context = WudiCoupon.appContext;
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Throwable e) {
            CouponLogger.logException(e);
        }
        return versionCode;
    }

    /**
     * Uses the same lookup as getVersionCode but reads versionName. The empty-string default is
     * returned only when the lookup throws.
     */
    public static String getVersionName(){
        String versionName = "";
        Context context = WudiCoupon.appContext;
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Throwable e) {
            CouponLogger.logException(e);
        }

        return versionName;
    }

    /**
     * Builds a flat JSON object of OS, hardware and screen fields and returns its text. If any put
     * or resource read throws, the stack trace is printed and the fields added so far are still
     * returned.
     */
    public static String getDeviceInfoJson() {
        Context context = WudiCoupon.appContext;
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("release", Build.VERSION.RELEASE);
            deviceInfo.put("sdk_int", Build.VERSION.SDK_INT);
            deviceInfo.put("brand", Build.BRAND );
            deviceInfo.put("model", Build.MODEL );
            deviceInfo.put("id", Build.ID);
            deviceInfo.put("product", Build.PRODUCT );
            // Joins the supported ABIs with commas and no trailing separator, so [arm64-v8a,
            // armeabi-v7a] gives "arm64-v8a,armeabi-v7a". A null array gives an empty string.
            StringBuilder cpuArchSb = new StringBuilder();
            String[] abis = Build.SUPPORTED_ABIS;
            if (abis != null) {
                for (int i = 0, size = abis.length; i < size; i++) {
                    cpuArchSb.append(abis[i]);
                    if (i < size - 1) {
                        cpuArchSb.append(",");
                    }
                }
            }
            deviceInfo.put("cpu_abi", cpuArchSb.toString() );

            deviceInfo.put("board", Build.BOARD );
            // Width and height are read in pixels from the display metrics of the app's resources.
            int screenW = context.getResources().getDisplayMetrics().widthPixels;
            int screenH = context.getResources().getDisplayMetrics().heightPixels;
            deviceInfo.put("screen_width", screenW );
            deviceInfo.put("screen_height", screenH );

        }
        catch (Throwable ex){
            ex.printStackTrace();
        }
        String info = deviceInfo.toString();
        // Every '&' in the serialized JSON is replaced by "%26", so a model "A&B" comes out as
        // "A%26B". No other character is escaped.
        info = info.replaceAll("&", "%26");
        return info;
    }
    /**
     * Returns the language and country joined by a hyphen, such as "en-US". A locale without a
     * country yields "en-".
     */
    public static String getLocale(){
        Context context = WudiCoupon.appContext;
        int sdkInt = Build.VERSION.SDK_INT;
        Locale locale;
        Configuration configuration = context.getResources().getConfiguration();
        // API 24 added a locale list, and its first entry is the primary locale. Older releases
        // expose only the single locale field.
        if (sdkInt >= 24) {
            locale = configuration.getLocales().get(0);
        } else {
            locale = configuration.locale;
        }
        return locale.getLanguage()+"-"+locale.getCountry();
    }

    /**
     * Offers a chooser listing each app that handles mailto: links, opened through its launch
     * intent. It returns true only once the chooser has been handed to safeStartActivity. A
     * missing context, no matching app or any Throwable gives false.
     */
    public static boolean openEmailChooser() {
        Context context = WudiCoupon.appContext;
        if(context == null) {
            return false;
        }
        try {
            Uri emailIntentUri = Uri.parse("mailto:");
            List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SENDTO, emailIntentUri), 0);
            List<String> packageNames = new ArrayList<String>();
            List<Intent> packageIntents = new ArrayList<Intent>();
            // Keeps one launch intent per package, because one app can register several mailto:
            // activities.
            for (ResolveInfo r :
                    activities) {
                String packageName = r.activityInfo.packageName;
                if (packageNames.contains(packageName)) {
                    continue;
                }
                packageNames.add(packageName);
                packageIntents.add(context.getPackageManager().getLaunchIntentForPackage(packageName));
            }

            if (!packageIntents.isEmpty()) {
                // The first launch intent becomes the chooser's target, and the remaining ones are
                // passed as extra initial intents so the other collected apps are offered too.
                Intent chooser = Intent.createChooser(packageIntents.remove(0), "Choose Email");
                if (chooser == null) {
                    return false;
                }
                // NEW_TASK is added because the chooser is started from a context that may not be
                // an Activity.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, packageIntents.toArray(new Parcelable[]{}));

                safeStartActivity(context, chooser);
                return true;
            }
        } catch(Throwable e) {
            return false;
        }

        return false;
    }

    /**
     * Looks up AppsFlyerLib.getInstance() and getAppsFlyerUID(Context) by reflection, so there is
     * no compile-time reference to that library. Any failure, including a missing class, returns
     * null.
     */
    public static String getAppsFlyerUid(Context context) {
        String uid = null;
        try {
            Class<?> appsFlyerLibClass = Class.forName("com.appsflyer.AppsFlyerLib");
            Method getInstanceMethod = appsFlyerLibClass.getDeclaredMethod("getInstance");
            getInstanceMethod.setAccessible(true);
            Object af = getInstanceMethod.invoke(null);
            Method getAppsFlyerUIDMethod = appsFlyerLibClass.getDeclaredMethod("getAppsFlyerUID", Context.class);
            getAppsFlyerUIDMethod.setAccessible(true);
            uid = (String)getAppsFlyerUIDMethod.invoke(af, context);
        } catch (Throwable ex) {
        }
        return uid;
    }
    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes, which is 32 characters long. Null input or
     * a failing digest gives an empty string.
     */
    public static String md5(String str) {
        if (str == null) {
            return "";
        }
        try {
            byte[] bt = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sbr = new StringBuilder();

            for(int i = 0, length = bt.length; i < length; ++i) {
                // Masking turns the signed byte into 0..255, and a leading zero pads values below
                // 16. For example, byte 0x0A gives "0a" rather than "a", so each byte always takes
                // two characters.
                int b = bt[i] & 255;
                if (b < 16) {
                    sbr.append("0");
                }

                sbr.append(Integer.toHexString(b));
            }

            return sbr.toString();
        } catch (Throwable ex) {
            CouponLogger.logException(ex);
        }

        return "";
    }
    /**
     * Uses the same hex encoding as md5 but with the "SHA" digest (SHA-1), which gives 40
     * characters.
     */
    public static String sha1(String data) {
        if (data == null) {
            return "";
        }
        try {
            byte[] bt = MessageDigest.getInstance("SHA").digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder sbr = new StringBuilder();

            for(int i = 0, length = bt.length; i < length; ++i) {
                int b = bt[i] & 255;
                if (b < 16) {
                    sbr.append("0");
                }

                sbr.append(Integer.toHexString(b));
            }

            return sbr.toString();
        } catch (Throwable ex) {
            CouponLogger.logException(ex);
        }

        return "";
    }
    /**
     * Returns the parsed color, or white for null or unparseable input such as "#zz".
     */
    public static int parseColor(String colorString){
        try {
            return Color.parseColor(colorString);
        } catch (Throwable ex) {
            return Color.WHITE;
        }
    }
    /**
     * Returns the ID of the default time zone, such as "Europe/Berlin".
     */
    public static String getTimeZoneId(){
        return TimeZone.getDefault().getID();
    }

    // Logs the call, then starts the activity; a null intent is ignored.
    public static void safeStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
