/*
 * Runs one HttpRequest over HttpURLConnection and turns every outcome into an HttpResponse.
 * execute calls openConnection, which builds the URL with encoded query parameters and sets
 * timeouts. HTTPS continues inside execute, while plain HTTP goes to executeHttpConnection only
 * when the request allows it. Both paths set the method, copy headers, write the optional body
 * (gzipped on request) and connect. They then read the body on 200 or the error stream otherwise,
 * and disconnect afterwards.
 */
package io.privonor.protection.core;

import android.text.TextUtils;

import com.safedk.android.internal.partials.AdJoeNetworkBridge;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

public class HttpClient {


    /**
     * Sends the body only when it is non-empty. The stream is gzip-wrapped when the headers map
     * holds "gzip" under the exact lower-case key "content-encoding". This must run before
     * connect, because it enables output on the connection.
     */
    static void writeBody(HttpRequest request, HttpURLConnection connection) throws IOException {
        if (!TextUtils.isEmpty(request.body)) {
            DataOutputStream dos = null;
            try {
                connection.setDoOutput(true);

                if ("gzip".equals(request.headers.get("content-encoding"))) {
                    dos = new DataOutputStream(new GZIPOutputStream(AdJoeNetworkBridge.urlConnectionGetOutputStream(connection)));
                } else {
                    dos = new DataOutputStream(AdJoeNetworkBridge.urlConnectionGetOutputStream(connection));

                }
                dos.write(request.body.getBytes(StandardCharsets.UTF_8));
                dos.flush();
            } finally {
                // Closing the stream also finishes the gzip stream and writes its trailer. Any
                // IOException from the close is swallowed.
                closeQuietly(dos);
            }
        }
    }
    /**
     * Copies each header as a request property, so a later value for the same name replaces an
     * earlier one.
     */
    static void applyRequestHeaders(HttpRequest request, HttpURLConnection connection) {
        for (Map.Entry<String, String> entry : request.headers.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    public static HttpResponse execute(HttpRequest request) throws IOException {
        HttpsURLConnection connection = null;
        try {
            URLConnection urlConnection = openConnection(request);

            // Any exception below is caught and returned as status -998. This includes the
            // IllegalStateException for a plain-HTTP URL that the request does not allow.
            if (urlConnection instanceof HttpsURLConnection) {
                connection = (HttpsURLConnection) urlConnection;
            } else if (request.allowHttp()) {
                return executeHttpConnection(urlConnection, request);
            } else {
                throw new IllegalStateException("Only Https connection allowed or set allowHttp in the HttpRequest");
            }

            connection.setRequestMethod(request.method);
            applyRequestHeaders(request, connection);
            writeBody(request, connection);
            connection.connect();

            int responseCode = AdJoeNetworkBridge.httpUrlConnectionGetResponseCode(connection);

            // Only 200 counts as success. Any other code, including 201 or 204, returns the
            // error-stream text inside an HttpError.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return new HttpResponse(responseCode, readResponseBody(connection), null);
            } else {
                return new HttpResponse(responseCode, null, new HttpError("Http Error", readStream(connection.getErrorStream()), responseCode));
            }

        } catch (Exception e) {
            return new HttpResponse(-998, null, new HttpError("Exception", e));
        } finally {
            // Only the HTTPS connection is disconnected here, because the plain-HTTP path
            // disconnects inside executeHttpConnection.
            if (connection != null) {
                AdJoeNetworkBridge.httpUrlConnectionDisconnect(connection);
            }
        }
    }
    
    /**
     * Unwraps gzip only when the server's Content-Encoding is exactly "gzip".
     */
    private static String readResponseBody(HttpURLConnection connection) throws IOException {
        String result;
        if ("gzip".equals(connection.getContentEncoding())) {
            GZIPInputStream gzipInputStream = new GZIPInputStream(AdJoeNetworkBridge.urlConnectionGetInputStream(connection));
            result = readStream(gzipInputStream);
        } else {
            result = readStream(AdJoeNetworkBridge.urlConnectionGetInputStream(connection));
        }
        return result;
    }

    private static URLConnection openConnection(HttpRequest request) throws IOException {
        // A URL that does not start with "http" is rejected here, and execute reports it as -998.
        if (!request.url.startsWith("http")) {
            throw new IllegalArgumentException("There is no HOST for the provided url: " + request.url);
        }
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(request.url);
        if (request.queryParams != null && !request.queryParams.isEmpty()) {
            boolean firstParam = true;
            for (Map.Entry<String, String> entry : request.queryParams.entrySet()) {
                try {
                    if (firstParam) {
                        urlBuilder.append("?");
                    } else {
                        urlBuilder.append("&");
                    }
                    urlBuilder.append(String.format("%s=%s", entry.getKey(), URLEncoder.encode(entry.getValue(), "UTF-8")));
                    firstParam = false;
                } catch (UnsupportedEncodingException e) {
                    // Ignore
                }
            }
        }

        URL url = new URL(urlBuilder.toString());
        URLConnection urlConnection = url.openConnection();

        urlConnection.setConnectTimeout(request.connectTimeout);
        urlConnection.setReadTimeout(request.readTimeout);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(request.useCaches);

        return urlConnection;
    }

    /**
     * Returns the whole stream as text, or "No Data" when the stream is null, which happens when
     * getErrorStream has nothing. The reader and the stream are both closed even when reading
     * fails.
     */
    static String readStream(InputStream inputStream) throws IOException {

        if (inputStream == null) return "No Data";

        BufferedReader r = null;
        StringBuilder total = null;
        try {
            total = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            r = new BufferedReader(new InputStreamReader(inputStream));

            // Read as it comes, line breaks included. The reader uses the platform default charset.
            while ((count = r.read(buffer)) != -1) {
                total.append(buffer, 0, count);
            }
        } finally {
            closeQuietly(r);
            closeQuietly(inputStream);
        }
        return total.toString();
    }
    /**
     * Closes the given object and ignores any IOException. A null argument does nothing.
     */
    static void closeQuietly(Closeable closeable) {
        if (null == closeable) return;
        try {
            closeable.close();
        } catch (IOException e) {

        }
    }
    /**
     * I/O exceptions propagate to execute, which turns them into -998.
     */
    private static HttpResponse executeHttpConnection(URLConnection urlConnection, HttpRequest request) throws IOException {
        // Returns -998 without sending anything when the connection is not an HttpURLConnection.
        if (!(urlConnection instanceof HttpURLConnection)) {
            return new HttpResponse(-998, null, new HttpError(new IllegalStateException("Connection is not HTTP")));
        }

        HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;

        try {
            httpURLConnection.setRequestMethod(request.method);
            applyRequestHeaders(request, httpURLConnection);
            writeBody(request, httpURLConnection);
            httpURLConnection.connect();

            int responseCode = AdJoeNetworkBridge.httpUrlConnectionGetResponseCode(httpURLConnection);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                return new HttpResponse(responseCode, readResponseBody(httpURLConnection), null);
            } else {
                return new HttpResponse(responseCode, null, new HttpError("Http Error", readStream(httpURLConnection.getErrorStream()), responseCode));
            }

        } finally {
            // Disconnects whether the request completed or threw.
            AdJoeNetworkBridge.httpUrlConnectionDisconnect(httpURLConnection);
        }
    }

}
