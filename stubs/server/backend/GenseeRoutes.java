/*
 * Stand-in for the app backend's Gensee live routes: the live's detail, the lecturer check, the
 * phone publishing terminal and the entry report (the URLs the page hands to startLive, each
 * followed by the live's id). A live added here also gets its room on the Gensee stand-in's site
 * (com.gensee.standin.LiveServer) under the same number and tokens, as backend and site share them.
 */
package backend;

import com.gensee.common.ServiceType;
import com.gensee.standin.LiveServer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GenseeRoutes {
    public static final String DOMAIN = "site.gensee.test";
    public static final String DETAIL = "/api/gensee/detail/";
    public static final String LECTURER = "/api/gensee/lecturer/";
    public static final String TERMINAL = "/api/gensee/terminal/";
    public static final String ENTER = "/api/gensee/enter/";

    /** A live as the backend keeps it. */
    public static final class Live {
        public final String id;
        public final String number;
        public final ServiceType type;
        public volatile int status;
        public volatile int playTerminal;
        public volatile boolean lecturer;
        public final List<String> terminalReports = new CopyOnWriteArrayList<>();
        public final List<String> entries = new CopyOnWriteArrayList<>();
        public final LiveServer.Room room;

        Live(String id, int status, int playTerminal, ServiceType type) {
            this.id = id;
            this.number = "8" + id;
            this.type = type;
            this.status = status;
            this.playTerminal = playTerminal;
            room = LiveServer.openRoom(DOMAIN, number, type, "org" + id, "att" + id, "cli" + id);
        }

        String json() {
            return "{\"id\":\"" + id + "\",\"name\":\"live " + id + "\",\"status\":" + status
                    + ",\"playTerminal\":" + playTerminal + ",\"coverPath\":\"/cover/" + id + ".png\""
                    + ",\"attendeeJoinUrl\":\"https://" + DOMAIN + "/" + type.name().toLowerCase() + "/site/s/" + number + "\""
                    + ",\"webCastId\":\"" + number + "\",\"organizerToken\":\"org" + id + "\""
                    + ",\"attendeeToken\":\"att" + id + "\",\"clientAttendeeToken\":\"cli" + id + "\"}";
        }
    }

    private static final Map<String, Live> lives = new ConcurrentHashMap<>();

    private GenseeRoutes() {
    }

    public static Live addLive(String id, int status, int playTerminal, ServiceType type) {
        Live live = new Live(id, status, playTerminal, type);
        lives.put(id, live);
        return live;
    }

    /** A recording of live id on the Gensee site, entered with password. */
    public static LiveServer.Recording addRecording(String id, String password, int durationMs) {
        return LiveServer.addRecording(DOMAIN, "9" + id, password, durationMs);
    }

    public static void reset() {
        lives.clear();
        LiveServer.reset();
    }

    static void install(AppBackendServer backend) {
        backend.on("GET", DETAIL, request -> {
            Live live = lives.get(request.path.substring(DETAIL.length()));
            // The backend's code for a live that does not exist.
            return AppBackendServer.Response.json(live == null ? "{\"errorCode\":40308}" : live.json());
        });
        backend.on("GET", LECTURER, request -> {
            Live live = lives.get(request.path.substring(LECTURER.length()));
            return AppBackendServer.Response.json(String.valueOf(live != null && live.lecturer));
        });
        backend.on("PUT", TERMINAL, request -> {
            Live live = lives.get(request.path.substring(TERMINAL.length()));
            if (live == null) {
                return AppBackendServer.Response.json("{\"errorCode\":40308}");
            }
            String terminal = "";
            for (String pair : request.bodyText().split("&")) {
                if (pair.startsWith("playTerminal=")) {
                    terminal = URLDecoder.decode(pair.substring("playTerminal=".length()), StandardCharsets.UTF_8);
                }
            }
            live.terminalReports.add(terminal);
            // Publishing from the phone puts the live on air from the phone terminal.
            if ("1".equals(terminal)) {
                live.status = 2;
                live.playTerminal = 1;
            }
            return AppBackendServer.Response.json("{\"result\":\"ok\"}");
        });
        backend.on("GET", ENTER, request -> {
            Live live = lives.get(request.path.substring(ENTER.length()));
            if (live != null) {
                live.entries.add(request.query == null ? "" : request.query);
            }
            return AppBackendServer.Response.json("{}");
        });
    }
}
