/*
 * The public request methods encode their parameter map and pass it to execute, as a query for GET
 * or as a body for POST. Execute builds the address from the base URL, adds the stored auth token,
 * and sends the request. It returns the body and status as a ServiceResponse. The calls block the
 * calling thread. Only I/O failures throw; any HTTP status, including errors, comes back as a
 * normal result.
 */
package com.galridex.reader.network;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.utility.SessionUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Calls the reader API over HttpURLConnection: GET with the params as a query, POST with them as
 * form fields, the session's auth token in a header. Error answers keep their body.
 */
public class ApiClient {
    /** The system property that points the app at another API, e.g. a server on this machine. */
    public static final String BASE_URL_PROPERTY = "reader.api.baseUrl";
    private static final String DEFAULT_BASE_URL = "https://learn.coursehost.example/readerapi/";
    public static final String AUTH_TOKEN_HEADER = "x-auth-token";

    /**
     * Read on every request, so a change to the property takes effect on the next call.
     */
    public static String getBaseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
    }

    public static ServiceResponse doGetRequest(String path, Map<String, String> params) throws IOException {
        String query = encode(params);
        // An empty map adds no question mark, so "organization" is requested as it is.
        return execute("GET", path + (query.isEmpty() ? "" : "?" + query), null);
    }

    public static ServiceResponse doPostRequest(String path, Map<String, String> params) throws IOException {
        // Even an empty map gives a non-null form, so every POST sends a body, possibly an empty
        // one.
        return execute("POST", path, encode(params));
    }

    private static ServiceResponse execute(String method, String path, String form) throws IOException {
        // The leading slash is dropped so that the path joins cleanly to the default base URL,
        // which ends in a slash. For example, "/fcm/token" and "fcm/token" give the same address.
        String relativePath = path.startsWith("/") ? path.substring(1) : path;
        HttpURLConnection connection = (HttpURLConnection) new URL(getBaseUrl() + relativePath).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // SessionUtility is reached through ApplicationLevel's static instance, so requests
            // need the application's onCreate to have run first.
            String authToken = SessionUtility.getInstance(ApplicationLevel.getInstance()).getAuthToken();
            // When no one is signed in the token is empty, and then no header is sent.
            if (!authToken.isEmpty()) {
                connection.setRequestProperty(AUTH_TOKEN_HEADER, authToken);
            }
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Non-2xx codes do not throw here; only connection or I/O failures do.
            int statusCode = connection.getResponseCode();
            // From 400 up, the body is on the error stream, which can be null. read turns a null
            // stream into an empty body.
            InputStream body = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new ServiceResponse(read(body), statusCode);
        } finally {
            // The connection is released even when writing or reading throws.
            connection.disconnect();
        }
    }

    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            // For example, key "a b" with a null value becomes "a+b=". Pairs follow the map's
            // iteration order, which a HashMap does not fix.
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        // The stream is closed after it has been read in full.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        }
    }
}
