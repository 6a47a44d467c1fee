/*
 * Stand-in for the app backend's upload routes (part of AppBackendServer): POST /media/upload takes
 * a multipart form and answers with what it received: each file part's field, file name, content
 * type and size, and the plain fields.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MediaRoutes {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern TYPE = Pattern.compile("(?i)content-type: *(\\S+)");

    static void install(AppBackendServer backend) {
        backend.on("POST", "/media/upload", request -> {
            Matcher boundary = BOUNDARY.matcher(String.valueOf(request.header("Content-Type")));
            if (!boundary.find()) {
                return new AppBackendServer.Response(400, "text/plain", "not multipart".getBytes(StandardCharsets.UTF_8));
            }
            // ISO-8859-1 keeps one char per byte, so lengths are byte counts.
            String body = new String(request.body, StandardCharsets.ISO_8859_1);
            StringBuilder files = new StringBuilder();
            StringBuilder fields = new StringBuilder();
            for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String head = part.substring(0, split);
                String data = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                Matcher name = NAME.matcher(head);
                Matcher filename = FILENAME.matcher(head);
                Matcher type = TYPE.matcher(head);
                String field = name.find() ? name.group(1) : "";
                if (filename.find()) {
                    files.append(files.length() == 0 ? "" : ",").append(String.format(
                            "{\"field\":\"%s\",\"name\":\"%s\",\"type\":\"%s\",\"size\":%d}",
                            field, filename.group(1), type.find() ? type.group(1) : "", data.length()));
                } else {
                    fields.append(fields.length() == 0 ? "" : ",").append(String.format("\"%s\":\"%s\"", field,
                            new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)));
                }
            }
            return AppBackendServer.Response.json("{\"code\":0,\"files\":[" + files + "],\"fields\":{" + fields + "}}");
        });
    }
}
