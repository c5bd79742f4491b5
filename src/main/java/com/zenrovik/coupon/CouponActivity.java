/*
 * Shows a full-screen web page for the URI in the launching Intent's data. The page sits under a
 * coloured top bar with a title and close button, with a thin load-progress bar along the bar's
 * lower edge. Sizes and colours come from Intent extras with built-in defaults, which
 * CouponLauncher fills from its style JSON. The page calls back through a JavaScript bridge named
 * AndroidCoupon, which returns the stored authorization and SDK key and forwards close, order, URL
 * and event calls to WudiCoupon or the UI thread. Lifecycle calls are forwarded to the WebView,
 * and destruction always posts onCouponClosed.
 */
package com.zenrovik.coupon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CouponActivity extends Activity {

    public static final String TAG = "CouponActivity";

    /**
     * Set once in buildContentView. progressBar is a horizontal bar whose maximum is 100.
     */
    public ProgressBar progressBar;
    public WebView webView;

    /**
     * Rounds to the nearest pixel: at density 2.75, 2 dp gives 5.5 + 0.5 = 6.
     */
    private int dpToPx(float dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (scale * dp + 0.5f);
    }


    /**
     * Same rounding with the font scale, so scaledDensity 3 turns 24 sp into 72. The result is
     * applied as raw pixels, so the scale is never applied twice.
     */
    private int spToPx(float spValue) {
        final float fontScale = getResources().getDisplayMetrics().scaledDensity;
        return (int) (fontScale * spValue + 0.5f);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent starter = getIntent();
        // Without a data URI there is nothing to load, so the activity finishes immediately.
        if (starter != null) {
            Uri goUri = starter.getData();
            if (goUri != null) {
                View contentView = buildContentView(goUri);
                setContentView(contentView);
                return;
            }
        }

        finish();
    }

    private View buildContentView(Uri goUri) {
        final Intent intent = getIntent();

        // Size extras arrive in dp, the title size in sp, and are converted here. Colour extras
        // are already ARGB ints, and a progressBgColor of 0 is fully transparent.
        final int topBarHeight = dpToPx(intent.getIntExtra("topBarHeight", 56));
        final int topBarColor = intent.getIntExtra("topBarColor", Color.parseColor("#FF000C2F"));

        final int closeSize = dpToPx(intent.getIntExtra("closeSize", 44));
        final int closeColor = intent.getIntExtra("closeColor", Color.parseColor("#FF0231C6"));

        final String title = intent.getStringExtra("title") != null ? intent.getStringExtra("title") : "COUPONS";
        final int titleColor = intent.getIntExtra("titleColor", Color.WHITE);
        final int titleSize = spToPx(intent.getIntExtra("titleSize", 24));

        final int progressBgColor = intent.getIntExtra("progressBgColor", 0);
        final int progressColor = intent.getIntExtra("progressColor", Color.parseColor("#FF1656FF"));
        final int progressHeight = dpToPx(intent.getIntExtra("progressHeight", 2));

        FrameLayout layout = new FrameLayout(this);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Children are added in this order so the progress bar draws above the WebView. Both are
        // pushed down by topBarHeight.
        FrameLayout topBar = createTopBar(topBarHeight, topBarColor, closeSize, closeColor, title, titleColor, titleSize);
        layout.addView(topBar);

        webView = createWebView(goUri, topBarHeight);
        layout.addView(webView);

        progressBar = createProgressBar(progressBgColor, progressColor, progressHeight, topBarHeight);
        layout.addView(progressBar);
        return layout;
    }

    private WebView createWebView(Uri goUri, int topBarHeight) {
        WebView webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        // JavaScript must stay enabled for the AndroidCoupon bridge added below to be reachable
        // from the page.
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setGeolocationEnabled(true);

        // AndroidCoupon is the global object the page's scripts call, so renaming it breaks the
        // page side.
        webView.addJavascriptInterface(new JsBridge(), "AndroidCoupon");
        webView.setWebViewClient(new CouponWebViewClient(this));
        webView.setWebChromeClient(new CouponChromeClient(this));

        CouponLogger.logDebug(TAG, goUri.toString());
        webView.loadUrl(goUri.toString());

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // MATCH_PARENT height plus this top margin makes the page fill the area under the bar.
        layoutParams.topMargin = topBarHeight;
        webView.setLayoutParams(layoutParams);
        return webView;
    }

    private FrameLayout createTopBar(int height, int bgColor, int closeSize, int closeColor,
                                        String title, int titleColor, int titleSize) {
        FrameLayout topBar = new FrameLayout(this);
        topBar.setBackgroundColor(bgColor);
        topBar.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
        ));

        TextView titleView = new TextView(this);
        titleView.setAlpha(0.8f);
        titleView.setText(title);
        titleView.setTextColor(titleColor);
        // titleSize is already in pixels from spToPx, hence COMPLEX_UNIT_PX.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER;
        topBar.addView(titleView, titleParams);

        ImageView closeView = new ImageView(this);
        closeView.setImageResource(R.drawable.coupon_close_white);
        // Tints the close icon with closeColor, keeping the icon's own shape.
        closeView.setColorFilter(closeColor, PorterDuff.Mode.SRC_ATOP);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(closeSize, closeSize);
        // Centred vertically only, so the icon sits at the start edge of the bar.
        closeParams.gravity = Gravity.CENTER_VERTICAL;
        topBar.addView(closeView, closeParams);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing leads to onDestroy, which posts onCouponClosed.
                finish();
            }
        });
        return topBar;
    }

    private ProgressBar createProgressBar(
            int progressBgColor,
            int progressColor,
            int progressHeight,
            int topBarHeight) {
        // Zero style arguments avoid the default spinner style, so the layered drawable below
        // defines the look.
        ProgressBar progressBar = new ProgressBar(this, null, 0, 0);
        progressBar.setIndeterminate(false);

        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setColor(progressBgColor);

        GradientDrawable progressDrawable = new GradientDrawable();
        progressDrawable.setColor(progressColor);

        Drawable[] layers = {bgDrawable, new ClipDrawable(progressDrawable, Gravity.START, ClipDrawable.HORIZONTAL)};
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        // These ids let ProgressBar find the track and the clipped fill. The ClipDrawable level
        // follows the progress, so 40 of max 100 shows 40% of the width.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);
        progressBar.setProgressDrawable(layerDrawable);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, progressHeight);
        lp.topMargin = topBarHeight;
        progressBar.setMax(100);
        progressBar.setLayoutParams(lp);

        return progressBar;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Posted on every destruction, whether the close came from the button, the page or the
        // system.
        WudiCoupon.postEvent("onCouponClosed");

        if (webView != null) {
            webView.destroy();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }

    }

    /**
     * JavascriptInterface methods are called on a WebView worker thread, not the UI thread. That
     * is why UI work is handed to runOnUiThread or WudiCoupon.postToMain.
     */
    final class JsBridge {

        public final CouponActivity couponActivity = CouponActivity.this;

        public JsBridge() {
        }

        @JavascriptInterface
        public String getAuthorization() {
            // Returns an empty string instead of null, so the page always receives a string.
            return WudiCoupon.authorization != null ? WudiCoupon.authorization : "";
        }

        @JavascriptInterface
        public String getSdkKey() {
            return WudiCoupon.sdkKey != null ? WudiCoupon.sdkKey : "";
        }

        @JavascriptInterface
        public void closeSDK(boolean closeByClick) {
            // Reports the close to WudiCoupon before finishing. The later onDestroy then also
            // posts onCouponClosed.
            WudiCoupon.postStatusEvent(closeByClick);
            CouponActivity.this.runOnUiThread(new FinishActivityTask(this));
        }

        @JavascriptInterface
        public void dealOrder(String jsonStr) {
            // The raw JSON text is handed unparsed to ParseOrdersTask, which runs on the main
            // thread.
            WudiCoupon.postToMain(new ParseOrdersTask(this, jsonStr));
        }

        @JavascriptInterface
        public void openUrl(String openUrl) {
            CouponActivity.this.runOnUiThread(new OpenUrlTask(this, openUrl));
        }

        @JavascriptInterface
        public void postEvent(String eventType) {
            // Event names from the page go straight to WudiCoupon.postEvent without checks.
            WudiCoupon.postEvent(eventType);
        }

    }

}
