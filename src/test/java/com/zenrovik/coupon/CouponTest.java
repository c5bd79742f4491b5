/*
 * Robolectric tests of WudiCoupon and its pieces against a CouponBackEnd started for each test,
 * with two wallets, one good priced at 40 coin and country NG. setUp clears the static state of
 * WudiCoupon, CouponPrefs and AdvertisingId so that each test logs in afresh. Host plays the app
 * and records payments, returns, events and callbacks. call() runs one API call and checks that
 * its result arrived on the main looper. commitGood and restart build the longer flows: a paid
 * commit, then a new login that reads the stored data again.
 */
package com.zenrovik.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AdvertisingIdService;
import standin.CouponBackEnd;

@RunWith(RobolectricTestRunner.class)
public class CouponTest {

    /**
     * The key the back end accepts, and the user id of every login in these tests.
     */
    static final String KEY = "sdk-key-1";
    static final String USER = "player-7";

    /** The host app's part: an in-memory wallet, and what it was told. */
    static class Host implements SdkHandler {
        final Map<String, Double> wallet = new HashMap<>();
        final List<String> events = new ArrayList<>();
        final List<String> handled = new ArrayList<>();
        /**
         * Null until onInitialized runs, so init() can wait for either outcome.
         */
        Boolean initialized;
        /**
         * Boxed so that null means onCloseSDK never ran.
         */
        Boolean closedByClick;

        public boolean handlerPay(String transId, String currency, double amount) {
            handled.add("pay " + transId);
            // Pay subtracts, so a 40 coin order on 100 coin leaves 60.
            wallet.merge(currency, -amount, Double::sum);
            return true;
        }

        public boolean handlerReturn(String transId, String currency, double amount) {
            handled.add("return " + transId);
            // Return adds the amount back, so paying and then returning 40 restores 100.
            wallet.merge(currency, amount, Double::sum);
            return true;
        }

        public String getBalance(String currency) {
            return String.valueOf(wallet.getOrDefault(currency, 0.0));
        }

        public void onEvent(String event) {
            events.add(event);
        }

        public void onInitialized(boolean ok) {
            initialized = ok;
        }

        public void onCloseSDK(boolean manual) {
            closedByClick = manual;
        }
    }

    static class Result implements ApiResponseListener {
        /**
         * Null until a result comes. await polls this field, so even an empty data string counts
         * as arrived.
         */
        final AtomicReference<String> data = new AtomicReference<>();
        boolean success;
        boolean onMain;

        public void onApiResponse(boolean success, String data) {
            this.success = success;
            // Records the delivering thread, which call() asserts was the main looper.
            this.onMain = Looper.myLooper() == Looper.getMainLooper();
            this.data.set(data);
        }
    }

