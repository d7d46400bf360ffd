/*
 * Stand-in for the reader API server, which can't be had here: a small HTTP server on 127.0.0.1
 * that answers from stubs/api/reader-api-data.json (the organization's settings and its users)
 * and keeps every request it was sent, so that a run can read them back.
 */
package com.galridex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReaderApiStub implements AutoCloseable {
    private static final String PREFIX = "/readerapi/";

    /** One request as the stand-in received it. */
    public static class Request {
        public final String method;
        public final String path;
        public final String authToken;
        public final Map<String, String> params;

        Request(String method, String path, String authToken, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.authToken = authToken;
            this.params = params;
        }
    }

    private final HttpServer server;
    private final JSONObject organization;
    private final JSONArray users;
    public final List<Request> received = new CopyOnWriteArrayList<>();
    /** Seconds reported per "<courseId>/<itemId>". */
    public final Map<String, Integer> reportedTime = new ConcurrentHashMap<>();

    public ReaderApiStub() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/api/reader-api-data.json")), StandardCharsets.UTF_8));
        organization = data.getJSONObject("organization");
        users = data.getJSONArray("users");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    /** The base address to give the app: http://127.0.0.1:port/readerapi/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    public Request last(String path) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).path.equals(path)) {
                return received.get(i);
            }
        }
        return null;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = "POST".equals(exchange.getRequestMethod())
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(PREFIX.length()),
                exchange.getRequestHeaders().getFirst("x-auth-token"), parse(query));
        received.add(request);
        Object[] answer;
        try {
            answer = answer(request);
        } catch (Exception e) {
            answer = new Object[]{500, "{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}"};
        }
        byte[] body = answer[1].toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders((Integer) answer[0], body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object[] answer(Request request) throws Exception {
        Map<String, String> params = request.params;
        String alias = organization.getString("orgAlias");
        if (request.path.equals("organization")) {
            return new Object[]{200, organization};
        } else if (request.path.equals("login")) {
            JSONObject user = find("login", params.getOrDefault("email", ""));
            if (user == null || !user.getString("password").equals(params.get("password"))) {
                return new Object[]{404, new JSONObject().put("message", "Wrong e-mail or password")};
            } else if (user.has("blocked")) {
                return new Object[]{403, user.getJSONObject("blocked")};
            }
            return new Object[]{200, new JSONObject().put("_id", organization.getString("_id"))
                    .put("userId", user.getString("userId")).put("authToken", user.getString("authToken"))
                    .put("userEmail", alias + '-' + user.getString("email")).put("phone", user.getString("phone"))};
        } else if (request.path.equals("user/getById")) {
            JSONObject user = find("authToken", String.valueOf(request.authToken));
            if (user == null) {
                return new Object[]{401, new JSONObject().put("message", "Not signed in")};
            }
            return new Object[]{200, new JSONObject().put("userId", user.getString("userId")).put("name", user.getString("name"))
                    .put("email", user.getString("email")).put("phone", user.getString("phone"))};
        } else if (request.path.matches("users/resetPassword/v[12]")) {
            JSONObject user = find("login", params.getOrDefault("email", ""));
            if (user == null) {
                return new Object[]{404, new JSONObject().put("message", "No such user")};
            }
            return new Object[]{200, new JSONObject().put("email", user.getString("email"))
                    .put("message", "A link to reset the password was sent to " + user.getString("email"))};
        } else if (request.path.equals("fcm/token")) {
            if (params.getOrDefault("token", "").isEmpty()) {
                return new Object[]{400, new JSONObject().put("message", "token is required")};
            }
            return new Object[]{200, new JSONObject().put("status", "saved")};
        } else if (request.path.matches("courses/[^/]+/time/update")) {
            String key = request.path.split("/")[1] + '/' + params.get("itemId");
            int total = reportedTime.merge(key, Integer.parseInt(params.get("time")), Integer::sum);
            return new Object[]{200, new JSONObject().put("time", total)};
        }
        return new Object[]{404, new JSONObject().put("message", "Unknown path " + request.path)};
    }

    /** The user whose field matches: "login" matches "<orgAlias>-<email>" or the alternate login id. */
    private JSONObject find(String field, String value) throws Exception {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            boolean match = field.equals("login")
                    ? value.equals(organization.getString("orgAlias") + '-' + user.getString("email")) || value.equals(user.optString("altLoginId", null))
                    : value.equals(user.getString(field));
            if (match) {
                return user;
            }
        }
        return null;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }
}
