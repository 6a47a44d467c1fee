package com.cordova.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gensee.common.ServiceType;
import com.gensee.entity.ChatMsg;
import com.gensee.entity.QAMsg;
import com.gensee.routine.State;
import com.gensee.standin.LiveServer;
import com.zxy.gensee.GenseeLive;
import com.zxy.gensee.R;
import com.zxy.studentapp.AppHarness;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.AppBackendServer;
import backend.GenseeRoutes;

/** The live plugin's actions through Cordova's PluginManager, against the backend and Gensee stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LivePluginTest {
    /**
     * The backend is started once for the class. The live registrations in GenseeRoutes are what
     * get reset before each test.
     */
    private static AppBackendServer backend;
    /**
     * This holds every call's callback, because messages can arrive on an earlier call's callback
     * and not only on the latest one.
     */
    private final List<AppHarness.Callback> calls = new CopyOnWriteArrayList<>();
    /**
     * This is the number of messages already consumed. messages() and sent() skip them, and only
     * the leave test raises it.
     */
    private int read;
    private AppHarness app;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = AppBackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUp() {
        // Without this reset, lives and rooms registered by an earlier test would still answer on
        // the shared backend.
        GenseeRoutes.reset();
        app = AppHarness.start();
    }

    @After
    public void noPluginErrors() {
        List<String> errors = new ArrayList<>();
        // Results whose status is not OK are gathered from every call, so one assertion lists all
        // error messages.
        calls.forEach(call -> call.results().stream().filter(r -> r.getStatus() != PluginResult.Status.OK.ordinal())
                .forEach(r -> errors.add(r.getMessage())));
        assertEquals("errors sent to JS", new ArrayList<String>(), errors);
    }

    private void exec(String action, Object... args) {
        calls.add(app.exec("LivePlugin", action, args));
    }

    /** The {code, data} messages that reached JS, on any call's callback, since the test last read them. */
    private List<JSONObject> messages() {
        List<JSONObject> all = new ArrayList<>();
        for (AppHarness.Callback call : calls) {
            for (PluginResult result : call.results()) {
                // Only OK results are parsed, and the errors are left to the @After check.
                if (result.getStatus() == PluginResult.Status.OK.ordinal()) {
                    try {
                        all.add(new JSONObject(result.getStrMessage()));
                    } catch (JSONException e) {
                        // An OK result that is not JSON fails the test at once instead of being
                        // skipped.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        // The list is rebuilt from all results on each call, so new messages appear without any
        // re-registration.
        return all.subList(read, all.size());
    }

    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds. The harness is idled between the 5 ms sleeps so that posted
        // work can run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            AppHarness.idle();
            Thread.sleep(5);
        }
    }

    private List<JSONObject> sent(String code) {
        List<JSONObject> data = new ArrayList<>();
        for (JSONObject message : messages()) {
            if (code.equals(message.optString("code"))) {
                // optJSONObject gives null when data is not an object, such as the tip string
                // under code "0". waitSent skips those entries.
                data.add(message.optJSONObject("data"));
            }
        }
        return data;
    }

    private JSONObject waitSent(String code, String key, String value) throws InterruptedException {
        // A one-element array lets the lambda hand back the match, since it cannot assign a local
        // variable.
        JSONObject[] found = new JSONObject[1];
        waitFor("message " + code + " with " + key + "=" + value, () -> {
            for (JSONObject data : sent(code)) {
                if (data != null && value.equals(data.optString(key))) {
                    found[0] = data;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The startLive arguments, positions as the page gives them. */
    private void startLive(String id, boolean mobilePublish) {
        // The webCastId is "8" followed by the id, so id "101" gives "8101". The user is named
        // "Student" with id 5001.
        exec("startLive", backend.url("/api/gensee/access/"), backend.url(GenseeRoutes.DETAIL), backend.url("/api/collect/"),
                id, "token=1", "Student", "", backend.url(""), "8" + id, "", mobilePublish, backend.url(GenseeRoutes.TERMINAL),
                "u1", backend.url(GenseeRoutes.LECTURER), 5001, backend.url(GenseeRoutes.ENTER), 3.0);
    }

    /** A PC live (status 2, PC terminal) entered in the page's player view. */
    private GenseeRoutes.Live startPcLive(boolean lecturer, ServiceType type) throws InterruptedException {
        GenseeRoutes.Live live = GenseeRoutes.addLive("101", 2, 0, type);
        live.lecturer = lecturer;
        startLive("101", false);
        // The room counts as joined once it has one client and the page has received a code "1"
        // message.
        waitFor("the room to be joined", () -> live.room.clients().size() == 1 && !sent("1").isEmpty());
        // A further idle lets the view changes that follow the join run before the test inspects
        // views.
        AppHarness.idle();
        return live;
    }

    private Intent startedScreen() throws InterruptedException {
        Intent[] intent = new Intent[1];
        // The assignment inside the condition keeps the first started intent the poll sees.
        waitFor("the phone live screen", () -> (intent[0] = shadowOf(app.activity).getNextStartedActivity()) != null);
        assertEquals(GenseeLive.class.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    private View view(int id) {
        return app.activity.findViewById(id);
    }

    @Test
    public void startLiveShowsAPcLiveInThePageAndRelaysRoomChat() throws Exception {
        GenseeRoutes.Live live = startPcLive(false, ServiceType.WEBCAST);

        assertEquals("8101", sent("1").get(0).getString("webCastId"));
        LiveServer.Client client = live.room.clients().get(0);
        assertEquals("Student", client.user.getName());
        assertEquals(5001, client.user.getId());
        assertEquals(LiveServer.ROLE_ATTENDEE, client.user.getRole());
        assertEquals(View.VISIBLE, view(R.id.live_player_layout).getVisibility());

        // The chat's send time is 1500000 and reaches the page as 1500, since it is divided by
        // 1000.
        live.room.chat(null, new ChatMsg("hi all", "<span>hi all</span>", "Teacher", 7, 1, 1500000L));
        JSONObject chat = waitSent("3", "chatMsg", "hi all");
        assertEquals("Teacher", chat.getJSONObject("userInfo").getString("name"));
        assertEquals(1500, chat.getLong("sendTime"));
    }

    @Test
    public void startLiveAsLecturerEntersTheRoomThroughRtSdk() throws Exception {
        GenseeRoutes.Live live = startPcLive(true, ServiceType.TRAINING);

        live.room.chat(null, new ChatMsg("hi", "<span>hi</span>", "Teacher", 7, 1, 1000L));
        waitSent("3", "chatMsg", "hi");
        View video = ((ViewGroup) view(R.id.live_big_area)).getChildAt(0);
        // The lecturer's video view stays invisible until the room sends video for this client.
        assertEquals(View.INVISIBLE, video.getVisibility());
        live.room.video(live.room.clients().get(0).user);
        waitFor("the video to show", () -> video.getVisibility() == View.VISIBLE);
    }

    @Test
    public void startLiveForAnUnknownLiveTellsThePage() throws Exception {
        startLive("404", false);

        // For id "404" the page receives a code "0" message whose data is the no_this_resource
        // text, and no detail message.
        waitFor("a tip", () -> !messages().isEmpty());
        assertEquals("0", messages().get(0).getString("code"));
        assertEquals(app.activity.getString(R.string.no_this_resource), messages().get(0).getString("data"));
        assertTrue(sent("1").isEmpty());
    }

    @Test
    public void startLiveOnThePhonePublishesAndReportsTheTerminal() throws Exception {
        GenseeRoutes.Live live = GenseeRoutes.addLive("103", 0, 1, ServiceType.WEBCAST);
        startLive("103", true);
        // Publishing from the phone makes an enter request and reports terminal "1" before the
        // publishing screen opens.
        waitFor("the publishing screen", () -> !live.entries.isEmpty() && !live.terminalReports.isEmpty());
        Intent intent = startedScreen();
        assertFalse(sent("5").isEmpty());
        assertEquals(List.of("1"), live.terminalReports);
        Activity screen = Robolectric.buildActivity(GenseeLive.class, intent).setup().get();
        // The phone publishes as organizer, and the room reaches S_RUNNING.
        waitFor("the phone to publish", () -> live.room.state() == State.S_RUNNING);
        assertEquals(LiveServer.ROLE_ORGANIZER, live.room.clients().get(0).user.getRole());

        screen.finish();
        app.controller.pause().resume();
        app.controller.pause().resume();
        // Once the screen is finished, the host's pause and resume lead to a report of "0".
        waitFor("the end of publishing to be reported", () -> live.terminalReports.size() == 2);
        // The short sleep lets any extra report arrive before the exact list is checked.
        Thread.sleep(100);
        assertEquals(List.of("1", "0"), live.terminalReports);
    }

    @Test
    public void startLiveOfAPhoneLiveOpensTheWatchingScreen() throws Exception {
        GenseeRoutes.Live live = GenseeRoutes.addLive("104", 2, 1, ServiceType.TRAINING);
        startLive("104", false);
        Intent intent = startedScreen();
        assertFalse(sent("5").isEmpty());
        Robolectric.buildActivity(GenseeLive.class, intent).setup();
        waitFor("the viewer to join", () -> live.room.clients().size() == 1);
        assertEquals(LiveServer.ROLE_ATTENDEE, live.room.clients().get(0).user.getRole());
        // Only watching, so nothing is published and no terminal is reported.
        assertTrue(live.terminalReports.isEmpty());
    }

    @Test
    public void startLiveOnThePhoneWhileThePhoneIsOnAirAsksBeforeWatching() throws Exception {
        GenseeRoutes.addLive("106", 2, 1, ServiceType.WEBCAST);
        startLive("106", true);
        PopupWindow[] tip = new PopupWindow[1];
        // Asking to publish while this live is already on air on a phone shows a tip popup first.
        waitFor("the tip", () -> (tip[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != null);

        tip[0].getContentView().findViewById(com.alritec.commonlib.R.id.tip_confirm).performClick();
        Intent intent = startedScreen();
        // getBooleanExtra defaults to true here, so false means the plugin set the extra to false.
        assertFalse(intent.getBooleanExtra("gensee_publish", true));
    }

    @Test
    public void chatLiveSendsToTheRoom() throws Exception {
        GenseeRoutes.Live live = startPcLive(false, ServiceType.WEBCAST);

        exec("chatLive", "hello", "m1");
        waitSent("3", "chatMsg", "hello");
        ChatMsg sentMsg = live.room.chats().get(0);
        assertEquals("Student", sentMsg.getSender());
        // The room receives the message as rich text that wraps "hello" in a SPAN.
        assertTrue(sentMsg.getRichText().contains(">hello</SPAN>"));
    }

    @Test
    public void qaLiveAsksAndTheAnswerReachesThePage() throws Exception {
        GenseeRoutes.Live live = startPcLive(false, ServiceType.WEBCAST);

        exec("qaLive", "why?");
        // A question comes back as a code "4" message, and a code "8" message then reports code
        // "0".
        waitSent("4", "strQuestionContent", "why?");
        waitSent("8", "code", "0");
        String questionId = live.room.questions().get(0).getStrQuestionId();
        assertEquals("Student", live.room.questions().get(0).getStrQuestionOwnerName());

        // The answer arrives as another code "4" message that carries both the question and the
        // answer. Withdrawing the question brings code "8" with "1".
        live.room.answer(questionId, "Teacher", "because");
        JSONObject answer = waitSent("4", "strAnswerContent", "because");
        assertEquals("why?", answer.getString("strQuestionContent"));
        live.room.withdraw(questionId);
        waitSent("8", "code", "1");
    }

    @Test
    public void hideDocShowsTheDocumentsOnlyWhenTheRoomHasOne() throws Exception {
        GenseeRoutes.Live live = startPcLive(false, ServiceType.WEBCAST);
        View docArea = view(R.id.live_small_area);

        exec("hideDoc", false);
        AppHarness.idle();
        // hideDoc false leaves the area hidden while the room has no document.
        assertFalse(docArea.getVisibility() == View.VISIBLE);

        live.room.openDoc(1, "slides");
        waitFor("the document to show", () -> docArea.getVisibility() == View.VISIBLE);
        exec("hideDoc", true);
        AppHarness.idle();
        assertEquals(View.INVISIBLE, docArea.getVisibility());
    }

    @Test
    public void toastShowsOnlyWhileTheDocumentsShow() throws Exception {
        GenseeRoutes.Live live = startPcLive(false, ServiceType.WEBCAST);
        int toasts = ShadowToast.shownToastCount();
        exec("toast", "hidden");
        // While the documents are hidden, the toast action shows nothing.
        assertEquals(toasts, ShadowToast.shownToastCount());

        live.room.openDoc(1, "slides");
        exec("hideDoc", false);
        waitFor("the document to show", () -> view(R.id.live_small_area).getVisibility() == View.VISIBLE);
        exec("toast", "shown");
        assertEquals("shown", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getCollectSwitchesTheCollectIcon() {
        // The collect icon changes without any live being joined.
        exec("getCollect", true);
        AppHarness.idle();
        assertEquals(R.drawable.collected, shadowOf(((ImageView) view(R.id.live_collect)).getDrawable()).getCreatedFromResId());
        exec("getCollect", false);
        AppHarness.idle();
        assertEquals(R.drawable.live_collect, shadowOf(((ImageView) view(R.id.live_collect)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void vodPlaysTheRecordingWithItsHistoryAndSeeks() throws Exception {
        GenseeRoutes.addLive("105", 3, 0, ServiceType.WEBCAST);
        // The recording is 600000 ms long, which shows as "00:10:00".
        LiveServer.Recording recording = GenseeRoutes.addRecording("105", "pw", 600000);
        for (int i = 0; i < 12; i++) {
            recording.chats.add(new ChatMsg("line " + i, "line " + i, "Teacher", 7, 1, i * 1000L));
        }
        recording.qas.add(new QAMsg("q1", "why?", "Ann", 1000, "a1", "because", "Teacher", 2000));
        startLive("105", false);
        waitFor("the detail", () -> !sent("1").isEmpty());

        exec("vod", "", "pw", "9105");
        // Idling the main looper for one second lets the player deliver the recorded chats and
        // questions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitSent("3", "chatMsg", "line 11");
        // All twelve recorded chats reach the page, and nothing else is sent as code "3".
        assertEquals(12, sent("3").size());
        assertEquals("because", waitSent("4", "strQuestionContent", "why?").getString("strAnswerContent"));

        SeekBar seekBar = (SeekBar) view(R.id.vod_progress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(50);
        // Progress 50 lands at 300 s of 600 s. The one second idled after the seek then shows
        // "00:05:01".
        listener.onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:05:01", ((TextView) view(R.id.vod_current)).getText().toString());
        assertEquals("00:10:00", ((TextView) view(R.id.vod_total)).getText().toString());
    }

    @Test
    public void leaveLiveLeavesTheRoomAndTellsThePage() throws Exception {
        GenseeRoutes.Live live = startPcLive(false, ServiceType.WEBCAST);
        // The join's messages are skipped, so the last message checked comes from leaveLive: code
        // "7", along with a code "11".
        read += messages().size();

        exec("leaveLive");
        AppHarness.idle();
        assertTrue(live.room.clients().isEmpty());
        assertEquals(View.INVISIBLE, view(R.id.live_player_layout).getVisibility());
        assertEquals("7", messages().get(messages().size() - 1).getString("code"));
        assertFalse(sent("11").isEmpty());
    }

    @Test
    public void lifecycleMutesThePlayerInTheBackgroundAndGoesFullScreenInLandscape() throws Exception {
        // A collect change and a pause and resume before any live must send no errors to JS, which
        // @After checks.
        exec("getCollect", true);
        app.controller.pause().resume();
        GenseeRoutes.Live live = startPcLive(false, ServiceType.WEBCAST);
        LiveServer.Client client = live.room.clients().get(0);

        // Pausing the host turns off both the client's audio and video, and resuming turns both
        // back on.
        app.controller.pause();
        assertTrue(client.audioOff && client.videoOff);
        app.controller.resume();
        assertFalse(client.audioOff || client.videoOff);

        Configuration landscape = new Configuration(app.activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // In landscape the window goes full screen and the back button appears.
        app.controller.configurationChange(landscape);
        assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, view(R.id.live_back).getVisibility());

        // Destroying the host activity takes the client out of the room.
        app.controller.pause().stop().destroy();
        assertTrue(live.room.clients().isEmpty());
    }
}
