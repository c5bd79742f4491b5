// Stand-in for the attribution back end at the domain given to WudiAttribution.init, which is not
// to be had here. A MockWebServer Dispatcher on 127.0.0.1; its URL is the domain. Written from the
// client's code: it checks the MD5 signature with the app key's secret and keeps what the calls
// store, in memory.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttributionBackEnd extends Dispatcher {

    private static final List<String> SIGNING_FIELDS = java.util.Arrays.asList(
            "timestamp", "bundle_id", "nonce", "app_key", "signature", "af_id", "idfa");

    private final Map<String, String> secrets = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** getRequestCount() tells how many calls reached it. */
    public final MockWebServer server = new MockWebServer();

    /** Given by the operator: configuration values by key, and the cash types on offer. */
    public final Map<String, String> configuration = new HashMap<>();
    public final JSONArray cashTypes = new JSONArray();
    /** af_id -> the login it reported: af_id, idfa, version, timezone. */
    public final Map<String, JSONObject> logins = new HashMap<>();
    /** "country_code phone" -> the code the SMS would carry. */
    public final Map<String, String> verifyCodes = new HashMap<>();

    private final Map<String, Map<String, Double>> worth = new HashMap<>();
    private final Map<String, JSONArray> applications = new HashMap<>();
    private final Map<String, String> settings = new HashMap<>();

    public AttributionBackEnd(String appKey, String secretKey) {
        secrets.put(appKey, secretKey);
        server.setDispatcher(this);
    }

    /** Starts on 127.0.0.1 and gives the domain to hand to init. */
    public String start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            Map<String, String> params = CouponBackEnd.formParams(request.getBody().clone().readUtf8());
            String secret = secrets.get(params.get("app_key"));
            if (secret == null || !signature(params, secret).equals(params.get("signature"))) {
                return new MockResponse().setResponseCode(403).setBody("bad signature");
            }
            String afId = params.get("af_id");
            switch (request.getPath()) {
                case "/api/login":
                    JSONObject login = new JSONObject();
                    for (String key : new String[]{"af_id", "idfa", "version", "timezone"}) {
                        login.put(key, params.get(key));
                    }
                    logins.put(afId, login);
                    return CouponBackEnd.json(0, "ok", null);
                case "/api/ad_worth":
                    Map<String, Double> totals = worth.computeIfAbsent(afId, k -> new HashMap<>());
                    double total = totals.getOrDefault(params.get("type"), 0.0) + Double.parseDouble(params.get("impression_data"));
                    totals.put(params.get("type"), total);
                    return CouponBackEnd.json(0, "ok", total);
                case "/api/configuration":
                    String value = configuration.get(params.get("key"));
                    return value == null ? new MockResponse().setResponseCode(404) : CouponBackEnd.json(0, "ok", value);
                case "/api/send_verify":
                    verifyCodes.put(params.get("country_code") + " " + params.get("phone"), String.format("%06d", random.nextInt(1000000)));
                    return CouponBackEnd.json(0, "ok", null);
                case "/api/cash_apply":
                    JSONObject fields = new JSONObject();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (!SIGNING_FIELDS.contains(entry.getKey())) {
                            fields.put(entry.getKey(), entry.getValue());
                        }
                    }
                    applications.computeIfAbsent(afId, k -> new JSONArray()).put(fields);
                    return CouponBackEnd.json(0, "ok", null);
                case "/api/cash_apply_list":
                    return CouponBackEnd.json(0, "ok", applications.getOrDefault(afId, new JSONArray()));
                case "/api/cash_types":
                    return CouponBackEnd.json(0, "ok", cashTypes);
                case "/api/save_setting":
                    settings.put(afId, params.get("content"));
                    return CouponBackEnd.json(0, "ok", null);
                case "/api/get_setting":
                    return CouponBackEnd.json(0, "ok", settings.getOrDefault(afId, ""));
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    /** Names sorted, values URL-encoded, app_key=KEY last, then the secret; MD5, upper case. */
    private static String signature(Map<String, String> params, String secret) throws Exception {
        List<String> names = new ArrayList<>(params.keySet());
        names.remove("app_key");
        names.remove("signature");
        Collections.sort(names);
        StringBuilder text = new StringBuilder();
        for (String name : names) {
            text.append(name).append('=').append(URLEncoder.encode(params.get(name), "UTF-8")).append('&');
        }
        text.append("app_key=").append(params.get("app_key")).append(secret);
        return CouponBackEnd.hex("MD5", text.toString()).toUpperCase();
    }
}
