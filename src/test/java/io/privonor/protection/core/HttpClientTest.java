/*
 * Checks HttpClient.execute end to end against a MockWebServer that listens on the loopback
 * address, started fresh before each test and shut down after it. Each test queues a canned reply
 * and builds an HttpRequest from a URL, a method and a flag for plain HTTP. It then runs the
 * request and asserts both on the HttpResponse and on what the server recorded. The HTTPS test
 * replaces the process-wide HttpsURLConnection defaults so that the certificate made for the run
 * is trusted, and restores them in finally so that later tests see the originals.
 */
package io.privonor.protection.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url() then gives the address actually bound
        // for this test.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    String url(String path) {
        return server.url(path).toString();
    }

    /**
     * The try block closes the GZIPOutputStream before toByteArray runs, because closing is what
     * writes the gzip trailer; without it the reply body would be a truncated stream.
     */
    static Buffer gzip(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes("UTF-8"));
        }
        return new Buffer().write(bytes.toByteArray());
    }

    @Test
    public void httpsSendsHeadersQueryAndGzipBodyAndGunzipsTheReply() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(server.getHostName()).build();
        // The false turns off the CONNECT tunnel, so TLS begins as soon as the connection opens.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        // These defaults are process-wide: every HttpsURLConnection created from here on trusts
        // only the certificate made for this test, until finally puts the saved ones back.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        // The verifier accepts only the server's own host name, the one the certificate carries as
        // its subject alternative name.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> host.equals(server.getHostName()));
        try {
            server.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip").setBody(gzip("{\"ok\":true}")));
            HttpRequest request = new HttpRequest(url("/v1/check"), "POST", false);
            // The header name is lower case, and the test later gunzips the recorded body, so it
            // expects the client to compress the body whenever this header asks for gzip.
            request.headers.put("content-encoding", "gzip");
            request.headers.put("X-Client", "sdk");
            // The space must arrive as '+', so the recorded request line has to read q=a+b.
            request.queryParams.put("q", "a b");
            request.body = "{\"device\":\"é\"}";

            HttpResponse response = HttpClient.execute(request);

            assertEquals(200, response.code);
            assertEquals("{\"ok\":true}", response.body);
            assertNull(response.error);
            RecordedRequest recorded = server.takeRequest();
            assertEquals("POST /v1/check?q=a+b HTTP/1.1", recorded.getRequestLine());
            assertEquals("sdk", recorded.getHeader("X-Client"));
            // The recorded body is still compressed; gunzipping it and decoding it as UTF-8 must
            // give back the exact text, é included.
            String sent = new String(new GZIPInputStream(recorded.getBody().inputStream()).readAllBytes(), "UTF-8");
            assertEquals("{\"device\":\"é\"}", sent);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier);
        }
    }

    @Test
    public void plainHttpIsRefusedUnlessAllowed() throws Exception {
        // No reply is queued here, so a request count of zero shows the refusal happens before
        // anything reaches the server; -998 is expected in both the response code and the error
        // code.
        HttpResponse response = HttpClient.execute(new HttpRequest(url("/"), "GET", false));
        assertEquals(-998, response.code);
        assertEquals(-998, response.error.code);
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void allowedPlainHttpSendsItsMethodAndBodyAndKeepsTheReplysLines() throws Exception {
        server.enqueue(new MockResponse().setBody("line one\nline two\n"));
        // Passing true as the third argument allows plain http, unlike the refused case above.
        HttpRequest request = new HttpRequest(url("/item/1"), "PUT", true);
        request.body = "name=é中";

        HttpResponse response = HttpClient.execute(request);

        // Both newlines, the trailing one included, must survive the read.
        assertEquals("line one\nline two\n", response.body);
        RecordedRequest recorded = server.takeRequest();
        assertEquals("PUT", recorded.getMethod());
        assertEquals("name=é中", recorded.getBody().readUtf8());
    }

    @Test
    public void otherCodesGiveAnHttpErrorWithTheErrorText() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("no such item"));
        HttpResponse response = HttpClient.execute(new HttpRequest(url("/item/2"), "GET", true));
        assertEquals(404, response.code);
        // For a 404 the body stays null and the server's text moves to error.message; error.type
        // is only checked to be non-empty.
        assertNull(response.body);
        assertEquals("no such item", response.error.message);
        assertEquals(404, response.error.code);
        assertTrue(response.error.type.length() > 0);
    }
}
