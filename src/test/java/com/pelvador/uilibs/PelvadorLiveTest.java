/*
 * Runs the live-course screens end to end under Robolectric. Each test starts a local backend,
 * points GlobalConstants at it and starts the app through AppHarness. It then hands a live JSON to
 * the AndUtilPlugin "pelvadorBusiness" action or to the launcher, and follows the started Intent
 * into the screen that opens. Screens built through open are collected so tearDown can destroy
 * them, and the SDK's static registration is reset after each test. Backend answers arrive off the
 * main thread, so helpers keep idling the main looper until the expected state shows up.
 */
package com.pelvador.uilibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.alritec.commonlib.GlobalConstants;
import com.pelvador.business.ChatServer;
import com.pelvador.business.NewH5ImManager;
import com.pelvador.business.PelvadorSDK;
import com.pelvador.business.data.RequestCallback;
import com.pelvador.business.data.WebinarInfo;
import com.pelvador.business_interactive.InterActive;
import com.pelvador.business_interactive.Rtc;
import com.pelvador.uilibs.broadcast.BroadcastActivity;
import com.pelvador.uilibs.chat.QuestionFragment;
import com.pelvador.uilibs.watch.WatchActivity;
import com.pelvador.uilibs.watch.WebUrlActivity;
import com.pelvador.vhallrtc.client.Room;
import com.zxy.studentapp.AppHarness;
import com.zxy.studentapp.business.live.PelvadorMiddleLauncher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.AppBackendServer;
import backend.PelvadorRoutes;

