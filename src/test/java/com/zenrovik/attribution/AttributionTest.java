/*
 * Robolectric tests of WudiAttribution against an AttributionBackEnd that is started for each
 * test. Each test runs init, then one or more calls through call(), and checks the outcome and
 * what the back end recorded. call() also requires the global listener to have seen exactly what
 * the per-call listener saw. Outcomes asserts that every callback arrives on the main looper. The
 * await helper comes from CouponTest and fails after 15 s.
 */
package com.zenrovik.attribution;

import static com.zenrovik.coupon.CouponTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zenrovik.coupon.DeviceUtils;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdvertisingIdService;
import standin.AttributionBackEnd;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {

    /**
     * Records each outcome as "method success data". The assert runs inside the callback, so a
     * callback off the main looper fails right there.
     */
    static class Outcomes implements ApiResponseListener {
        /**
         * A concurrent list, since callbacks add to it while the await loop reads it.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();

        public void onApiResponse(String method, boolean success, String data) {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            seen.add(method + " " + success + " " + data);
        }
    }

    Application app;
    AttributionBackEnd backEnd;
    AdvertisingIdService playServices;
    String domain;
    String afId;
    boolean initialized;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared so that the advertising-ID source is rebuilt for this test from this test's
        // context and the AdvertisingIdService registered below.
        AdvertisingId.Holder.instance = null;
        backEnd = new AttributionBackEnd("app-key", "secret");
        // Seeded before start: getConfiguration("theme") expects "dark" and getCashTypes expects
        // one paypal entry.
        backEnd.configuration.put("theme", "dark");
        backEnd.cashTypes.put(new JSONObject().put("type", "paypal"));
        domain = backEnd.start();
        playServices = AdvertisingIdService.register(app);
        // The back end files logins under this id, which
        // initTakesTheAppsFlyerIdAndTheAdvertisingId reads back with logins.get(afId).
        afId = DeviceUtils.getAppsFlyerUid(app);
    }

    @After
    public void tearDown() throws Exception {
        backEnd.stop();
        // Cleared so that a listener from this test can't receive the next test's outcomes.
        WudiAttribution.setApiResponseListener(null);
    }

    void init(String secret) throws Exception {
        // The callback sets initialized, and await idles the main looper until it is true.
        WudiAttribution.init(app, domain, "app-key", secret, () -> initialized = true);
        await(() -> initialized);
    }

    /** Runs one call and gives its outcome, after checking the global listener saw the same. */
    JSONObject call(Consumer<ApiResponseListener> job) throws Exception {
        Outcomes global = new Outcomes();
        Outcomes own = new Outcomes();
        WudiAttribution.setApiResponseListener(global);
        job.accept(own);
        // Waits until both listeners have at least one entry; the lists must then be equal and in
        // the same order.
        await(() -> !own.seen.isEmpty() && !global.seen.isEmpty());
        assertEquals(own.seen, global.seen);
        // The limit of 3 keeps any spaces inside the data: "getSetting false " splits into
        // "getSetting", "false" and "", and the trailing empty part is kept.
        String[] parts = own.seen.get(0).split(" ", 3);
        return new JSONObject().put("method", parts[0]).put("success", Boolean.parseBoolean(parts[1])).put("body", parts[2]);
    }

    static Object data(JSONObject outcome) throws Exception {
        assertTrue(outcome.getBoolean("success"));
        // A failed outcome trips the assert first; otherwise the body is parsed as JSON and only
        // its data field is returned.
        return new JSONObject(outcome.getString("body")).get("data");
    }

    @Test
    public void initTakesTheAppsFlyerIdAndTheAdvertisingId() throws Exception {
        // Checked first, because an empty id would make the later logins.get(afId) lookup
        // meaningless.
        assertTrue(afId.length() > 0);
        init("secret");
        assertTrue(WudiAttribution.isInitialized());
        JSONObject outcome = call(WudiAttribution::reportLogin);
        assertEquals("reportLogin", outcome.getString("method"));
        assertTrue(outcome.getBoolean("success"));
        // The login is stored under the id that init read, and its idfa and timezone must match
        // what the device gave.
        JSONObject login = backEnd.logins.get(afId);
        assertEquals(playServices.id, login.getString("idfa"));
        assertEquals(DeviceUtils.getTimeZoneId(), login.getString("timezone"));
    }

    @Test
    public void settingIsSavedThenReadBack() throws Exception {
        init("secret");
        call(listener -> WudiAttribution.saveSetting("{\"music\":false}", listener));
        // The saved setting string comes back unchanged as the data field.
        assertEquals("{\"music\":false}", data(call(WudiAttribution::getSetting)));
    }

    @Test
    public void cashApplicationIsMadeWithItsJsonFieldsThenListed() throws Exception {
        init("secret");
        call(listener -> WudiAttribution.cashApply("{\"account\":\"ann@example.com\",\"amount\":5}", listener));
        // The application's fields are read back from the first entry of the list.
        JSONObject application = ((JSONArray) data(call(WudiAttribution::getCashApplyList))).getJSONObject(0);
        assertEquals("ann@example.com", application.getString("account"));
        assertEquals("5", application.getString("amount"));
    }

    @Test
    public void configurationIsReadAndAnUnknownKeyFails() throws Exception {
        init("secret");
        assertEquals("dark", data(call(listener -> WudiAttribution.getConfiguration("theme", listener))));
        // An unknown key gives an unsuccessful outcome, which is still delivered to both
        // listeners.
        assertFalse(call(listener -> WudiAttribution.getConfiguration("nope", listener)).getBoolean("success"));
    }

    @Test
    public void impressionsAddUp() throws Exception {
        init("secret");
        call(listener -> WudiAttribution.reportImpression("USD", "0.25", listener));
        // The back end sums the revenue: 0.25 then 0.5 gives 0.75, compared within 1e-9.
        assertEquals(0.75, ((Number) data(call(listener -> WudiAttribution.reportImpression("USD", "0.5", listener)))).doubleValue(), 1e-9);
    }

    @Test
    public void verifyCodeIsSentForPhoneAndCountry() throws Exception {
        init("secret");
        assertTrue(call(listener -> WudiAttribution.sendVerifyCode("800 555", "+234", listener)).getBoolean("success"));
        // The code is filed under the country code, a space, then the phone: "+234" and "800 555"
        // give "+234 800 555".
        assertTrue(backEnd.verifyCodes.containsKey("+234 800 555"));
    }

    @Test
    public void cashTypesAreRead() throws Exception {
        init("secret");
        assertEquals("paypal", ((JSONArray) data(call(WudiAttribution::getCashTypes))).getJSONObject(0).getString("type"));
    }

    @Test
    public void nothingIsSentBeforeInitOrWithAMissingArgument() throws Exception {
        // Clears the context so that the first two calls run as if init had never happened.
        WudiAttribution.sContext = null;
        Outcomes outcomes = new Outcomes();
        WudiAttribution.setApiResponseListener(outcomes);
        // Before init, these calls must neither reach the server nor call the listener.
        WudiAttribution.reportLogin(outcomes);
        WudiAttribution.getCashTypes(outcomes);
        init("secret");
        // After init, an empty key, an empty country code and a null body are each dropped before
        // anything is sent.
        WudiAttribution.getConfiguration("", outcomes);
        WudiAttribution.sendVerifyCode("800 555", "", outcomes);
        WudiAttribution.cashApply(null, outcomes);
        // Gives any wrongly posted callback 500 ms of looper time to show up before checking that
        // nothing came.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, backEnd.server.getRequestCount());
        assertTrue(outcomes.seen.isEmpty());
    }

    @Test
    public void wronglySignedCallIsRefused() throws Exception {
        // A wrong secret still completes init, because init sends no request here; the one
        // request, signed with that secret, is refused.
        init("not-the-secret");
        JSONObject outcome = call(WudiAttribution::getSetting);
        assertFalse(outcome.getBoolean("success"));
        // A refused call gives success false with empty data.
        assertEquals("", outcome.getString("body"));
        assertEquals(1, backEnd.server.getRequestCount());
    }
}