    Application app;
    CouponBackEnd backEnd;
    AdvertisingIdService playServices;
    Host host = new Host();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the static state that init and the stored data set, so each test starts as on a
        // fresh app start.
        WudiCoupon.initializing.set(false);
        WudiCoupon.initialized.set(false);
        WudiCoupon.appContext = null;
        WudiCoupon.mainHandler = null;
        WudiCoupon.authorization = null;
        WudiCoupon.mode = null;
        CouponPrefs.couponJson = null;
        AdvertisingId.Holder.instance = null;
        // Requests go to the release address unless a test turns debug on itself.
        WudiCoupon.setDebug(false);
        backEnd = new CouponBackEnd(KEY);
        backEnd.wallets = new JSONArray("[{\"name\":\"coin\"},{\"name\":\"gem\"}]");
        // couponPageOpensOnTheGoUrlOnlyAfterInitAndIsStyledFromLogin reads this back: the title
        // text and its colour 0xFFFFFF00.
        backEnd.style = new JSONObject("{\"title\":\"CASH\",\"titleColor\":\"#FFFFFF00\",\"closeColor\":\"#FFFF0000\",\"topBarHeight\":48}");
        backEnd.countryCode = "NG";
        // The only good, g1, priced at 40 coin; commitGood buys it.
        backEnd.addGood("g1", "coin", "40");
        backEnd.start();
        playServices = AdvertisingIdService.register(app);
        host.wallet.put("coin", 100.0);
    }

    @After
    public void tearDown() throws Exception {
        backEnd.stop();
    }

    /** Idles the main looper until done, for at most 15 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // A deadline 15 s from now; the assert fails the test instead of letting it hang.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Main-looper work runs only when the test idles it. The 50 ms steps also let delayed
            // posts fire, and the short sleep gives background threads time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    void init() throws Exception {
        WudiCoupon.init(app, KEY, USER, host);
        // Waits for either outcome, since a failed init also calls onInitialized.
        await(() -> host.initialized != null);
    }

    Result call(java.util.function.Consumer<ApiResponseListener> job) throws Exception {
        Result result = new Result();
        job.accept(result);
        await(() -> result.data.get() != null);
        assertTrue(result.onMain);
        return result;
    }

    /** The login, with the previous one's state dropped, as when the app starts again. */
    void restart() throws Exception {
        // Drops the in-memory login flag, the cached stored data and the host's init result, but
        // leaves the preferences and the back end as they were, so the next init reads the stored
        // data again.
        WudiCoupon.initialized.set(false);
        CouponPrefs.couponJson = null;
        host.initialized = null;
        init();
    }

    static Map<String, String> form(RecordedRequest request) {
        return CouponBackEnd.formParams(request.getBody().readUtf8());
    }

    /** The commit flow up to the pay order, which the host handles. */
    String commitGood() throws Exception {
        // Asks for the code first; the back end keeps it in sentCodes, and that value is then
        // passed to cashCommit.
        call(listener -> WudiCoupon.sendPhoneCode("+234 800", listener));
        Result commit = call(listener -> WudiCoupon.cashCommit("+234 800", "Lagos", backEnd.sentCodes.get("+234 800"), "g1", listener));
        assertTrue(commit.success);
        // The pay outcome is reported in the background, so a report for T1 shows that the host
        // has handled the order.
        await(() -> backEnd.reports.containsKey("T1"));
        // Returns the literal "T1"; the wait above ends only if the back end named this commit T1.
        return "T1";
    }

    @Test
    public void initLogsInWithPlayServicesIdAndKeepsTheLoginData() throws Exception {
        init();
        assertTrue(host.initialized);
        assertTrue(WudiCoupon.isSdkInitialized());
        assertEquals("NG", WudiCoupon.getCountryCode());
        // No phone has been used yet, so getPhone gives an empty string.
        assertEquals("", WudiCoupon.getPhone());
        // The first recorded request is the login form.
        Map<String, String> login = form(backEnd.takeRequest());
        assertEquals(USER, login.get("user_id"));
        assertEquals(playServices.id, login.get("idfa"));
        assertEquals(CouponPrefs.getUdid(), login.get("udid"));

        // The phone of the last cash start comes back with the next login.
        call(listener -> WudiCoupon.sendPhoneCode("+234 800", listener));
        restart();
        assertEquals("+234 800", WudiCoupon.getPhone());
    }

    @Test
    public void initIsRefusedWithoutContextKeyOrUserAndThenGoesThrough() throws Exception {
        // Each refused call must leave initializing false and store no context, or the later init
        // would not go through.
        WudiCoupon.init(null, KEY, USER, host);
        WudiCoupon.init(app, "", USER, host);
        WudiCoupon.init(app, KEY, "", host);
        assertFalse(WudiCoupon.initializing.get());
        assertNull(WudiCoupon.appContext);
        init();
        assertTrue(host.initialized);
    }

    @Test
    public void initFailsWhenTheBackEndRefusesTheLogin() throws Exception {
        // The back end refuses the wrong key, and onInitialized still runs, with false.
        WudiCoupon.init(app, "not-the-key", USER, host);
        await(() -> host.initialized != null);
        assertFalse(host.initialized);
        assertFalse(WudiCoupon.isSdkInitialized());
    }

    @Test
    public void debugPicksTheAddressAndModeIsSentAtLogin() throws Exception {
        // Set before init so that the login form carries the mode.
        WudiCoupon.setMode("vip");
        WudiCoupon.setDebug(true);
        init();
        RecordedRequest login = backEnd.takeRequest();
        assertEquals("https://api.debug.example/api/user/guest", CouponBackEnd.url(login).toString());
        assertEquals("vip", form(login).get("mode"));
        // Turning debug off after login moves the next call to the release address, so the address
        // is chosen for each request.
        WudiCoupon.setDebug(false);
        call(WudiCoupon::getCashList);
        assertTrue(CouponBackEnd.url(backEnd.takeRequest()).toString().startsWith("https://api.release.example/api/cash/list?"));
    }

    /**
     * Runs a start call, idles so its posted start runs, and returns the next started activity, or
     * null if none started.
     */
    Intent startedCouponPage(Runnable start) {
        start.run();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void couponPageOpensOnTheGoUrlOnlyAfterInitAndIsStyledFromLogin() throws Exception {
        // Before init, no page opens.
        assertNull(startedCouponPage(() -> WudiCoupon.startCoupon("coin")));
        init();
        Intent intent = startedCouponPage(() -> WudiCoupon.startCoupon("coin"));
        HttpUrl go = HttpUrl.get(intent.getData().toString());
        assertEquals("/api/user/go", go.encodedPath());
        // wallets lists every back-end wallet with the host's balance as a string: coin 100.0 from
        // the wallet, and gem 0.0 from getBalance's default.
        assertEquals(new JSONObject().put("coin", "100.0").put("gem", "0.0").toString(), go.queryParameter("wallets"));
        assertEquals("coin", go.queryParameter("currency"));
        assertEquals(app.getPackageName(), go.queryParameter("bundle_id"));
        // user_id in the go URL is the server's id, with the prefix srv_, not the USER passed to
        // init.
        assertTrue(go.queryParameter("user_id").startsWith("srv_"));
        // startCouponToTarget puts the good id in good_id, and startCouponToHistory sends the
        // currency "mine".
        assertEquals("g1", HttpUrl.get(startedCouponPage(() -> WudiCoupon.startCouponToTarget("g1")).getData().toString()).queryParameter("good_id"));
        assertEquals("mine", HttpUrl.get(startedCouponPage(WudiCoupon::startCouponToHistory).getData().toString()).queryParameter("currency"));

        CouponActivity page = Robolectric.buildActivity(CouponActivity.class, intent).setup().get();
        // The WebView's parent holds the top bar at index 0; inside it, the title is child 0 and
        // the close image is child 1.
        FrameLayout topBar = (FrameLayout) ((FrameLayout) page.webView.getParent()).getChildAt(0);
        TextView title = (TextView) topBar.getChildAt(0);
        assertEquals("CASH", title.getText().toString());
        assertEquals(0xFFFFFF00, title.getCurrentTextColor());
        ImageView close = (ImageView) topBar.getChildAt(1);
        assertEquals(2131230945, shadowOf(close.getDrawable()).getCreatedFromResId());
        // The page loads exactly the go URL it was started with.
        assertEquals(intent.getData().toString(), shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(page.progressBar != null);
        close.performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void pageWithoutGoUrlCloses() {
        // An intent with no data has no go URL, so the page finishes during setup.
        assertTrue(Robolectric.buildActivity(CouponActivity.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void jsBridgeServesThePage() throws Exception {
        init();
        // The committed order T1 gives the later refusal something to undo.
        commitGood();
        ActivityController<CouponActivity> controller = Robolectric.buildActivity(CouponActivity.class,
                startedCouponPage(() -> WudiCoupon.startCoupon("coin"))).setup();
        WebView webView = controller.get().webView;
        // The page registers its bridge as AndroidCoupon, and the test calls its methods directly
        // rather than from JavaScript.
        CouponActivity.JsBridge bridge = (CouponActivity.JsBridge) shadowOf(webView).getJavascriptInterface("AndroidCoupon");
        assertEquals(KEY, bridge.getSdkKey());
        assertEquals(36, bridge.getAuthorization().length());

        bridge.postEvent("tabShown");
        bridge.openUrl("https://help.example/faq");
        // After the back end refuses T1, dealOrder receives the pending orders; the return is
        // reported once the host adds the 40 back, which restores 100.
        backEnd.refuse(USER, "T1");
        bridge.dealOrder(backEnd.pendingOrders(USER).toString());
        await(() -> backEnd.reports.get("T1").optString("type").equals("return"));
        assertEquals(100.0, host.wallet.get("coin"), 0);
        assertEquals("tabShown", host.events.get(0));
        // openUrl has started an ACTION_VIEW intent carrying the exact URL.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://help.example/faq"), opened.getData());

        // closeSDK(true) reaches onCloseSDK with true and finishes the page once the looper runs.
        bridge.closeSDK(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.closedByClick);
        assertTrue(controller.get().isFinishing());
        // Destroying the page sends onCouponClosed as the last event.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onCouponClosed", host.events.get(host.events.size() - 1));
    }

    @Test
    public void cashCommitPaysTheOrderOnceAndReportsTheBalance() throws Exception {
        init();
        String transId = commitGood();
        // 100 minus the 40 coin good.
        assertEquals(60.0, host.wallet.get("coin"), 0);
        assertEquals(List.of("pay " + transId), host.handled);
        JSONObject report = backEnd.reports.get(transId);
        assertTrue(report.getBoolean("success"));
        // The report carries the balance after payment, as a string.
        assertEquals("60.0", report.getString("currency_amount"));

        // The same order again, after the stored data is read anew: reported, not paid twice.
        backEnd.reports.clear();
        restart();
        OrderProcessor.processOrders(new JSONArray().put(signedOrder(transId, "pay", USER, CouponPrefs.getUdid())));
        await(() -> backEnd.reports.containsKey(transId));
        assertEquals(1, host.handled.size());
    }

    @Test
    public void cashCommitWithAWrongCodeFails() throws Exception {
        init();
        call(listener -> WudiCoupon.sendPhoneCode("+234 800", listener));
        Result commit = call(listener -> WudiCoupon.cashCommit("+234 800", "Lagos", "bad", "g1", listener));
        assertFalse(commit.success);
        // A wrong code fails with the data "3", and nothing is paid.
        assertEquals("3", commit.data.get());
        assertTrue(host.handled.isEmpty());
    }

    @Test
    public void refusedCommitIsReturnedAtTheNextLogin() throws Exception {
        init();
        String transId = commitGood();
        // The refusal is found at the next login, which returns the order: 60 + 40 = 100, and the
        // history shows the status refused.
        backEnd.refuse(USER, transId);
        restart();
        await(() -> backEnd.reports.get(transId).optString("type").equals("return"));
        assertEquals(100.0, host.wallet.get("coin"), 0);
        assertEquals("refused", backEnd.history(USER).getJSONObject(0).getString("status"));
    }

    /**
     * Signs an order the way OrderProcessor is expected to check it: SHA-1 over the authorization,
     * then the fields as key=value pairs joined by & in alphabetical key order, then KEY. For
     * example, T1 for player-7 hashes authorization +
     * "app_user_id=player-7&currency=coin&price=5&trans_id=T1&type=pay&udid=" + udid + KEY.
     */
    JSONObject signedOrder(String transId, String type, String user, String udid) throws Exception {
        JSONObject order = new JSONObject().put("app_user_id", user).put("udid", udid).put("trans_id", transId)
                .put("currency", "coin").put("price", "5").put("type", type);
        String text = WudiCoupon.authorization + "app_user_id=" + user + "&currency=coin&price=5&trans_id=" + transId
                + "&type=" + type + "&udid=" + udid + KEY;
        return order.put("signature", DeviceUtils.sha1(text));
    }

    @Test
    public void ordersForAnotherUserOrDeviceOrWithABadSignatureAreRefused() throws Exception {
        init();
        String udid = CouponPrefs.getUdid();
        // A is for another user and B for another device; C's price was changed after signing, so
        // its signature no longer matches. Only D is valid, so only "return D" is handled.
        JSONArray orders = new JSONArray()
                .put(signedOrder("A", "pay", "someone-else", udid))
                .put(signedOrder("B", "pay", USER, "other-device"))
                .put(signedOrder("C", "pay", USER, udid).put("price", "50"))
                .put(signedOrder("D", "return", USER, udid));
        OrderProcessor.processOrders(orders);
        assertEquals(List.of("return D"), host.handled);
    }

    @Test
    public void cashListGivesTheGoods() throws Exception {
        init();
        Result list = call(WudiCoupon::getCashList);
        assertTrue(list.success);
        // The data is the goods array, and its first entry is g1.
        assertEquals("g1", new JSONArray(list.data.get()).getJSONObject(0).getString("id"));
    }

    @Test
    public void phoneCodeIsAskedWithTheWalletBalancesAndAnEmptyPhoneFails() throws Exception {
        init();
        Result start = call(listener -> WudiCoupon.sendPhoneCode("+234 800", listener));
        assertTrue(start.success);
        // Skips the login request, so the next request is the phone-code request.
        backEnd.takeRequest();
        // Balances as strings, in back-end wallet order: coin from the host, and gem defaulting to
        // 0.0.
        assertEquals("{\"coin\":\"100.0\",\"gem\":\"0.0\"}", form(backEnd.takeRequest()).get("wallets"));
        assertTrue(backEnd.sentCodes.containsKey("+234 800"));
        Result empty = call(listener -> WudiCoupon.sendPhoneCode("", listener));
        assertFalse(empty.success);
        // An empty phone fails with the data "2".
        assertEquals("2", empty.data.get());
    }

    @Test
    public void cashHistoryListsTheCommits() throws Exception {
        init();
        commitGood();
        Result history = call(WudiCoupon::getCashHistory);
        assertTrue(history.success);
        JSONObject entry = new JSONArray(history.data.get()).getJSONObject(0);
        assertEquals("T1", entry.getString("trans_id"));
        // The status is paid because the host handled the pay order.
        assertEquals("paid", entry.getString("status"));
    }

    @Test
    public void storedDataThatDoesNotDecryptGivesAFreshUdid() throws Exception {
        // Sets only what CouponPrefs needs, without logging in.
        WudiCoupon.appContext = app;
        WudiCoupon.sdkKey = KEY;
        String udid = CouponPrefs.getUdid();
        CouponPrefs.couponJson = null;
        // After the cache is dropped, the udid is read back unchanged from the stored data.
        assertEquals(udid, CouponPrefs.getUdid());
        // Overwrites the stored data with text that does not decrypt; commit() writes
        // synchronously, so the next read sees it.
        app.getSharedPreferences(CouponPrefs.COUPON_PREFS_NAME, Context.MODE_PRIVATE).edit().putString("coupon_data", "garbage").commit();
        CouponPrefs.couponJson = null;
        String fresh = CouponPrefs.getUdid();
        // Data that does not decrypt is replaced, and a fresh 36-character udid comes back.
        assertNotEquals(udid, fresh);
        assertEquals(36, fresh.length());
    }

    String advertisingIdWithoutPlayServices() throws Exception {
        // Makes binding the advertising-ID service fail, as on a device that doesn't have it.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        AtomicReference<String> id = new AtomicReference<>();
        // Runs on its own thread because the read blocks, while await keeps the main looper going.
        new Thread(() -> id.set(new GoogleAdvertisingId(app).getAdvertisingId())).start();
        await(() -> id.get() != null);
        return id.get();
    }

    @Test
    public void withoutPlayServicesTheStoredIdIsReusedElseANewOneIsStored() throws Exception {
        WudiCoupon.appContext = app;
        String made = advertisingIdWithoutPlayServices();
        // Without the service, an id with the prefix wudi_ is made and stored, and the second read
        // returns the stored id.
        assertTrue(made.startsWith("wudi_"));
        assertEquals(made, CouponPrefs.getAdvertisingId());
        assertEquals(made, advertisingIdWithoutPlayServices());
    }

    @Test
    public void emailChooserListsTheMailAppsAndIsFalseWithoutAny() {
        WudiCoupon.appContext = app;
        // No app answers mailto yet, so the call returns false and starts no chooser.
        assertFalse(DeviceUtils.openEmailChooser());
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.mail.app";
        mail.activityInfo.name = "com.mail.app.Compose";
        // The mail app is registered for both a mailto SENDTO intent and a launcher intent before
        // it is listed.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.mail.app");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, mail);
        assertTrue(DeviceUtils.openEmailChooser());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's inner intent targets the mail app's package.
        assertEquals("com.mail.app", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
    }
}