@RunWith(RobolectricTestRunner.class)
public class PelvadorLiveTest {
    private AppBackendServer backend;
    private Application app;
    private AppHarness harness;
    /**
     * Every controller built by open, in opening order, so tearDown can take each one through
     * pause, stop and destroy.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A fresh backend per test; its URL goes into GlobalConstants.backendUrl and into every
        // URL field of the live JSON.
        backend = AppBackendServer.start();
        app = RuntimeEnvironment.getApplication();
        // Going on stage checks these two permissions; one test denies the camera after the watch
        // screen is open.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        GlobalConstants.backendUrl = backend.url("");
        // The exam test expects this token in its URL without the "Bearer__" part.
        GlobalConstants.token = "Bearer__t0ken";
        // Started last, after the permissions and the globals are in place.
        harness = AppHarness.start();
    }

    /** The SDK keeps its registration in statics; each test starts with only what its app start registered. */
    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> screen : screens) {
            // Lifecycle order matters for ActivityController: pause and stop must come before
            // destroy.
            screen.pause().stop().destroy();
        }
        backend.stop();
        GlobalConstants.backendUrl = "";
        GlobalConstants.token = "";
        // logout alone leaves the private static appKey set, so reflection clears it as well; the
        // next test's app start then registers the SDK again.
        PelvadorSDK.logout();
        Field appKey = PelvadorSDK.class.getDeclaredField("appKey");
        appKey.setAccessible(true);
        appKey.set(null, null);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start and resume; idling afterwards runs the
        // work those callbacks posted before the activity is returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The live as the web page passes it to pelvadorBusiness (status 2 live, 3 finished). */
    private String live(String id, String webCastId, int liveMode, int status, boolean mobilePublish) {
        // An empty lecturer name and a shareInfo string whose first element is null are included
        // on purpose. The status and needMobilePublish arguments choose between watching, playback
        // and pushing from the phone.
        return "{\"id\":\"" + id + "\",\"webCastId\":\"" + webCastId + "\",\"appID\":\"app-7\",\"masterClassId\":\"mc-1\","
                + "\"pelvadorAccessUrl\":\"" + backend.url(PelvadorRoutes.ACCESS) + "\",\"backEndUrl\":\"" + backend.url("") + "\","
                + "\"collectUrl\":\"" + backend.url(PelvadorRoutes.COLLECT) + "\",\"subject\":\"Safety course " + id + "\","
                + "\"desc\":\"About " + id + "\",\"startTime\":1700000000000,\"avgScore\":45,"
                + "\"globalCurrentUserInfo\":{\"id\":\"user-1\",\"fullName\":\"Li Lei\",\"headPortraitPath\":\"/img/li.png\"},"
                + "\"pelvadorExtendInfo\":{\"liveMode\":" + liveMode + "},\"releaseOrg\":{\"name\":\"HQ\"},"
                + "\"lecturers\":[{\"lecturerName\":\"Han\"},{\"lecturerName\":\"\"},{\"lecturerName\":\"Wu\"}],"
                + "\"shareInfo\":\"[null,{\\\"title\\\":\\\"Safety\\\"}]\",\"status\":" + status
                + ",\"needMobilePublish\":" + mobilePublish + "}";
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 250 rounds of idle plus a 20 ms sleep, about 5 seconds, and then fails
        // the test on the assertion below.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle lets work posted by a just-arrived answer run before the condition is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private Intent started(Class<?> screen) throws InterruptedException {
        // Peeks first, so a test only consumes the Intent once it exists, then checks that it
        // targets the expected screen class.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private WatchActivity watch(String json) throws InterruptedException {
        // Same path as the web page's cordova.exec call; the Intent that the plugin starts is then
        // opened as a real WatchActivity.
        harness.exec("AndUtilPlugin", "pelvadorBusiness", json);
        return open(WatchActivity.class, started(WatchActivity.class));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void appStartRegistersTheSdkSoTheAppWatchLogsInAndOpens() throws Exception {
        // Live status 2 with liveMode 0 leads to WatchActivity with type 1, and the user id from
        // globalCurrentUserInfo becomes the login id.
        PelvadorMiddleLauncher.getInstance().startAppWatch(harness.activity, live("l0", "w0", 0, 2, false));
        Intent intent = started(WatchActivity.class);
        assertEquals(1, intent.getIntExtra("type", 0));
        assertEquals("user-1", ((WatchParam) intent.getSerializableExtra("param")).loginThirdId);
    }

    @Test
    public void pcWatchLogsInAndShowsTheLiveWithItsDetailAndQuestions() throws Exception {
        WatchActivity activity = watch(live("l1", "w1", 0, 2, false));
        WatchParam param = (WatchParam) activity.getIntent().getSerializableExtra("param");
        assertEquals("w1", param.watchId);
        assertEquals("dXNlci0x", param.key);
        // The relative headPortraitPath is prefixed with the backend URL.
        assertEquals(backend.url("/img/li.png"), param.headCover);
        assertEquals("Safety course l1", text(activity, R.id.live_detail_title));
        // The lecturer with an empty name is dropped and the other two are joined with a comma.
        assertEquals("主讲人：Han,Wu", text(activity, R.id.live_detail_teacher));
        // avgScore 45 is shown divided by ten, as "4.5".
        assertEquals("4.5", text(activity, R.id.score_tv));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hands_up).getVisibility());
        // The joinId is built as webcast id, "_" and the SDK user id; the question test gives
        // another viewer's question a join_id in this same form.
        assertEquals("w1_" + PelvadorSDK.getUserId(), com.pelvador.uilibs.util.PelvadorUtil.joinId);
        activity.findViewById(R.id.detail_share_btn).performClick();
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        // No assertion follows; the click only has to run without throwing.
        activity.findViewById(R.id.score_tv_btn).performClick();
    }

    @Test
    public void playbackShowsTheFinishedLiveWithoutGoingOnStage() throws Exception {
        WatchActivity activity = watch(live("l2", "w2", 0, 3, false));
        // Status 3 opens the watch screen as type 2 (playback): the title gets its finished prefix
        // and the hand-up button is hidden.
        assertEquals(2, activity.getIntent().getIntExtra("type", 0));
        assertEquals("【已结束】Safety course l2", text(activity, R.id.live_detail_title));
        assertEquals(View.GONE, activity.findViewById(R.id.hands_up).getVisibility());
    }

    @Test
    public void raisedHandIsInvitedOnStageAndDevicesFollowTheAnswers() throws Exception {
        WatchActivity activity = watch(live("l3", "w3", 0, 2, false));
        // With the backend set up this way, raising a hand leads straight to the host's invitation
        // dialog.
        activity.findViewById(R.id.hands_up).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog video = ShadowDialog.getLatestDialog();
        assertEquals("主持人邀请您上麦，是否开启摄像头？", ((TextView) video.findViewById(R.id.agree_title)).getText().toString());
        // Agreeing to the camera opens a second dialog for the microphone, which is refused here;
        // each answer shows its own toast.
        video.findViewById(R.id.tv_invited_agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog voice = ShadowDialog.getLatestDialog();
        assertTrue(voice != video && voice.isShowing());
        voice.findViewById(R.id.tv_invited_disagree).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowToast.showedToast("您已打开摄像头"));
        assertEquals("您已关闭麦克风", ShadowToast.getTextOfLatestToast());

        // A second click on the same button, while on stage, takes the user off stage.
        activity.findViewById(R.id.hands_up).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("您已下麦", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goingOnStageWithoutCameraSaysSoAndCanBeTriedAgain() throws Exception {
        WatchActivity activity = watch(live("l8", "w8", 0, 2, false));
        // Denied only after the screen has opened, so that the hand-up click is the step that
        // meets the missing camera permission.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.hands_up).performClick();
        idleUntil(() -> app.getString(R.string.check_permission_setting).equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Once the permission is granted again, the same button works and reaches the invitation
        // dialog, so the earlier denial did not disable it.
        activity.findViewById(R.id.hands_up).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_invited_agree) != null);
    }

    @Test
    public void interActiveWithV2CallbacksHearsTheRoomAndItsChat() throws Exception {
        List<String> events = new ArrayList<>();
        // Built directly with the V2 room callback and a chat listener that records each
        // question's text; the last constructor argument is null.
        InterActive interActive = new InterActive(app, new Rtc.RoomCallbackV2() {
            @Override
            public void onDidConnect(Room room, JSONObject jsonObject) {
                events.add("connected");
            }
        }, chatInfo -> events.add(chatInfo.questionData.content), null);
        // Either "init" or the error message lands in events, so the wait below ends on success or
        // failure alike.
        interActive.init("w9", "Guest", "guest@example.com", "", new RequestCallback() {
            @Override
            public void onSuccess() {
                events.add("init");
            }

            @Override
            public void onError(int errorCode, String msg) {
                events.add(msg);
            }
        });
        idleUntil(() -> !events.isEmpty());
        // Entering the room is only allowed once init has answered.
        interActive.enterRoom();
        ChatServer.ChatInfo question = new ChatServer.ChatInfo();
        question.event = ChatServer.EVENT_QUESTION;
        question.questionData = new ChatServer.ChatInfo.QuestionData();
        question.questionData.content = "Slides?";
        // A question handed to NewH5ImManager reaches the InterActive chat listener.
        NewH5ImManager.getInstance().deliver(question);
        shadowOf(Looper.getMainLooper()).idle();
        // containsAll does not check order, because the callbacks may arrive in either order.
        assertTrue(events.containsAll(List.of("init", "connected", "Slides?")));
        interActive.onDestroy();
    }

    @Test
    public void questionsOfTheRoomAreListedAndOnlyMineCanBeShown() throws Exception {
        WatchActivity activity = watch(live("l4", "w4", 0, 2, false));
        // Tapping the chat field opens an input dialog; its positive button sends my own question.
        activity.findViewById(R.id.text_chat_content).performClick();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(input).getView()).setText("When is the exam?");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ChatServer.ChatInfo other = new ChatServer.ChatInfo();
        other.event = ChatServer.EVENT_QUESTION;
        other.questionData = new ChatServer.ChatInfo.QuestionData();
        other.questionData.id = "q-other";
        // This join_id differs from the test's own joinId, so the question counts as another
        // viewer's.
        other.questionData.join_id = "w4_someone";
        other.questionData.content = "Slides?";
        other.questionData.created_time = "2020-01-01 10:00:00";
        other.questionData.answer = new ChatServer.ChatInfo.QuestionData();
        other.questionData.answer.id = "a-1";
        other.questionData.answer.content = "After the live";
        other.questionData.answer.nick_name = "Host";
        NewH5ImManager.getInstance().deliver(other);
        shadowOf(Looper.getMainLooper()).idle();

        ExpandableListView list = activity.findViewById(R.id.lv_chat);
        // Two groups, my question and the other one; group 0 carries exactly one child, an answer.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        // The only-mine switch filters the list down to the questions carrying my joinId.
        activity.findViewById(R.id.visibler_myself).performClick();
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());

        // A new id keeps the second delivery from counting as a duplicate of the first.
        other.questionData.id = "q-other-2";
        QuestionFragment questions = (QuestionFragment) activity.getSupportFragmentManager().getFragments().get(1);
        // The question is pushed through the question fragment, at index 1, while the filter is
        // still on; idling for one second lets delayed refreshes run.
        questions.notifyDataChangedQe(0, Collections.singletonList(other));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Still a single group, so the filter also holds for questions that arrive later.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void detailCollectsAndChecksTheExamBeforeOpeningIt() throws Exception {
        PelvadorRoutes.addBusiness("l5", 0, "exam-1", "Final exam");
        // Given the dialog text expected below, the numbers mean 3 attempts allowed and 1 already
        // used, which leaves 2.
        PelvadorRoutes.putExam("exam-1", 3, 1);
        WatchActivity activity = watch(live("l5", "w5", 0, 2, false));
        RecyclerView activities = activity.findViewById(R.id.active_list);
        // The activity list fills from the backend's business route for l5.
        idleUntil(() -> activities.getAdapter().getItemCount() == 1);

        List<String> collected = new ArrayList<>();
        // The collect check is called directly; a failure would add a non-empty "error: …" entry,
        // so the empty string shows a successful answer.
        new RequestController().collectGetRequest(app, backend.url(PelvadorRoutes.COLLECT + "?businessId=l5"))
                .subscribe(collected::add, error -> collected.add("error: " + error));
        idleUntil(() -> !collected.isEmpty());
        assertEquals("", collected.get(0));

        // Two clicks on the same button toggle the collection on and then off, and each result is
        // checked by its toast.
        activity.findViewById(R.id.detail_collect_btn).performClick();
        idleUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.detail_collect_btn).performClick();
        idleUntil(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(1, activities.getChildCount());
        assertEquals("考试", text(activity, R.id.type));
        // Tapping the exam first shows the attempts dialog, and only confirming it opens
        // WebUrlActivity.
        activities.getChildAt(0).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.content) != null);
        Dialog tips = ShadowDialog.getLatestDialog();
        assertEquals("一共3次考试机会，还剩2次考试机会。", ((TextView) tips.findViewById(R.id.content)).getText().toString());
        tips.findViewById(R.id.tv_confirm).performClick();
        String url = started(WebUrlActivity.class).getStringExtra("url");
        // The URL carries the token without its prefix, businessType 0, the exam id and the live
        // id.
        assertEquals(backend.url("/app/wechat/business-auth.html?token=t0ken&businessType=0&businessId=exam-1&liveId=l5"), url);

        Fragment detail = activity.getSupportFragmentManager().getFragments().get(0);
        // Detaching and reattaching the detail fragment, at index 0, makes it load the business
        // route a second time.
        activity.getSupportFragmentManager().beginTransaction().detach(detail).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(detail).commitNow();
        idleUntil(() -> backend.requests().stream().filter(r -> r.path.endsWith("/business/l5")).count() == 2);
        // The sleep and idle let the second answer land before the count is read.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Still one item, so the reload replaced the list rather than appending to it.
        assertEquals(1, activities.getAdapter().getItemCount());
    }

    @Test
    public void appPushGetsAccessThenBroadcastsFromThePhone() throws Exception {
        // Status 1 with needMobilePublish true takes the push path, which first calls the access
        // route.
        harness.exec("AndUtilPlugin", "pelvadorBusiness", live("l6", "w6", 0, 1, true));
        Intent intent = started(BroadcastActivity.class);
        assertTrue(backend.requests().get(0).query.contains("id=l6&identity=3&classId=mc-1"));
        PushParam param = (PushParam) intent.getSerializableExtra("param");
        // For pushing, the login id is built as "class-" plus masterClassId.
        assertEquals("class-mc-1", param.loginThirdId);
        WebinarInfo info = (WebinarInfo) intent.getSerializableExtra("webinarInfo");
        assertEquals("w6", info.webinar_id);
        assertEquals("1", info.role_name);

        BroadcastActivity activity = open(BroadcastActivity.class, intent);
        // The broadcast screen opens ready; starting it switches the status text and disables the
        // start button.
        assertEquals("准备就绪", text(activity, R.id.broadcast_status));
        activity.findViewById(R.id.broadcast_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("直播中", text(activity, R.id.broadcast_status));
        assertFalse(activity.findViewById(R.id.broadcast_start).isEnabled());
    }

    @Test
    public void pushErrorsAreExplainedAndOfferWatchingInstead() throws Exception {
        // An empty webCastId makes the push path fail with a parameter-error dialog, whose
        // positive button opens the watch screen as type 1.
        harness.exec("AndUtilPlugin", "pelvadorBusiness", live("l7", "", 0, 1, true));
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("参数错误", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, started(WatchActivity.class).getIntExtra("type", 0));
    }
}
