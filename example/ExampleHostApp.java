// The host app's part, and no more: it starts the stand-in back ends, then calls the library as an
// app would and prints what each call gave. Run under Robolectric by: mvn -B -q test -Pexample
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zenrovik.attribution.WudiAttribution;
import com.zenrovik.coupon.SdkHandler;
import com.zenrovik.coupon.WudiCoupon;

import io.privonor.protection.core.HttpClient;
import io.privonor.protection.core.HttpRequest;
import io.privonor.protection.core.HttpResponse;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdvertisingIdService;
import standin.AttributionBackEnd;
import standin.CouponBackEnd;

@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

    /** The app's wallet, kept in memory. */
    final Map<String, Double> wallet = new HashMap<>(Map.of("coin", 100.0));

    /**
     * Acts for the host app in both roles: it moves coin for orders, reports balances, and
     * releases the latch when init ends.
     */
    final SdkHandler handler = new SdkHandler() {
        public boolean handlerPay(String transId, String currency, double amount) {
            // merge adds -amount to the balance: 100 plus -40 gives 60, and a currency not yet
            // present starts at -amount.
            wallet.merge(currency, -amount, Double::sum);
            return true;
        }

        public boolean handlerReturn(String transId, String currency, double amount) {
            wallet.merge(currency, amount, Double::sum);
            return true;
        }

        public String getBalance(String currency) {
            // An unknown currency gives "0.0".
            return String.valueOf(wallet.getOrDefault(currency, 0.0));
        }

        public void onEvent(String event) {
            System.out.println("coupon event: " + event);
        }

        public void onInitialized(boolean ok) {
            System.out.println("WudiCoupon.init -> onInitialized(" + ok + ")");
            // Releases waitForCallback; done must already be set when init is called, so it is
            // created before that call.
            done.countDown();
        }
    };

    /**
     * Replaced after every wait, so each SDK call must be followed by exactly one waitForCallback.
     */
    CountDownLatch done;

    /** Lets the main looper run the SDKs' callbacks until the next one has come. */
    void waitForCallback() throws InterruptedException {
        // Callbacks posted to the main looper run only when it is idled. The loop advances 50 ms
        // at a time and sleeps briefly so background threads can progress, and it never gives up.
        while (done.getCount() > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        done = new CountDownLatch(1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdvertisingIdService.register(app);
        CouponBackEnd coupons = new CouponBackEnd("demo-sdk-key");
        // Set before start so that the back end knows the coin wallet.
        coupons.wallets = new JSONArray("[{\"name\":\"coin\"}]");
        coupons.addGood("g1", "coin", "40");
        coupons.start();
        AttributionBackEnd attribution = new AttributionBackEnd("demo-app-key", "demo-secret");
        String domain = attribution.start();
        // Created before init, since onInitialized counts it down.
        done = new CountDownLatch(1);

        WudiCoupon.init(app, "demo-sdk-key", "player-1", handler);
        waitForCallback();

        WudiCoupon.startCoupon("coin");
        // Runs the start that startCoupon posted, so the page intent is there to read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(app).getNextStartedActivity();
        System.out.println("startCoupon -> " + page.getComponent().getShortClassName() + " on " + page.getData());
        // true lets a plain http go URL through, since HttpRequest refuses plain HTTP otherwise.
        HttpResponse html = HttpClient.execute(new HttpRequest(page.getData().toString(), "GET", true));
        System.out.println("HttpClient.execute(go URL) -> " + html.code + " " + html.body);

        WudiCoupon.getCashList((success, data) -> {
            System.out.println("getCashList -> " + success + " " + data);
            done.countDown();
        });
        waitForCallback();

        // domain is the address that attribution.start returned.
        WudiAttribution.init(app, domain, "demo-app-key", "demo-secret", () -> {
            System.out.println("WudiAttribution.init -> onInitialized, isInitialized " + WudiAttribution.isInitialized());
            done.countDown();
        });
        waitForCallback();
        WudiAttribution.reportLogin((method, success, data) -> {
            System.out.println(method + " -> " + success + " " + data);
            done.countDown();
        });
        waitForCallback();

        attribution.stop();
        coupons.stop();
    }
}
