// Stand-in for the coupon back end behind ApiClient's fixed debug and release addresses, which is
// not to be had here. A MockWebServer Dispatcher on 127.0.0.1, reached through the JVM settings
// https.proxyHost / https.proxyPort (a CONNECT tunnel, then TLS with a certificate of its own for
// both addresses, which start() makes the JVM trust) so the client keeps its addresses. Written
// from the client's code; all state is in memory.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponBackEnd extends Dispatcher {

    private final String sdkKey;
    private final SecureRandom random = new SecureRandom();
    /** takeRequest() below gives each request the client made. */
    public final MockWebServer server = new MockWebServer();
    /** The stand-in's own certificate for ApiClient's two addresses. */
    private final HeldCertificate certificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName("api.debug.example").addSubjectAlternativeName("api.release.example").build();

    /** What the login hands out: the host's wallets ([{"name":...}]), the page style, the country code. */
    public JSONArray wallets = new JSONArray();
    public JSONObject style = new JSONObject();
    public String countryCode = "";
    /** The goods on offer: {"id", "currency", "price"}. */
    public final JSONArray goods = new JSONArray();
    /** phone -> the code the SMS would carry. */
    public final Map<String, String> sentCodes = new HashMap<>();
    /** trans_id -> what the client reported for it: {"type", "success", "currency_amount"}. */
    public final Map<String, JSONObject> reports = new HashMap<>();

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> byAuthorization = new HashMap<>();
    private int transCount;

    static class User {
        final String hostUserId;
        final String serverId = "srv_" + UUID.randomUUID().toString().substring(0, 8);
        String udid = "";
        String phone = "";
        String authorization;
        final JSONArray history = new JSONArray();
        /** type_transId -> unsigned order, until the client reports it. */
        final Map<String, JSONObject> pending = new LinkedHashMap<>();

        User(String hostUserId) {
            this.hostUserId = hostUserId;
        }
    }

    public CouponBackEnd(String sdkKey) {
        this.sdkKey = sdkKey;
        server.setDispatcher(this);
    }

    /** Starts on 127.0.0.1, points the JVM's https proxy settings at it and its trust store at the certificate. */
    public void start() throws Exception {
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        server.setProtocolNegotiationEnabled(false); // HTTP/1.1, which keeps the Host header
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("coupon-back-end", certificate.certificate());
        File file = File.createTempFile("coupon-back-end", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trusted.store(out, "standin".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public void stop() throws IOException {
        for (String key : new String[] {"https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore",
                "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"}) {
            System.clearProperty(key);
        }
        server.shutdown();
    }

    /** The next request the client made inside its tunnel, the CONNECTs left out; null after 15 s without one. */
    public RecordedRequest takeRequest() throws InterruptedException {
        RecordedRequest request;
        do {
            request = server.takeRequest(15, java.util.concurrent.TimeUnit.SECONDS);
        } while (request != null && "CONNECT".equals(request.getMethod()));
        return request;
    }

    /** The URL the client asked for: https when it came over TLS. */
    public static HttpUrl url(RecordedRequest request) {
        return HttpUrl.get((request.getHandshake() != null ? "https://" : "http://") + request.getHeader("Host")
                + request.getRequestLine().split(" ")[1]);
    }

    @Override
    public MockResponse peek() {
        // Each connection starts with a CONNECT, after which TLS begins.
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    public void addGood(String id, String currency, String price) throws Exception {
        goods.put(new JSONObject().put("id", id).put("currency", currency).put("price", price));
    }

    /** The commits of a host user, as cash/history answers them. */
    public JSONArray history(String hostUserId) {
        User user = users.get(hostUserId);
        return user == null ? new JSONArray() : user.history;
    }

    /** The user's unreported orders, signed for the current login, as the coupon page gets them. */
    public synchronized JSONArray pendingOrders(String hostUserId) throws Exception {
        User user = users.get(hostUserId);
        JSONArray orders = new JSONArray();
        for (JSONObject order : user.pending.values()) {
            orders.put(signed(order, user.authorization));
        }
        return orders;
    }

    /** The operator refuses a commit: a return order for it goes out at the user's next login. */
    public synchronized void refuse(String hostUserId, String transId) throws Exception {
        User user = users.get(hostUserId);
        JSONObject pay = findCommit(user, transId);
        pay.put("status", "refused");
        JSONObject order = order(user, transId, pay.getString("currency"), pay.getString("price"), "return");
        user.pending.put("return_" + transId, order);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            if ("CONNECT".equals(request.getMethod())) {
                return peek();
            }
            HttpUrl url = url(request);
            Map<String, String> params = "POST".equals(request.getMethod())
                    ? formParams(request.getBody().clone().readUtf8()) : queryParams(url);
            String path = url.encodedPath().substring(1);
            if (path.equals("api/user/go")) {
                // The WebView loads the page as buildGoUrl makes it: unsigned, without authorization.
                return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body><h1>Coupons</h1><p>"
                        + url.queryParameter("user_id") + ": " + url.queryParameter("wallets") + "</p></body></html>");
            }
            String authorization = request.getHeader("authorization");
            if (!signature(authorization, params).equalsIgnoreCase(params.get("signature"))) {
                return json(401, "bad signature", null);
            }
            if (path.equals("api/user/guest")) {
                return login(params);
            }
            User user = byAuthorization.get(authorization);
            if (user == null) {
                return json(403, "not logged in", null);
            }
            user.udid = params.get("udid");
            switch (path) {
                case "api/cash/list":
                    return json(0, "ok", goods);
                case "api/cash/start":
                    return cashStart(user, params);
                case "api/cash/commit":
                    return cashCommit(user, params, authorization);
                case "api/cash/history":
                    return json(0, "ok", user.history);
                case "api/pay":
                case "api/return":
                    return report(user, path.substring(4), params);
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private MockResponse login(Map<String, String> params) throws Exception {
        String hostUserId = params.get("user_id");
        User user = users.computeIfAbsent(hostUserId, User::new);
        user.udid = params.get("udid");
        user.authorization = UUID.randomUUID().toString();
        byAuthorization.put(user.authorization, user);
        JSONArray orders = pendingOrders(hostUserId);
        JSONObject data = new JSONObject()
                .put("authorization", user.authorization)
                .put("user_id", user.serverId)
                .put("wallets", wallets)
                .put("style", style)
                .put("phone", user.phone)
                .put("country_code", countryCode)
                .put("orders", orders);
        return json(0, "ok", data);
    }

    private MockResponse cashStart(User user, Map<String, String> params) throws Exception {
        String phone = params.get("phone");
        if (phone == null || phone.isEmpty()) {
            return json(2, "phone is empty", null);
        }
        user.phone = phone;
        String code = String.format("%06d", random.nextInt(1000000));
        sentCodes.put(phone, code);
        return json(0, "ok", new JSONObject().put("phone", phone));
    }

    private MockResponse cashCommit(User user, Map<String, String> params, String authorization) throws Exception {
        String phone = params.get("phone");
        if (phone == null || !params.get("code").equals(sentCodes.get(phone))) {
            return json(3, "wrong code", null);
        }
        JSONObject good = null;
        for (int i = 0; i < goods.length(); i++) {
            if (goods.getJSONObject(i).getString("id").equals(params.get("good_id"))) {
                good = goods.getJSONObject(i);
            }
        }
        if (good == null) {
            return json(4, "no such good", null);
        }
        String currency = good.getString("currency");
        String price = good.getString("price");
        String wallets = params.get("wallets");
        double balance = wallets == null ? 0 : new JSONObject(wallets).optDouble(currency, 0);
        if (balance < Double.parseDouble(price)) {
            return json(5, "balance too low", null);
        }
        sentCodes.remove(phone);
        String transId = "T" + (++transCount);
        JSONObject order = order(user, transId, currency, price, "pay");
        user.pending.put("pay_" + transId, order);
        user.history.put(new JSONObject().put("trans_id", transId).put("good_id", good.getString("id"))
                .put("currency", currency).put("price", price).put("phone", phone)
                .put("address", params.get("address")).put("status", "pending"));
        return json(0, "ok", new JSONObject().put("orders", new JSONArray().put(signed(order, authorization))));
    }

    private MockResponse report(User user, String type, Map<String, String> params) throws Exception {
        String transId = params.get("trans_id");
        boolean wasPending = user.pending.remove(type + "_" + transId) != null;
        boolean success = "1".equals(params.get("success"));
        reports.put(transId, new JSONObject().put("type", type).put("success", success)
                .put("currency_amount", params.get("currency_amount")));
        if (wasPending && type.equals("pay")) {
            findCommit(user, transId).put("status", success ? "paid" : "failed");
        }
        return json(0, "ok", null);
    }

    private static JSONObject findCommit(User user, String transId) throws Exception {
        for (int i = 0; i < user.history.length(); i++) {
            if (user.history.getJSONObject(i).getString("trans_id").equals(transId)) {
                return user.history.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("no commit " + transId);
    }

    private static JSONObject order(User user, String transId, String currency, String price, String type) throws Exception {
        return new JSONObject().put("app_user_id", user.hostUserId).put("udid", user.udid)
                .put("trans_id", transId).put("currency", currency).put("price", price).put("type", type);
    }

    /** The order as the client checks it: sha1 of authorization, sorted k=v joined by '&', sdk key. */
    private JSONObject signed(JSONObject order, String authorization) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (java.util.Iterator<String> keys = order.keys(); keys.hasNext(); ) {
            String key = keys.next();
            fields.put(key, order.getString(key));
        }
        return new JSONObject(order.toString()).put("signature", sign(authorization, fields));
    }

    /** The request's signature as the client makes it: the signature field itself left out. */
    private String signature(String authorization, Map<String, String> params) {
        Map<String, String> fields = new HashMap<>(params);
        fields.remove("signature");
        return sign(authorization, fields);
    }

    private String sign(String authorization, Map<String, String> fields) {
        List<String> keys = new ArrayList<>(fields.keySet());
        Collections.sort(keys);
        StringBuilder joined = new StringBuilder();
        for (String key : keys) {
            if (joined.length() > 0) {
                joined.append('&');
            }
            joined.append(key).append('=').append(fields.get(key));
        }
        return hex("SHA-1", (authorization == null ? "" : authorization) + joined + sdkKey);
    }

    static String hex(String algorithm, String text) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"))) {
                out.append(String.format("%02x", b & 0xff));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A form body's fields, decoded. */
    public static Map<String, String> formParams(String body) {
        return queryParams(HttpUrl.get("http://form/?" + body));
    }

    private static Map<String, String> queryParams(HttpUrl url) {
        Map<String, String> params = new HashMap<>();
        for (String name : url.queryParameterNames()) {
            params.put(name, url.queryParameter(name));
        }
        return params;
    }

    static MockResponse json(int code, String msg, Object data) {
        try {
            JSONObject body = new JSONObject().put("code", code).put("msg", msg);
            if (data != null) {
                body.put("data", data);
            }
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
