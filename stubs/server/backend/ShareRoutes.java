/*
 * The app backend stand-in's collect and score routes (share popup, score popup). Collections and
 * scores are kept per server.
 *   POST   /share/collect        form businessId, businessType, collectName, ... -> {"id": "..."}
 *   DELETE /share/collect/{id}   -> {} or 404 when there is no such collection
 *   GET    /share/score?businessId=  -> {"score": n} when the user has scored, else {}
 *   POST   /share/score          form businessId, businessType, score (0-50) -> {"score", "avgScore"}
 */
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ShareRoutes {
    private final Map<String, String> collections = new HashMap<>();
    private final Map<String, List<Integer>> scores = new HashMap<>();
    private int nextId = 1;

    private ShareRoutes() {
    }

    static void install(AppBackendServer backend) {
        ShareRoutes routes = new ShareRoutes();
        backend.on("POST", "/share/collect", routes::collect);
        backend.on("DELETE", "/share/collect/", routes::uncollect);
        backend.on("GET", "/share/score", routes::score);
        backend.on("POST", "/share/score", routes::postScore);
    }

    private synchronized AppBackendServer.Response collect(AppBackendServer.Request request) {
        String businessId = AppBackendServer.form(request.bodyText()).get("businessId");
        if (businessId == null || businessId.isEmpty()) {
            return status(400);
        }
        String id = "collect-" + nextId++;
        collections.put(id, businessId);
        return AppBackendServer.Response.json("{\"id\":\"" + id + "\"}");
    }

    private synchronized AppBackendServer.Response uncollect(AppBackendServer.Request request) {
        String id = request.path.substring("/share/collect/".length());
        return collections.remove(id) == null ? status(404) : AppBackendServer.Response.json("{}");
    }

    private synchronized AppBackendServer.Response score(AppBackendServer.Request request) {
        List<Integer> given = scores.get(AppBackendServer.form(request.query).get("businessId"));
        return AppBackendServer.Response.json(given == null ? "{}" : "{\"score\":" + given.get(given.size() - 1) + "}");
    }

    private synchronized AppBackendServer.Response postScore(AppBackendServer.Request request) {
        Map<String, String> form = AppBackendServer.form(request.bodyText());
        int score;
        try {
            score = Integer.parseInt(form.get("score"));
        } catch (NumberFormatException e) {
            return status(400);
        }
        if (score < 0 || score > 50 || form.get("businessId") == null) {
            return status(400);
        }
        List<Integer> given = scores.computeIfAbsent(form.get("businessId"), k -> new ArrayList<>());
        given.add(score);
        int avg = (int) given.stream().mapToInt(Integer::intValue).average().orElse(0);
        return AppBackendServer.Response.json("{\"score\":" + score + ",\"avgScore\":" + avg + "}");
    }

    private static AppBackendServer.Response status(int code) {
        return new AppBackendServer.Response(code, "text/plain", new byte[0]);
    }
}
