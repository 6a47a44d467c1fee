/*
 * Holds an intercepted response's status, headers and body stream. For HTML bodies, the stream is
 * rewritten so that a script tag for the bundled hook script follows each "<head>". The
 * constructor fills a missing status message from HTTP_CODE and runs the injection; when no
 * charset is given, it is detected from the bytes.
 */
package cn.com.brivotia.mobile.webview;

import android.text.TextUtils;

import cn.com.brivotia.mobile.http.HTTP_CODE;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.mozilla.universalchardet.UniversalDetector;

public class BaseWebResourceResponse {
    protected String mimeType;
    protected String encoding;
    protected int statusCode;
    protected String statusMessage;
    protected Map<String, String> responseHeaders;
    protected InputStream data;

    public String getStatus() {
        // For example, 200, "OK", text/html and UTF-8 give "200; OK; text/html; UTF-8".
        return String.format("%s; %s; %s; %s", statusCode, statusMessage, mimeType, encoding);
    }

    public BaseWebResourceResponse(String mimeType, String encoding, int statusCode,
                                   String statusMessage, Map<String, String> responseHeaders,
                                   InputStream data) throws IOException {
        this.mimeType = mimeType;
        this.encoding = encoding;
        this.statusCode = statusCode;
        // An empty or null message is replaced by HTTP_CODE's text for the status code.
        this.statusMessage = TextUtils.isEmpty(statusMessage) ? HTTP_CODE.GET_MESSAGE(statusCode)
                : statusMessage;
        this.responseHeaders = responseHeaders;
        this.data = tryInjectHtmlWithJs(data, mimeType, encoding);
    }


    /**
     * 尝试往html文件里面注入js文件，以解决WebView加载第一次页面时，发送的网络请求无法被拦截到的问题
     */
    protected InputStream tryInjectHtmlWithJs(InputStream data, String mimeType, String encoding) throws IOException {
        // Only the exact value "text/html" is rewritten; any other type, null included, returns
        // the original stream unread.
        if (!TextUtils.equals("text/html", mimeType)) {
            return data;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // The whole body is buffered in memory before decoding.
        while ((len = data.read(buffer)) > 0) {
            outputStream.write(buffer, 0, len);
        }
        if (TextUtils.isEmpty(encoding)) {
            encoding = getEncoding(outputStream.toByteArray());
        }
        // The same charset decodes the page and re-encodes it below.
        String html = outputStream.toString(encoding);
        // A plain text replace, so only a literal lowercase "<head>" gets the tag: a head tag with
        // attributes or in upper case gets none, and every occurrence gets one.
        html = html.replace("<head>", "<head><script type=\"text/javascript\" src=\"" + WebViewAction.androidSdkAssertUrl + "\" ></script>");
        return new ByteArrayInputStream(html.getBytes(encoding));
    }

    public String getEncoding(byte[] bytes) {
        UniversalDetector detector = new UniversalDetector(null);
        detector.handleData(bytes, 0, bytes.length);
        detector.dataEnd();
        String encoding = detector.getDetectedCharset();
        detector.reset();
        // With no detected charset, UTF-8 is used.
        if (encoding == null) {
            encoding = "UTF-8";
        }
        return encoding;
    }


    public static String io2Str(InputStream in) {
        StringBuilder stringBuilder = new StringBuilder();
        // The reader has no charset, so bytes decode with the platform default; "\n" follows every
        // line, so non-empty output always ends with a newline.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
        } catch (Exception e) {
            // 读取出错时返回已读取的内容
        }
        return stringBuilder.toString();
    }
}
