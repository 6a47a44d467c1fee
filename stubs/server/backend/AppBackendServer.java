/*
 * Stand-in for the app's backend (the server whose URLs JavaScript hands to the plugins), on
 * 127.0.0.1. Each area of the app installs its own routes (see installAll); a route computes its
 * answer from the request and the state it keeps.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AppBackendServer {

    /** One request as the server received it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    /** What a route answers. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(String json) {
            return new Response(200, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Route {
        Response answer(Request request) throws IOException;
    }

    private final HttpServer server;
    private final Map<String, Route> routes = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Request> received = Collections.synchronizedList(new ArrayList<>());

    private AppBackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
    }

    /** Starts a server with every area's routes installed. */
    public static AppBackendServer start() throws IOException {
        AppBackendServer backend = new AppBackendServer();
        installAll(backend);
        backend.server.start();
        return backend;
    }

    /** Each area of the app adds the call that installs its routes here. */
    private static void installAll(AppBackendServer backend) {
        ShareRoutes.install(backend);
        MediaRoutes.install(backend);
        GenseeRoutes.install(backend);
        AppRoutes.install(backend);
        PelvadorRoutes.install(backend);
    }

    /** Routes "METHOD /path" (the longest registered path prefix wins). */
    public void on(String method, String pathPrefix, Route route) {
        routes.put(method.toUpperCase() + " " + pathPrefix, route);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public List<Request> requests() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = exchange.getRequestURI().getPath();
        Request request = new Request(method, path, exchange.getRequestURI().getRawQuery(),
                exchange.getRequestHeaders(), readAll(exchange.getRequestBody()));
        received.add(request);
        Route best = null;
        int bestLength = -1;
        synchronized (routes) {
            for (Map.Entry<String, Route> e : routes.entrySet()) {
                String key = e.getKey();
                int space = key.indexOf(' ');
                String prefix = key.substring(space + 1);
                if (key.substring(0, space).equals(method) && path.startsWith(prefix) && prefix.length() > bestLength) {
                    best = e.getValue();
                    bestLength = prefix.length();
                }
            }
        }
        Response response;
        try {
            response = best == null
                    ? new Response(404, "text/plain", ("no route for " + method + " " + path).getBytes(StandardCharsets.UTF_8))
                    : best.answer(request);
        } catch (RuntimeException | IOException e) {
            response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    /** The fields of a URL-encoded form or query ("a=1&b=2"); null gives none. */
    public static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null) {
            return values;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
