/*
 * Stand-in for the security SDK's server (MAuthServer), on 127.0.0.1 (HTTP, or HTTPS given a TLS
 * context). Every call is a form POST to /MAuthServer/<path>, answered with a JSON object whose
 * "resultcode" is "000000" on success.
 * Endpoints live in route files of their own (ConfigRoutes, ...), each with
 * `static void install(MAuthServer)`, registered in installAll; an endpoint computes its answer
 * from the form and the state the server keeps. GET requests serve the files put with `serve`.
 * An endpoint that throws is answered with HTTP 500 (a transport failure for the SDK).
 */
package mauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class MAuthServer {

    public static final String APP_NAME = "MAuthServer";

    public interface Endpoint {
        JSONObject answer(Map<String, String> form) throws Exception;
    }

    /** One form POST as received: its path under /MAuthServer and its fields. */
    public static final class Call {
        public final String path;
        public final Map<String, String> form;

        Call(String path, Map<String, String> form) {
            this.path = path;
            this.form = form;
        }
    }

    /** Policy settings A01..A27 in plain text; /mobile/register sends each Base64-encoded. */
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    /** appId -> appSecretKey of the apps this server knows. */
    public final Map<String, String> appSecrets = new ConcurrentHashMap<>();
    /** imei -> appId ("" outside app-index mode) of the registered devices. */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    /** Package name -> newest version code of the integrator apps this server offers. */
    public final Map<String, Integer> appVersions = new ConcurrentHashMap<>();
    /** Accounts by user name. */
    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** PC identifier -> the bind code that PC shows (what a PC asks for before a phone binds it). */
    public final Map<String, String> bindCodes = new ConcurrentHashMap<>();

    /** An account: profile, sign code, device, lock, OTP seed and the PCs bound to it. */
    public static final class User {
        public final String username;
        public final String uid;
        public String realname;
        public String mobile = "";
        public String email = "";
        public String code;
        public String device;
        public int istoken;
        public boolean locked;
        public byte[] seed;
        public String seedId;
        public final List<Pc> pcs = Collections.synchronizedList(new ArrayList<>());

        User(String username, String uid) {
            this.username = username;
            this.uid = uid;
        }
    }

    /** A PC bound to an account, with its push id, its own OTP seed and its login log. */
    public static final class Pc {
        public final String name;
        public final String id;
        public final String pushId;
        public final byte[] seed;
        public final String seedId;
        public final List<String> log = Collections.synchronizedList(new ArrayList<>());

        Pc(String name, String id, String pushId, byte[] seed, String seedId) {
            this.name = name;
            this.id = id;
            this.pushId = pushId;
            this.seed = seed;
            this.seedId = seedId;
        }
    }

    private final HttpServer server;
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<>());

    private MAuthServer(SSLContext tls) throws IOException {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        if (tls == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        }
        server.createContext("/", this::serve);
    }

    public static MAuthServer start() throws IOException {
        return start(null);
    }

    /** With a TLS context the server speaks HTTPS (the SDK then needs the CA certificate as basePath). */
    public static MAuthServer start(SSLContext tls) throws IOException {
        MAuthServer mauth = new MAuthServer(tls);
        installAll(mauth);
        mauth.server.start();
        return mauth;
    }

    /** Each area of the SDK adds the call that installs its endpoints here. */
    private static void installAll(MAuthServer mauth) {
        ConfigRoutes.install(mauth);
        UserRoutes.install(mauth);
        OtpRoutes.install(mauth);
        PcRoutes.install(mauth);
        GroupRoutes.install(mauth);
        PdfRoutes.install(mauth);
        QrRoutes.install(mauth);
        CertRoutes.install(mauth);
    }

    /** Registers (or replaces) the endpoint for a path under /MAuthServer, e.g. "/mobile/register". */
    public void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** The endpoint registered for a path (to extend it), null when there is none. */
    public Endpoint endpoint(String path) {
        return endpoints.get(path);
    }

    /** Serves content on GET at a path of this server; returns its URL. */
    public String serve(String path, byte[] content) {
        files.put(path, content);
        return "http://" + host() + path;
    }

    /** host:port, the SDK's baseUrl (http without a CA certificate). */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The forms received at a path, oldest first. */
    public List<Map<String, String>> calls(String path) {
        List<Map<String, String>> forms = new ArrayList<>();
        synchronized (calls) {
            for (Call call : calls) {
                if (call.path.equals(path)) {
                    forms.add(call.form);
                }
            }
        }
        return forms;
    }

    public void stop() {
        server.stop(0);
    }

    /** The account a form names by "uid" or, without one, by "username"; null when unknown. */
    public User user(Map<String, String> form) {
        String uid = form.get("uid");
        if (uid == null || uid.isEmpty()) {
            return users.get(form.getOrDefault("username", ""));
        }
        for (User user : users.values()) {
            if (user.uid.equals(uid)) {
                return user;
            }
        }
        return null;
    }

    public static JSONObject reply(String resultcode) throws Exception {
        return new JSONObject().put("resultcode", resultcode);
    }

    public static JSONObject fail(String resultcode, String resultmsg) throws Exception {
        return reply(resultcode).put("resultmsg", resultmsg);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        int status = 200;
        String type = "application/json;charset=utf-8";
        byte[] out;
        if ("GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            out = files.get(path);
            type = "application/octet-stream";
            if (out == null) {
                status = 404;
                out = new byte[0];
            }
        } else {
            String prefix = "/" + APP_NAME;
            String route = path.startsWith(prefix) ? path.substring(prefix.length()) : path;
            Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
            calls.add(new Call(route, form));
            Endpoint endpoint = endpoints.get(route);
            try {
                out = (endpoint == null ? fail("RS9999", "no endpoint " + route) : endpoint.answer(form))
                        .toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                status = 500;
                out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
