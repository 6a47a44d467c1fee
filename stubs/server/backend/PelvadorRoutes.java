/*
 * Stand-in for the app backend's routes that the com.pelvador live screens call: broadcast access,
 * collect (favourites), a live's activities (exam, survey, evaluation) and the user's exam record.
 * The answers are computed from the request and the state kept here (collects made, and the
 * activities and exams a test puts in, as the backend's own data).
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PelvadorRoutes {
    public static final String ACCESS = "/api/v1/live/pelvador/access";
    public static final String COLLECT = "/api/v1/system/collect";
    static final String BUSINESS = "/api/v1/live/new/front/business/";
    static final String EXAM_RECORD = "/api/v1/exam/exam/front/user-record/";

    /** businessId -> collect id */
    private static final Map<String, String> COLLECTS = new LinkedHashMap<>();
    /** liveId -> its activities as JSON objects */
    private static final Map<String, List<String>> BUSINESSES = new HashMap<>();
    /** exam businessId -> {allowed attempts, attempts used} */
    private static final Map<String, int[]> EXAMS = new HashMap<>();
    private static int collectSequence;

    private PelvadorRoutes() {
    }

    static void install(AppBackendServer backend) {
        synchronized (PelvadorRoutes.class) {
            COLLECTS.clear();
            BUSINESSES.clear();
            EXAMS.clear();
        }
        backend.on("GET", ACCESS, PelvadorRoutes::access);
        backend.on("GET", COLLECT, request -> collected(AppBackendServer.form(request.query).get("businessId")));
        backend.on("POST", COLLECT, request -> collect(AppBackendServer.form(request.bodyText())));
        backend.on("DELETE", COLLECT + "/", request -> uncollect(request.path.substring(COLLECT.length() + 1)));
        backend.on("GET", BUSINESS, request -> businesses(request.path.substring(BUSINESS.length())));
        backend.on("GET", EXAM_RECORD, request -> examRecord(request.path.substring(EXAM_RECORD.length())));
    }

    /** An activity of a live: type 0 exam, 1 survey, 2 evaluation. */
    public static synchronized void addBusiness(String liveId, int type, String businessId, String name) {
        BUSINESSES.computeIfAbsent(liveId, k -> new ArrayList<>()).add("{\"id\":\"" + liveId + "-" + businessId
                + "\",\"liveId\":\"" + liveId + "\",\"liveBusinessId\":\"" + businessId + "\",\"finishStatus\":0,"
                + "\"liveBusiness\":{\"businessId\":\"" + businessId + "\",\"businessName\":\"" + name
                + "\",\"businessType\":" + type + ",\"liveId\":\"" + liveId + "\"}}");
    }

    /** An exam the user may sit allowed times (0: unlimited), of which used are spent. */
    public static synchronized void putExam(String businessId, int allowed, int used) {
        EXAMS.put(businessId, new int[]{allowed, used});
    }

    /**
     * Broadcast access: a lecturer (identity 2) broadcasts with the live's own account, a class
     * master (identity 3) with the class's; the password is the live's.
     */
    private static AppBackendServer.Response access(AppBackendServer.Request request) {
        Map<String, String> q = AppBackendServer.form(request.query);
        String id = q.get("id");
        String identity = q.get("identity");
        if (id == null || id.isEmpty() || !("2".equals(identity) || "3".equals(identity) && q.get("classId") != null)) {
            return error(400, "直播参数错误");
        }
        String thirdUserId = "3".equals(identity) ? "class-" + q.get("classId") : "";
        return AppBackendServer.Response.json("{\"pelvadorPassword\":\"" + Integer.toHexString(("live:" + id).hashCode())
                + "\",\"pelvadorThirdUserId\":\"" + thirdUserId + "\"}");
    }

    private static synchronized AppBackendServer.Response collected(String businessId) {
        String id = COLLECTS.get(businessId);
        return AppBackendServer.Response.json(id == null ? "{}" : "{\"id\":\"" + id + "\",\"businessId\":\"" + businessId + "\"}");
    }

    private static synchronized AppBackendServer.Response collect(Map<String, String> form) {
        String businessId = form.get("businessId");
        if (businessId == null || form.get("collectName") == null) {
            return error(400, "收藏参数错误");
        }
        String id = COLLECTS.computeIfAbsent(businessId, k -> "collect-" + (++collectSequence));
        return AppBackendServer.Response.json("{\"id\":\"" + id + "\",\"businessId\":\"" + businessId + "\"}");
    }

    private static synchronized AppBackendServer.Response uncollect(String collectId) {
        boolean removed = COLLECTS.values().remove(collectId);
        return removed ? AppBackendServer.Response.json("{}") : error(404, "收藏不存在");
    }

    private static synchronized AppBackendServer.Response businesses(String liveId) {
        return AppBackendServer.Response.json("[" + String.join(",", BUSINESSES.getOrDefault(liveId, new ArrayList<>())) + "]");
    }

    private static synchronized AppBackendServer.Response examRecord(String businessId) {
        int[] exam = EXAMS.get(businessId);
        if (exam == null) {
            return error(404, "考试不存在");
        }
        return AppBackendServer.Response.json("{\"id\":\"" + businessId + "\",\"supportOffline\":1,\"status\":1,\"allowExamTimes\":"
                + exam[0] + ",\"examRegist\":{\"examTimes\":" + (exam[1] == 0 ? "null" : "\"" + exam[1] + "\"") + "}}");
    }

    private static AppBackendServer.Response error(int status, String message) {
        return new AppBackendServer.Response(status, "application/json;charset=utf-8",
                ("{\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8));
    }
}
