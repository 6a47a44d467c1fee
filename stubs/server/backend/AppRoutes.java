/*
 * App backend stand-in routes for the AndUtilPlugin actions: GET /image draws the PNG that
 * saveImageByUrl downloads (query w, h and rgb colour); GET /files/<name> is a download (an APK
 * for apkDownloader), whose bytes are the name repeated up to the query's size (default 1024).
 */
package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

final class AppRoutes {
    private AppRoutes() {
    }

    static void install(AppBackendServer backend) {
        backend.on("GET", "/image", request -> {
            Map<String, String> q = AppBackendServer.form(request.query);
            int w = Integer.parseInt(q.getOrDefault("w", "2"));
            int h = Integer.parseInt(q.getOrDefault("h", "2"));
            int rgb = Integer.parseInt(q.getOrDefault("rgb", "ff0000"), 16);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return new AppBackendServer.Response(200, "image/png", out.toByteArray());
        });
        backend.on("GET", "/files/", request -> {
            byte[] name = request.path.substring("/files/".length()).getBytes(StandardCharsets.UTF_8);
            byte[] body = new byte[Integer.parseInt(AppBackendServer.form(request.query).getOrDefault("size", "1024"))];
            for (int i = 0; i < body.length && name.length > 0; i++) {
                body[i] = name[i % name.length];
            }
            return new AppBackendServer.Response(200, "application/vnd.android.package-archive", body);
        });
    }
}
