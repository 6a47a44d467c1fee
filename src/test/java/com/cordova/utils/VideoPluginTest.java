/*
 * Exercises the video plugin through AppHarness on local copies of a test clip and one http
 * address. Each of these sources is registered with Robolectric's MediaPlayer shadow as 20 s long,
 * and playback time comes from advancing the main looper. Every exec keeps its callback in calls.
 * js() merges all their messages and returns those after the read cursor. codes() and ask() move
 * that cursor forward, so each assertion sees only what reached JS since the previous read. Some
 * tests also tap, drag or broadcast into the activity and check the VideoView's views, system
 * volume and window brightness.
 */
package com.cordova.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alritec.commonlib.watermask.WaterMask;
import com.zxy.studentapp.AppHarness;
import com.zxy.studentapp.R;
import com.zxy.studentapp.business.video.UserLoginDao;
import com.zxy.video.views.VideoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The video plugin's actions on a real 20-second clip (src/test/resources/video/clip.mp4, 64x36).
 * Robolectric's MediaPlayer does not decode, so the clip's duration is declared to it; prepare,
 * play, pause, seek and completion are its state transitions, on the looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPluginTest {
    /**
     * Port 1 on the loopback address; the media info registered for it lets the shadow player
     * prepare it without any network.
     */
    private static final String HTTP_CLIP = "http://127.0.0.1:1/clip.mp4";
    private AppHarness app;
    /**
     * One entry per exec, in call order; js() reads the answers of all of them together.
     */
    private final List<AppHarness.Callback> calls = new ArrayList<>();
    /**
     * Count of merged messages already consumed; only clearJs advances it.
     */
    private int read;
    private String clip;
    /**
     * The same resource copied under a second name, so the two definitions have distinct paths
     * with identical media info.
     */
    private String clipHd;

    @Before
    public void setUp() throws Exception {
        clip = copyClip("clip.mp4");
        clipHd = copyClip("clip_hd.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HTTP_CLIP), new ShadowMediaPlayer.MediaInfo(20000, 0));
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        // Drives the activity to its end so the player's lifecycle handling runs before the next
        // test.
        app.controller.pause().stop().destroy();
    }

    private String copyClip(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (InputStream in = getClass().getResourceAsStream("/video/clip.mp4")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // MediaInfo(20000, 0): 20 s duration with no preparation delay, so prepare completes
        // without waiting on the clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(20000, 0));
        return file.getAbsolutePath();
    }

    private void exec(String action, Object... args) {
        calls.add(app.exec("VideoPlugin", action, args));
    }

    /** What reached JS, on any call's callback, since the test last read it. */
    private List<String> js() {
        List<String> all = new ArrayList<>();
        calls.forEach(call -> call.results().forEach(result -> all.add(result.getStrMessage())));
        // E.g. with 5 messages so far and read at 3, only the last 2 are returned.
        return all.subList(read, all.size());
    }

    private void clearJs() {
        read += js().size();
    }

    private String startupJson(String extra, String... sources) throws Exception {
        JSONArray list = new JSONArray();
        for (String source : sources) {
            list.put(new JSONObject(source));
        }
        // Every startup plays automatically from "0" as user u1; the caller's extra fields are
        // kept beside options.
        JSONObject options = new JSONObject().put("sources", list).put("autoplay", true).put("start", "0")
                .put("userid", "u1").put("size", 1.5);
        return new JSONObject(extra).put("options", options).toString();
    }

    private String source(String src) {
        // Built by concatenation, so src must not contain quote characters; the copied file paths
        // don't.
        return "{\"src\":\"" + src + "\"}";
    }

    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<Integer> codes() throws Exception {
        List<Integer> codes = new ArrayList<>();
        for (String message : js()) {
            if (message.startsWith("{")) {
                // Only JSON messages carry codes; the plain-text answers to ask() are skipped
                // here.
                int code = new JSONObject(message).getInt("code");
                // Codes 21 and 22 come from the timer and are dropped, so the remaining sequence
                // depends only on the actions performed.
                if (code != 21 && code != 22) {
                    codes.add(code);
                }
            }
        }
        // Consumes what was read, so the next codes() call starts after this point.
        clearJs();
        return codes;
    }

    private String ask(String action) throws Exception {
        clearJs();
        exec(action);
        List<String> js = js();
        // Scans from the newest message back to the last plain-text one; if none exists, the index
        // drops below zero and get throws.
        for (int i = js.size() - 1; ; i--) {
            if (!js.get(i).startsWith("{")) {
                return js.get(i);
            }
        }
    }

    private VideoView videoView() {
        return app.activity.findViewById(R.id.video_ijk);
    }

    /** The shown view with this text, or null. */
    private TextView text(String text) {
        ArrayList<View> found = new ArrayList<>();
        videoView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Several views may match, and the last one found is taken.
        return found.isEmpty() ? null : (TextView) found.get(found.size() - 1);
    }

    /** The timer reports every 100 ms of wall time, through the main looper: waits (5 s at most) for one. */
    private void waitReports() throws Exception {
        // Stops on the first code-22 message or after 50 tries, and returns silently if none came.
        for (int i = 0; i < 50 && js().stream().noneMatch(m -> m.startsWith("{\"code\":22")); i++) {
            Thread.sleep(100);
            AppHarness.idle();
        }
    }

    @Test
    public void startupPlaysTheClipAndReportsEachStateToJs() throws Exception {
        exec("startup", startupJson("{}", source(clip)));
        // Startup with autoplay yields 16, 18, 20 in that order once the timer codes are removed.
        assertEquals(List.of(16, 18, 20), codes());

        play(3000);
        assertEquals("3", ask("curTime"));
        assertEquals("20", ask("duration"));
        waitReports();
        // After 3 s of the 20 s clip, the timer's report carries "20&3", matching the duration and
        // curTime answers above.
        assertTrue(js().contains("{\"code\":22,\"data\":\"20&3\"}"));
        assertTrue(js().contains("{\"code\":21,\"data\":\"\"}"));

        exec("pause");
        assertEquals(List.of(16, 17), codes());
        play(2000);
        // While paused, 2 s more of looper time leaves the position at 3.
        assertEquals("3", ask("curTime"));

        exec("seekTo", 10);
        assertEquals("10", ask("curTime"));
        // seekTo accepts the position as a number or as a numeric string.
        exec("seekTo", "12");
        assertEquals("12", ask("curTime"));

        exec("play");
        assertEquals(List.of(16, 18), codes());
        // Resuming from 12 for 8.5 s passes the 20 s end, so the pause code is followed by 19.
        play(8500);
        assertEquals(List.of(16, 17, 19), codes());
    }

    @Test
    public void seekBeforeStartupAndReleaseAfterAStartupWithoutSources() throws Exception {
        AppHarness.Callback seek = app.exec("VideoPlugin", "seekTo", 10);
        // With no player started, a seek gets no answer at all.
        assertTrue(seek.results().isEmpty());

        exec("startup", startupJson("{}"));
        // Startup with an empty sources list creates nothing to release, and release gets no
        // answer either.
        AppHarness.Callback release = app.exec("VideoPlugin", "release");
        assertTrue(release.results().isEmpty());
    }

    @Test
    public void displayHideShowAndReleaseActOnTheViewFoundAsVideoIjk() throws Exception {
        exec("startup", startupJson("{}", source(clip)));
        VideoView view = videoView();
        assertNotNull(view);
        assertEquals(View.VISIBLE, view.getVisibility());

        exec("hideUi");
        assertEquals(View.GONE, view.getVisibility());
        exec("showUi");
        assertEquals(View.VISIBLE, view.getVisibility());
        play(1000);
        assertEquals("1", ask("curTime"));

        codes();
        // display 0 hides the view and also pauses playback (16, 17); display 1 shows it and
        // playback continues.
        exec("display", 0);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(List.of(16, 17), codes());
        exec("display", 1);
        assertEquals(View.VISIBLE, view.getVisibility());
        play(1000);
        assertEquals("1", ask("curTime"));

        exec("release");
        assertEquals(View.GONE, view.getVisibility());
        // After release, curTime answers 0 and the view is gone.
        assertEquals("0", ask("curTime"));
        clearJs();
        // 350 ms covers several 100 ms timer periods, so any report still scheduled would reach JS
        // here.
        Thread.sleep(350);
        AppHarness.idle();
        assertTrue(js().isEmpty());
    }

    @Test
    public void activityLifecycleReachesThePlayer() throws Exception {
        exec("startup", startupJson("{}", source(clip)));
        codes();
        // Pausing and resuming the activity controller must reach the player as the same codes
        // that pause and play produce.
        app.controller.pause();
        AppHarness.idle();
        assertEquals(List.of(16, 17), codes());
        app.controller.resume();
        AppHarness.idle();
        assertEquals(List.of(16, 18), codes());
        app.controller.configurationChange(new Configuration(app.activity.getResources().getConfiguration()));
        assertEquals(List.of(16), codes());
    }

    @Test
    public void onMobileDataANetworkVideoWaitsForTheWifiTip() throws Exception {
        exec("startup", startupJson("{\"hostUrl\":\"http://127.0.0.1:1\"}", source(HTTP_CLIP)));
        // On mobile data a network source doesn't start: the tip with a Continue control shows and
        // no code is sent.
        TextView go = text("Continue");
        assertEquals(View.VISIBLE, ((View) go.getParent()).getVisibility());
        assertEquals(List.of(), codes());

        exec("wifiTip", false);
        assertEquals(View.GONE, ((View) go.getParent()).getVisibility());
        exec("wifiTip", true);
        assertEquals(View.VISIBLE, ((View) go.getParent()).getVisibility());

        // Continuing hides the tip and starts playback with the same 16, 18, 20 as an autoplaying
        // startup.
        go.performClick();
        AppHarness.idle();
        assertEquals(View.GONE, ((View) go.getParent()).getVisibility());
        assertEquals(List.of(16, 18, 20), codes());

        // Still on mobile data when the network changes: playback pauses and the tip comes back.
        app.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.idle();
        assertEquals(List.of(16, 17), codes());
        assertEquals(View.VISIBLE, ((View) go.getParent()).getVisibility());
    }

    private void drag(View view, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        // One gesture: a down event, five evenly spaced moves 10 ms apart, then an up at 60 ms,
        // followed by idle so the work posted on release runs.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x1, y1, 0));
        AppHarness.idle();
    }

    @Test
    public void gesturesSeekAndSetVolumeAndBrightness() throws Exception {
        exec("startup", startupJson("{}", source(clip)));
        // Plays to 5 s first, so the seeks below have room to move both forward and back.
        play(5000);
        View layer = videoView().findViewById(com.zxy.videolib.R.id.video_controller_wrapper);
        int w = layer.getWidth();
        int h = layer.getHeight();
        // A positive size confirms that layout has run; otherwise the touch coordinates below
        // would be meaningless.
        assertTrue(w > 0 && h > 0);

        // A drag to the right of 3 steps (10 dp each) seeks 6 s forward on release.
        drag(layer, w / 4f, h / 2f, w / 4f + 35, h / 2f);
        // 5 s plus 6 s gives 11.
        assertEquals("11", ask("curTime"));
        // Like the first drag, the 25 px back counts two steps of 2 s each, taking 11 to 7.
        drag(layer, w / 2f, h / 2f, w / 2f - 25, h / 2f);
        assertEquals("7", ask("curTime"));

        AudioManager audio = app.activity.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // A 50 px upward drag on the right quarter raises the music stream above the preset 5.
        drag(layer, w * 3 / 4f, h / 2f + 25, w * 3 / 4f, h / 2f - 25);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 5);

        // A 40 px upward drag on the left quarter raises the window's brightness above 0.5.
        drag(layer, w / 4f, h / 2f + 20, w / 4f, h / 2f - 20);
        assertTrue(app.activity.getWindow().getAttributes().screenBrightness > 0.5f);
    }

    @Test
    public void speedAndRatioChoiceAndTheFirstUseRecord() throws Exception {
        String json = startupJson("{\"needSpeedBtn\":true,\"firstUse\":true}",
                "{\"src\":\"" + clip + "\",\"label\":\"SD\"}", "{\"src\":\"" + clipHd + "\",\"label\":\"HD\"}");
        exec("startup", json);
        TextView speed = videoView().findViewById(com.zxy.videolib.R.id.video_speed);
        TextView ratio = videoView().findViewById(com.zxy.videolib.R.id.video_ratio);
        // The ratio control shows the label of the first source.
        assertEquals("SD", ratio.getText().toString());

        // First use: the guide shows instead of the choice, and the user is recorded.
        speed.performClick();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        // After the guide, isFirst for u1 returns false, and no speed choice is shown yet.
        assertFalse(new UserLoginDao().isFirst("u1"));
        assertNull(text("1.5x"));
        speed.performClick();
        // The second tap opens the choices; picking one updates the control's text and closes the
        // list.
        text("1.5x").performClick();
        assertEquals("1.5x", speed.getText().toString());
        assertNull(text("1.5x"));

        // Another definition resumes where the first one was.
        play(4000);
        codes();
        String at = ask("curTime");
        ratio.performClick();
        text("HD").performClick();
        play(600);
        assertEquals("HD", ratio.getText().toString());
        // Switching definition restarts the player (16, 18, 20) and, after 600 ms of looper time,
        // answers the same curTime as before.
        assertEquals(List.of(16, 18, 20), codes());
        assertEquals(at, ask("curTime"));

        // A later startup of the same user no longer counts as first use.
        exec("release");
        exec("startup", json);
        speed.performClick();
        // The same user's second startup shows the speed choices on the first tap.
        assertNotNull(text("1.5x"));
    }

    @Test
    public void watermarkAndDanmuShowOverTheVideo() throws Exception {
        WaterMask.getInsatance().init("{\"watermarkState\":\"1\",\"watermarkContent\":\"1\",\"text\":\"alice\",\"opacity\":\"30\"}",
                "http://127.0.0.1:1", app.activity);
        try {
            exec("startup", startupJson("{\"courseRouteFlag\":true}", source(clip)));
            TextView mask = text("alice");
            assertEquals(View.VISIBLE, mask.getVisibility());
            // An opacity of 30 gives alpha 1 - 30/100 = 0.7 on the watermark text.
            assertEquals(0.7f, mask.getAlpha(), 0.001f);
        } finally {
            // The watermark is a singleton, so its configuration is reset in finally even when the
            // asserts fail.
            WaterMask.getInsatance().init("", "", app.activity);
        }
        assertNull(text("bob"));
        // A danmu shown with both flags true appears over the video.
        videoView().danmuCallBack("bob", true, true);
        assertNotNull(text("bob"));
        videoView().danmuCallBack("bob", false, false);
        // After the second call, 9 s of looper time is enough for the danmu text to be gone.
        play(9000);
        assertNull(text("bob"));
    }
}
