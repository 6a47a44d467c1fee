/*
 * Tests the PDF viewer's share popup against the local backend. setUp clears the cached instances
 * of the three share logics, starts the app and writes a small PDF into the download folder. It
 * then runs the "pdfTurnTo" plugin action with the share info and builds SimplePDFActivity from
 * the Intent that this action started for result. Each test opens the popup through the title's
 * more button and checks collecting, sharing and scoring through backend requests, result codes
 * and toasts. Answers come from other threads, so await keeps idling the main looper.
 */
package com.zxy.studentapp.business.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alritec.commonlib.utils.PhoneUtils;
import com.alritec.commonlib.view.share.Constants;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.zxy.studentapp.AppHarness;
import com.zxy.studentapp.BuildConfig;
import com.zxy.studentapp.R;
import com.zxy.studentapp.business.pdf.SimplePDFActivity;
import com.zxy.studentapp.common.view.TitleView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import backend.AppBackendServer;
import wechat.WechatApp;

@RunWith(RobolectricTestRunner.class)
public class SharePopupWindowTest {
    /**
     * The page every share carries as its link.
     */
    private static final String PAGE = "https://example.org/handbook";

    private AppBackendServer backend;
    private Application app;
    private ActivityController<SimplePDFActivity> viewer;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        backend = AppBackendServer.start();
        // Each logic class keeps a static instance; clearing it lets each test build a new one
        // against this test's app and installed packages.
        for (Class<?> logic : new Class<?>[]{WechatSDKLogic.class, QQSDKLogic.class, WeiboSDKLogic.class}) {
            Field instance = logic.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AppHarness harness = AppHarness.start();
        app = harness.activity.getApplication();
        // Stored under the same name as the last segment of the file URL passed to pdfTurnTo.
        Files.write(new File(PhoneUtils.getDownloadPath(app), "handbook.pdf").toPath(),
                "%PDF-1.4\n1 0 obj << /Type /Pages /Count 1 >> endobj\n2 0 obj << /Type /Page /Parent 1 0 R >> endobj\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
        // The PDF viewer's JS call: file URL, title, then the share info (collect, WeChat, Weibo,
        // QQ zone, score).
        harness.exec("AndUtilPlugin", "pdfTurnTo", backend.url("/files/handbook.pdf"), "Handbook",
                new JSONObject().put("collectUrl", backend.url("/share/collect")).put("businessId", "pdf-7")
                        .put("businessType", 3).put("collectName", "Handbook"),
                new JSONObject().put("message", new JSONObject().put("title", "Handbook").put("description", "Chapter 1")
                        .put("media", new JSONObject().put("webpageUrl", PAGE))),
                new JSONObject().put("title", "Handbook").put("url", PAGE),
                new JSONObject().put("title", "Handbook").put("description", "Chapter 1").put("url", PAGE),
                new JSONObject().put("scoreUrl", backend.url("/share/score")).put("businessId", "pdf-7").put("businessType", 3));
        // The viewer is built from the Intent that pdfTurnTo started for result from MainActivity.
        viewer = Robolectric.buildActivity(SimplePDFActivity.class,
                shadowOf(harness.activity).getNextStartedActivityForResult().intent).setup();
        activity = viewer.get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The viewer's "more" button opens the share popup. */
    private void open() {
        ((TitleView) activity.findViewById(R.id.title_view)).getMoreView().performClick();
    }

    private static View popupView(int id) {
        // Reads from the latest popup, so after open is called again the lookups reach the new
        // popup.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Idles before each check, so work already posted counts; gives up after 250 × 20 ms,
        // about 5 seconds.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in 5 s");
    }

    private static void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static int collectIcon() {
        // Returns the resource id the icon's drawable was created from, which tells collected and
        // uncollected apart.
        return shadowOf(((ImageView) popupView(R.id.icon_collect)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void collectAndUncollectFollowTheBackend() throws Exception {
        open();
        popupView(R.id.icon_collect).performClick();
        awaitToast("Collected");
        // The toast comes before the id is stored, both on the request's thread.
        await(() -> "collect-1".equals(Constants.collectArgs.optJSONObject(0).optString("collectId")));
        await(() -> collectIcon() == R.drawable.icon_is_collected);
        // The first request is the collect POST, whose form body carries the business id and name.
        AppBackendServer.Request post = backend.requests().get(0);
        assertEquals("POST", post.method);
        assertTrue(post.bodyText().contains("businessId=pdf-7"));
        assertTrue(post.bodyText().contains("collectName=Handbook"));

        popupView(R.id.icon_collect).performClick();
        awaitToast("Collection removed");
        // Removing the collection sends the stored collect id appended to the collect path.
        assertEquals("/share/collect/collect-1", backend.requests().get(1).path);
        // After removal the stored id becomes the empty string.
        await(() -> "".equals(Constants.collectArgs.optJSONObject(0).optString("collectId")));
        await(() -> collectIcon() == R.drawable.icon_collect);

        // A collection the backend does not know: the refusal keeps the item collected.
        Constants.collectArgs.optJSONObject(0).put("collectId", "collect-99");
        // A reopened popup reads collectArgs, so the injected id makes the icon show as collected.
        open();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.icon_is_collected, collectIcon());
        popupView(R.id.icon_collect).performClick();
        awaitToast("Could not remove the collection");
        // After a refused removal, both the stored id and the icon stay as they were.
        assertEquals("collect-99", Constants.collectArgs.optJSONObject(0).optString("collectId"));
        assertEquals(R.drawable.icon_is_collected, collectIcon());
    }

    @Test
    public void wechatTrendsFinishesTheHostWithCxcc() {
        open();
        // The trends icon shares nothing itself; it finishes the viewer with RESULT_OK and "cxcc"
        // as its result.
        popupView(R.id.icon_wechat_trends).performClick();
        ShadowActivity host = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, host.getResultCode());
        assertEquals("cxcc", host.getResultIntent().getStringExtra("result"));
    }

    @Test
    public void wechatShareIsAnsweredThroughTheEntryScreen() throws Exception {
        open();
        popupView(R.id.icon_wechat).performClick();
        // Without the app installed, the click ends with a toast only.
        awaitToast("Please install WeChat");

        WechatApp.install(app);
        open();
        popupView(R.id.icon_wechat).performClick();
        // Takes the request the app sent once the app is installed; it goes to a chat session with
        // the page as its webpage object.
        SendMessageToWX.Req req = WechatApp.takeShareRequest(app);
        assertNotNull(req);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("Handbook", req.message.title);
        assertEquals(PAGE, ((WXWebpageObject) req.message.mediaObject).webpageUrl);

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // The answer has to carry the request's transaction so that it can be matched to that
        // request.
        resp.transaction = req.transaction;
        Intent answer = WechatApp.answer(BuildConfig.APPLICATION_ID, resp);
        // WeChat calls <application id>.wxapi.WXEntryActivity: the manifest's alias names the screen.
        String screen = app.getPackageManager().getActivityInfo(
                new ComponentName(app.getPackageName(), answer.getComponent().getClassName()), 0).targetActivity;
        // The alias target is started with the answer Intent; it shows the success toast and
        // finishes.
        Activity entry = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), answer).setup().get();
        awaitToast("Shared to WeChat");
        assertTrue(entry.isFinishing());
    }

    @Test
    public void qqZoneShareGoesToQqAndReadsItsAnswer() throws Exception {
        // A package with this name counts as the QQ app being installed, so the zone share goes to
        // it.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app.getPackageManager()).installPackage(qq);
        open();
        popupView(R.id.icon_qq_zone).performClick();
        ShadowActivity host = shadowOf(activity);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        await(() -> (started[0] = host.getNextStartedActivityForResult()) != null);
        // QQ zone shares are started with request code 10104.
        assertEquals(10104, started[0].requestCode);
        assertEquals("Handbook", started[0].intent.getStringExtra("title"));
        assertEquals(PAGE, started[0].intent.getStringExtra("targetUrl"));

        // An error code with a message gives a failure toast quoting that message; a response with
        // ret 0 then gives the success toast.
        host.receiveResult(started[0].intent, Activity.RESULT_OK, new Intent().putExtra("key_error_code", -1).putExtra("key_error_msg", "busy"));
        awaitToast("QQ Zone share failed,\"busy\"");
        host.receiveResult(started[0].intent, Activity.RESULT_OK, new Intent().putExtra("key_response", "{\"ret\":0}"));
        awaitToast("Shared to QQ Zone");
    }

    @Test
    public void weiboShareGoesToWeiboAndReadsItsAnswer() throws Exception {
        open();
        popupView(R.id.icon_webo).performClick();
        awaitToast("Please install Weibo");

        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        // Once the Weibo package exists, the share is sent to it as "title, space, link".
        shadowOf(app.getPackageManager()).installPackage(weibo);
        open();
        popupView(R.id.icon_webo).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.sina.weibo", sent.getPackage());
        assertEquals("Handbook " + PAGE, sent.getStringExtra("_weibo_message_text"));

        // The answer comes back as a new Intent to the viewer: errcode 1 means cancelled by the
        // user, and 0 means success.
        viewer.newIntent(new Intent().putExtra("_weibo_resp_errcode", 1));
        awaitToast("Weibo share failed,\"cancel by user\"");
        viewer.newIntent(new Intent().putExtra("_weibo_resp_errcode", 0));
        awaitToast("Shared to Weibo");
    }

    @Test
    public void scoreIsCheckedThenPostedAndThenShown() throws Exception {
        open();
        popupView(R.id.icon_score).performClick();
        // Opening the score popup first queries the backend for an existing score of this
        // business.
        await(() -> backend.requests().size() == 1);
        assertEquals("businessId=pdf-7", backend.requests().get(0).query);
        ((RatingBar) popupView(R.id.ratingbar)).setRating(4.5f);
        assertEquals("45.0", ((TextView) popupView(R.id.score_digtal)).getText().toString());
        popupView(R.id.score_right_btn).performClick();
        await(() -> "Your score".equals(((TextView) popupView(R.id.title)).getText().toString()));
        // The score is posted as 45, and the rating bar then turns read-only.
        assertTrue(backend.requests().get(1).bodyText().contains("score=45"));
        assertTrue(((RatingBar) popupView(R.id.ratingbar)).isIndicator());

        // The next score popup finds the score and opens read-only.
        open();
        popupView(R.id.icon_score).performClick();
        // The existing score is found on the next open, so the popup shows it read-only without
        // its left button and without another POST.
        await(() -> "Your score".equals(((TextView) popupView(R.id.title)).getText().toString()));
        assertEquals("45.0", ((TextView) popupView(R.id.score_digtal)).getText().toString());
        assertEquals(View.GONE, popupView(R.id.score_left_btn).getVisibility());
        assertFalse(backend.requests().get(2).method.equals("POST"));
    }
}
