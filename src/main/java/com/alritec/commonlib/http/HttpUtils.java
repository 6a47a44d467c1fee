package com.alritec.commonlib.http;

import android.content.Context;
import android.text.TextUtils;

import com.alritec.commonlib.GlobalConstants;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asynchronous requests on one shared OkHttp client. Each request carries the user token
 * (GlobalConstants.token) as its Authorization header once JavaScript has set it. Any HTTP reply,
 * whatever its code, goes to sucCallback on OkHttp's thread and is closed after it returns; a
 * request that gets no reply, or a sucCallback that throws, goes to failedCallback.
 */
public class HttpUtils {

    public interface HttpCallback {
        void sucCallback(Response response) throws IOException;

        void failedCallback(String message);
    }

    private static volatile HttpUtils instance;

    private final OkHttpClient client;

    protected HttpUtils() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static HttpUtils getInsatance(Context context) {
        if (instance == null) {
            synchronized (HttpUtils.class) {
                if (instance == null) {
                    instance = new HttpUtils();
                }
            }
        }
        return instance;
    }

    public void getRequest(String url, HttpCallback callback) {
        enqueue(url, "GET", null, callback);
    }

    public void simplePostRequest(String url, Map<String, String> params, HttpCallback callback) {
        enqueue(url, "POST", params, callback);
    }

    public void delectRequest(String url, Map<String, String> params, HttpCallback callback) {
        enqueue(url, "DELETE", params, callback);
    }

    public void putRequest(String url, Map<String, String> params, HttpCallback callback) {
        enqueue(url, "PUT", params, callback);
    }

    private static FormBody form(Map<String, String> params) {
        FormBody.Builder body = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                body.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
        }
        return body.build();
    }

    /** A null or malformed url fails at once, on the caller's thread. */
    private void enqueue(String url, String method, Map<String, String> params, HttpCallback callback) {
        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(url)
                    .method(method, "GET".equals(method) ? null : form(params));
            if (!TextUtils.isEmpty(GlobalConstants.token)) {
                builder.header("Authorization", GlobalConstants.token);
            }
            request = builder.build();
        } catch (IllegalArgumentException | NullPointerException e) {
            callback.failedCallback(String.valueOf(e.getMessage()));
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.failedCallback(String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    callback.sucCallback(r);
                } catch (IOException e) {
                    callback.failedCallback(String.valueOf(e.getMessage()));
                }
            }
        });
    }
}
