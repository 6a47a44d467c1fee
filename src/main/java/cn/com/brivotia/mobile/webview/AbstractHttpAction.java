/*
 * Intercepts WebView requests for configured authorities and replays them over an HTTP stack
 * supplied by a subclass, restoring POST bodies the WebView cannot expose. JavaScript first calls
 * handleWebViewXHR or handleWebViewXHRFormPost, which stores the request JSON in requestDataList
 * and sets isFormPost. The intercepted request then goes through handleRequestWrapper, which
 * checks scheme and authority, strips the random header and calls handleRequest. Subclasses call
 * getBodyAndUrl to pair the URL with a stored body, and that entry is removed. Relative stored
 * URLs resolve against startPageUrl, so onPageStarted must run first.
 */
package cn.com.brivotia.mobile.webview;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URL;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractHttpAction {
    static final String TAG = "AbstractHttpAction";
    /**
     * Name of both the query parameter and the request header that carry the per-request random;
     * getBodyAndUrl strips the parameter and filterRandomHeader strips the header before sending.
     */
    protected static String INFO_SEC_RANDOM = "infosecRandom";

    /**
     * 需要在js中拦截的Authority
     */
    private List<String> authorities;
    /**
     * Set by onPageStarted; getFullUrl takes protocol, authority and directory from it, so it must
     * be set before any relative stored URL is resolved.
     */
    private URL startPageUrl;
    /**
     * form表单post 默认为false 当调用handleWebViewXHRFormPost()后，应置为true
     */
    boolean isFormPost = false;
    /**
     * 用于储存前端js传过来的post请求，包含url、random、body等字段，
     * 其中random是个随机数
     */
    final List<JSONObject> requestDataList = new CopyOnWriteArrayList<>();

    /**
     * 传入需要拦截的Authority数组，其他会直接让系统处理
     *
     * @param authorities 需要拦截的Authority数组
     */
    public void setAuthorities(List<String> authorities) {
        this.authorities = authorities;
    }

    /**
     * 根据Authority决定是否拦截
     * 如果不需要拦截，会走系统的拦截处理
     * 如果Authority等于已配置的，则拦截
     * 如果Authority等于已配置的规则，也拦截
     *
     * @param url 待检查的Authority
     * @return true则拦截，否则不拦截
     */
    public boolean containsApiAuthority(String url) {
        // A null or empty list makes every authority fail the check.
        if (authorities == null || authorities.size() == 0)
            return false;
        for (String e : authorities) {
            if (TextUtils.equals(url, e)) {
                return true;
            }
            // An entry with '*' is used as a pattern: each '*' becomes \S* and the whole authority
            // must match. For example, "*.example.com" matches "api.example.com". Other characters
            // match only themselves, so "*.example.com" does not match "myexample.com".
            if (e.contains("*")
                    && Pattern.compile(Pattern.quote(e).replace("*", "\\E\\S*\\Q")).matcher(url).matches()) {
                return true;
            }
        }
        return false;
    }


    /**
     * 将原本的url添加随机数之后会变成类似于.../login_mb.html?infosecRandom=randomStr
     * 将添加的随机数在用户发送请求之前移除，将移除的随机数与前端js传递的post请求的random参数进行比较
     * 如果一致，则从数据集合中拿到post的body参数，并将body参数与移除随机数后的url一同返回
     */
    protected Map.Entry<String, String> getBodyAndUrl(Uri uri) {
        // Read before stripping; a URL without the parameter gives null, which never equals
        // optString's value, so only the form branch can match it.
        String random = uri.getQueryParameter(INFO_SEC_RANDOM);
        String url = tryRemoveQuery(uri, INFO_SEC_RANDOM);
        Map.Entry<String, String> entry = new AbstractMap.SimpleEntry<>(url, null);

        for (JSONObject data : requestDataList) {
            String dataUrl = getFullUrl(data.optString("url"));
            // Form branch: the URL alone decides, only the first stored entry with it is consumed,
            // and clearing the flag means the next form post needs a new bridge call.
            if (isFormPost && TextUtils.equals(url, dataUrl)) {
                String body = data.optString("body");
                requestDataList.remove(data);
                isFormPost = false;
                entry.setValue(body);
                return entry;
            } else if (TextUtils.equals(random, data.optString("random")) && TextUtils.equals(url, dataUrl)) {
                String body = data.optString("body");
                requestDataList.remove(data);
                // A body that is the literal text "null" is returned as no body; the entry is
                // still removed.
                if (!TextUtils.isEmpty(body) && TextUtils.equals("null", body)) {
                    return entry;
                }
                entry.setValue(body);
                break;
            }
        }
        // With no match the value stays null, so the request is sent without a body.
        return entry;
    }

    protected String getFullUrl(String url) {
        if (url.startsWith("https")) {
            return url;
        }
        if (url.startsWith("/")) {
            return startPageUrl.getProtocol().concat("://").concat(startPageUrl.getAuthority()).concat(url);
        }
        String ref = startPageUrl.getPath();
        ref = ref.substring(0, ref.lastIndexOf("/"));
        LinkedList<String> refItems = getNonEmptyPathItems(ref);
        LinkedList<String> urlItems = getNonEmptyPathItems(url);
        LinkedList<String> ret = new LinkedList<>(refItems);
        for (String val : urlItems) {
            if (!TextUtils.equals("..", val)) {
                ret.add(val);
            } else if (!ret.isEmpty()) {
                ret.removeLast();
            }
        }
        StringBuilder sb = new StringBuilder(startPageUrl.getProtocol());
        sb.append("://").append(startPageUrl.getAuthority());
        for (String val : ret) {
            sb.append("/").append(val);
        }
        return sb.toString();
    }

    private LinkedList<String> getNonEmptyPathItems(String url) {
        LinkedList<String> ret = new LinkedList<>(Arrays.asList(url.split("/")));
        // remove(Object) drops only the first empty item, the one a leading slash produces; split
        // already drops trailing empty items.
        ret.remove("");
        return ret;
    }

    /**
     * 试着将query的某一个键值对移除
     * eg: tryRemoveQuery(uri,"infosecRandom")
     * 这里假设原始的url为.../login_mb.html?a=b&c=d&infosecRandom=randomStr
     * 那么返回的url将为.../login_mb.html?a=b&c=d
     */
    protected String tryRemoveQuery(Uri uri, String removeKey) {
        // The key is searched in the whole url text, so a hit in the path or a value of a url with
        // a query still leads to a rebuild.
        if (!uri.toString().contains(removeKey) || uri.getEncodedQuery() == null) {
            return uri.toString();
        }
        Uri.Builder builder = new Uri.Builder()
                .scheme(uri.getScheme())
                .encodedAuthority(uri.getEncodedAuthority())
                .encodedPath(uri.getEncodedPath());
        StringBuilder query = new StringBuilder();
        for (String pair : uri.getEncodedQuery().split("&")) {
            // The key is the text before the first "=", percent-decoded before comparing; a pair
            // with no "=" is compared whole, and every pair with the key is dropped.
            if (TextUtils.equals(Uri.decode(pair.split("=")[0]), removeKey)) {
                continue;
            }
            query.append(query.length() == 0 ? "" : "&").append(pair);
        }
        // The other pairs are kept as they were sent, so percent-escapes stay escaped. The
        // fragment is not carried over.
        return builder.encodedQuery(query.length() == 0 ? null : query.toString()).build().toString();
    }

    /**
     * 其中handleWebView接口有两个，分别是post请求和表单提交的post请求的方式
     * 添加handleWebView接口是解决在post请求里面的body,无法被拦截到，故需要js与java交互，将每个post请求数据暂存
     *
     * @param requestData 包含post请求的数据,是个json字符串
     */
    public void handleWebViewXHR(String requestData) {
        handleWebViewRequest(requestData, false);
    }

    public void handleWebViewXHRFormPost(String requestData) {
        handleWebViewRequest(requestData, true);
    }

    private void handleWebViewRequest(String requestData, boolean isFormPost) {
        Logger.logD(TAG, String.format("js调用: requestData=%s; isFormPost=%s", requestData, isFormPost));
        // The flag is set before parsing, so unparsable JSON still changes it while nothing is
        // stored.
        this.isFormPost = isFormPost;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(requestData);
            requestDataList.add(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onPageStarted(URL startPageUrl) {
        Logger.logD(TAG, "onPageStarted: url=" + startPageUrl);
        this.startPageUrl = startPageUrl;
    }

    public WebResourceResponseWrapper handleRequestWrapper(String method, Uri uri, Map<String, String> requestHeaders) throws Exception {
        // Non-https schemes and unlisted authorities throw here, before handleRequest runs, so no
        // network call is made for them.
        checkUrlBeforeRequest(uri);
        // The random header is removed from the caller's own map, in place.
        WebResourceResponseWrapper responseWrapper = handleRequest(method, uri, filterRandomHeader(requestHeaders));
        checkContentTypeAfterRequest(responseWrapper.mimeType);
        return responseWrapper;
    }

    private void checkUrlBeforeRequest(Uri uri) throws Exception {
        String protocol = uri.getScheme();
        if (!TextUtils.equals("https", protocol)) {
            throw new Exception(String.format("Scheme \"%s\" isn't supported, let sys handle it", protocol));
        }
        String authority = uri.getAuthority();
        if (!containsApiAuthority(authority)) {
            throw new Exception(String.format("Authority \"%s\" isn't Configured, let sys handle it", authority));
        }
    }

    private Map<String, String> filterRandomHeader(Map<String, String> requestHeaders) {
        if (requestHeaders != null) {
            requestHeaders.remove(INFO_SEC_RANDOM);
        }
        return requestHeaders;
    }

    private void checkContentTypeAfterRequest(String mimeType) throws Exception {
    }

    public abstract WebResourceResponseWrapper handleRequest(String method, Uri uri,
                                                             Map<String, String> requestHeaders) throws Exception;


}
