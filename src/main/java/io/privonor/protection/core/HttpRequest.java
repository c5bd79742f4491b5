/*
 * A mutable set of request settings: headers, query parameters, body, timeouts and caching can be
 * changed after construction. url, method and the plain-HTTP permission are fixed when the request
 * is built.
 */
package io.privonor.protection.core;

import java.util.HashMap;
import java.util.Map;

/**
 * One request for HttpClient.execute. Plain HTTP is refused unless the request is built to allow it.
 */
public class HttpRequest {

    public final String url;
    public final String method;
    /**
     * Both maps are final but still mutable, so callers fill them after construction.
     */
    public final Map<String, String> headers = new HashMap<>();
    public final Map<String, String> queryParams = new HashMap<>();
    public String body;
    /** Milliseconds. */
    public int connectTimeout = 15000;
    /** Milliseconds. */
    public int readTimeout = 15000;
    /**
     * Caching stays off unless a caller turns it on.
     */
    public boolean useCaches = false;
    /**
     * Private with only a getter, so the plain-HTTP permission can't change once the request is
     * built.
     */
    private final boolean allowHttp;

    public HttpRequest(String url, String method, boolean allowHttp) {
        this.url = url;
        this.method = method;
        this.allowHttp = allowHttp;
    }

    public boolean allowHttp() {
        return allowHttp;
    }
}
