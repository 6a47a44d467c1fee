/*
 * Declares the contract for performing a network request from its URL, method, header string and
 * body, and the HttpResult value that carries the reply back: status code, message, headers as
 * JSON and the body as an unread stream. HttpResult can be built in one call or filled through
 * setters.
 */
package cn.com.brivotia.mobile.webview;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public interface WebViewNetWorker {
    HttpResult handleNetworkRequest(String url, String method, String headerStr, String body) throws IOException;

    /**
     * Its fields are public as well as wrapped by accessors, so both ways of access read and write
     * the same values.
     */
    final class HttpResult {

        public HttpResult(int responseCode, String responseMsg, JSONObject responseHeaderJson, InputStream inputStream) {
            this.responseCode = responseCode;
            this.responseMsg = responseMsg;
            this.responseHeaders = responseHeaderJson;
            this.responseBody = inputStream;
        }

        /**
         * The empty constructor leaves the code at 0 and the other fields null until setters fill
         * them.
         */
        public HttpResult() {

        }

        public int getResponseCode() {
            return responseCode;
        }

        public void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }

        public String getResponseMsg() {
            return responseMsg;
        }

        public void setResponseMsg(String responseMsg) {
            this.responseMsg = responseMsg;
        }

        public JSONObject getResponseHeaders() {
            return responseHeaders;
        }

        public void setResponseHeaders(JSONObject responseHeaders) {
            this.responseHeaders = responseHeaders;
        }

        public InputStream getResponseBody() {
            return responseBody;
        }

        public void setResponseBody(InputStream responseBody) {
            this.responseBody = responseBody;
        }

        public int responseCode;
        public String responseMsg;
        public JSONObject responseHeaders;
        public InputStream responseBody;
    }
}
