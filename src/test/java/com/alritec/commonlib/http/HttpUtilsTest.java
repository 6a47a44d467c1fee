/*
 * Runs HttpUtils against a local AppBackendServer whose /echo route answers each method with
 * "<method> <body> <Authorization header>", so every reply shows what the client sent. Result
 * turns the callback pair into a future the test blocks on. GlobalConstants.token is shared static
 * state: one test sets it and tearDown resets it after each test.
 */
package com.alritec.commonlib.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.alritec.commonlib.GlobalConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import backend.AppBackendServer;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpUtilsTest {

    private AppBackendServer backend;
    private Context context;

    @Before
    public void setUp() throws IOException {
        // A fresh server for each test; DELETE answers 404 so the test can show that a non-2xx
        // reply still arrives at sucCallback.
        backend = AppBackendServer.start();
        for (String method : new String[]{"GET", "POST", "PUT", "DELETE"}) {
            backend.on(method, "/echo", r -> new AppBackendServer.Response(method.equals("DELETE") ? 404 : 200,
                    "text/plain", (r.method + " " + r.bodyText() + " " + r.header("Authorization")).getBytes()));
        }
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
        // Resets the static token so that one test's Authorization header cannot leak into
        // another.
        GlobalConstants.token = "";
    }

    /** Completes with "code body" from sucCallback or "failed: message" from failedCallback. */
    private static final class Result extends CompletableFuture<String> implements HttpUtils.HttpCallback {
        @Override
        public void sucCallback(Response response) throws IOException {
            // Whichever callback runs first completes the future, and CompletableFuture ignores
            // later completions.
            complete(response.code() + " " + response.body().string());
        }

        @Override
        public void failedCallback(String message) {
            complete("failed: " + message);
        }

        String await() throws Exception {
            // Waits up to 10 seconds; if neither callback runs, get throws TimeoutException and
            // the test fails.
            return get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void requestsCarryTheTokenAndFormFieldsAndEveryReplyReachesSucCallback() throws Exception {
        // The app's HttpUtils is commonlib's under another name: one client for both.
        assertSame(HttpUtils.getInsatance(context), com.zxy.studentapp.common.http.HttpUtils.getInsatance(context));
        HttpUtils http = HttpUtils.getInsatance(context);

        Result noToken = new Result();
        http.getRequest(backend.url("/echo"), noToken);
        // Without a token the body is empty, hence the two spaces, and the missing header prints
        // as null.
        assertEquals("200 GET  null", noToken.await());

        GlobalConstants.token = "Bearer__abc";
        Map<String, String> form = new HashMap<>();
        form.put("businessId", "b 1");
        Result post = new Result();
        http.simplePostRequest(backend.url("/echo"), form, post);
        // The form value "b 1" is URL-encoded to b%201 in the body, and the token is sent verbatim
        // as Authorization.
        assertEquals("200 POST businessId=b%201 Bearer__abc", post.await());

        Result put = new Result();
        http.putRequest(backend.url("/echo"), Collections.singletonMap("playTerminal", "1"), put);
        assertEquals("200 PUT playTerminal=1 Bearer__abc", put.await());

        Result delete = new Result();
        http.delectRequest(backend.url("/echo"), new HashMap<>(), delete);
        // The 404 still completes through sucCallback, carrying its status code.
        assertEquals("404 DELETE  Bearer__abc", delete.await());
    }

    @Test
    public void unreachableOrMalformedUrlsGoToFailedCallback() throws Exception {
        String url;
        // Binds a free loopback port and closes the socket on leaving the block, so a connection
        // to that port should be refused.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            url = "http://127.0.0.1:" + closed.getLocalPort() + "/echo";
        }
        Result refused = new Result();
        HttpUtils.getInsatance(context).getRequest(url, refused);
        assertTrue(refused.await(), refused.await().startsWith("failed: "));

        Result malformed = new Result();
        HttpUtils.getInsatance(context).getRequest("not a url", malformed);
        // isDone is checked before await: the malformed URL is expected to reach failedCallback
        // before getRequest returns.
        assertTrue(malformed.isDone());
        assertTrue(malformed.await().startsWith("failed: "));
    }
}
