/*
 * Drives the media plugin's actions through AppHarness.exec and lets the test play the activities
 * the plugin starts. The flow for each test is: exec an action, find the activity it started for a
 * result, build it with Robolectric, tap through its views, and hand its result back to the
 * plugin's activity. After that, the test reads the JSON answers that reached JS and what the
 * backend server received. Each test gets its own backend (started in setUp, stopped in tearDown)
 * and its own callback, and the callback is replaced on every exec.
 */
package com.cordova.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.kanade.recorder.Recorder;
import com.kanade.recorder.RecorderResult;
import com.kanade.recorder.Utils.DeleteBusiness;
import com.yongchun.library.view.ImageSelectorActivity;
import com.zxy.studentapp.AppHarness;
import com.zxy.studentapp.R;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.AppBackendServer;

/** MediaPlugin's actions run as JS runs them, against the backend stand-in's upload route. */
@RunWith(RobolectricTestRunner.class)
public class MediaPluginTest {
    /**
     * Started per test in setUp and stopped in tearDown; its upload route's URL is what each test
     * passes to the plugin.
     */
    private AppBackendServer backend;
    private AppHarness app;
    private Activity activity;
    /**
     * Reassigned by every exec, so reply and uploaded read only the answers of the most recent
     * action.
     */
    private AppHarness.Callback callback;

    @Before
    public void setUp() throws Exception {
        DeleteBusiness.getIntance().startDelete(); // a singleton: empty what earlier tests queued
        backend = AppBackendServer.start();
        // Granted to the application before the harness starts the activity the plugin runs in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app = AppHarness.start();
        activity = app.activity;
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void exec(String action, Object... args) {
        callback = app.exec("MediaPlugin", action, args);
    }

    /** Starts the screen the plugin asked for with the given request code, lets it act, hands its result back. */
    private Intent runStarted(int requestCode, Class<? extends Activity> screen, java.util.function.Consumer<Activity> act) {
        // Pops the next started-for-result intent, so each call consumes one started activity in
        // order.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        // The opened screen is built from the very intent the plugin sent, so its extras reach it
        // unchanged.
        Activity opened = Robolectric.buildActivity(screen, started.intent).setup().get();
        act.accept(opened);
        // act must make the screen set RESULT_OK, otherwise the test fails here before anything is
        // delivered back.
        assertEquals(Activity.RESULT_OK, shadowOf(opened).getResultCode());
        Intent result = shadowOf(opened).getResultIntent();
        // Delivers the screen's result to the plugin's activity as if that screen had finished,
        // which triggers the plugin's result handling.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        return result;
    }

    private void tapInPopup(int id) {
        // Only the most recently shown popup is searched, so the action that shows it must run
        // just before.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(id).performClick();
    }

    /** The n-th answer (from 1) that reached JS. */
    private String reply(int n) throws Exception {
        // Waits up to 30 s for n answers; the assert below reports a timeout as a clear failure
        // instead of an index error.
        callback.await(n, 30000);
        List<PluginResult> results = callback.results();
        assertTrue("no answer " + n + " reached JS", results.size() >= n);
        return results.get(n - 1).getStrMessage();
    }

    private JSONObject uploaded(int n) throws Exception {
        // Each upload reply is a JSON object whose files array holds the uploaded file as its
        // first element.
        return new JSONObject(reply(n)).getJSONArray("files").getJSONObject(0);
    }

    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes size zero bytes, so a file's reported size equals the size passed here, e.g.
            // 300 for a.jpg.
            out.write(new byte[size]);
        }
        return file;
    }

    private static Bitmap frame() {
        // A blank 32x24 frame, registered per video path so that extracting a cover frame finds an
        // image.
        return Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void initUiPickedPicturesAndVideoAreUploadedWithCover() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        write(new File(dcim, "a.jpg"), 300);
        File clip = write(new File(dcim, "b.mp4"), 700);
        // The frame is registered at time 1 for this clip's path; without it no cover could be
        // read from the zero-filled file.
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 1, frame());
        String url = backend.url("/media/upload");
        exec("initUi", new JSONObject().put("type", "photo").put("num", 3).put("url", url),
                new JSONObject().put("type", "video").put("num", 1).put("url", url));

        // Request code 19 and the selector screen are what this choice must start; checking every
        // row selects both DCIM files.
        tapInPopup(R.id.choose_pic_video);
        runStarted(19, ImageSelectorActivity.class, selector -> {
            ListView list = findList(selector);
            for (int i = 0; i < list.getCount(); i++) {
                list.setItemChecked(i, true);
            }
            clickDone(selector);
        });

        List<String> uploaded = new ArrayList<>();
        // Three answers are expected: the picture, the video and the video's cover, in an order
        // not assumed beyond the cover following the video.
        for (int i = 1; i <= 3; i++) {
            JSONObject file = uploaded(i);
            uploaded.add(file.getString("name") + ":" + file.getString("type") + ":" + file.getInt("size"));
        }
        assertTrue(uploaded.toString(), uploaded.contains("a.jpg:image/*:300"));
        int video = uploaded.indexOf("b.mp4:video/mp4:700");
        // Each entry is name:type:size, e.g. b.mp4:video/mp4:700; the cover must appear somewhere
        // after the video's entry.
        assertTrue(uploaded.toString(), video >= 0 && uploaded.stream().skip(video + 1)
                .anyMatch(s -> s.startsWith("cover_") && s.contains(":image/*:")));
        // Deletion happens after upload, so this polls up to 5 s (50 x 100 ms) before asserting
        // the clip is gone.
        for (int i = 0; i < 50 && clip.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse("the picked video is a temporary file once uploaded", clip.exists());
    }

    @Test
    public void initUiTakenPhotoIsUploadedAndRecordingHiddenWithoutVideoUrl() throws Exception {
        // Only a photo configuration is given, with no video URL, so the popup's recording entry
        // is expected to be GONE.
        exec("initUi", new JSONObject().put("type", "photo").put("num", 1).put("url", backend.url("/media/upload")));
        View record = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.take_short_video);
        assertEquals(View.GONE, record.getVisibility());

        tapInPopup(R.id.take_pic);
        Intent result = runStarted(20, ImageSelectorActivity.class, MediaPluginTest::clickDone);
        // The selector's result carries the taken picture's path as the first item of outputList,
        // and the upload must use that file name.
        String taken = new File(((ArrayList<String>) result.getSerializableExtra("outputList")).get(0)).getName();

        JSONObject file = uploaded(1);
        assertEquals(taken, file.getString("name"));
        assertEquals("image/*", file.getString("type"));
    }

    @Test
    public void openShortVideoUploadsRecordingAndCoverThenDeletesIt() throws Exception {
        String url = backend.url("/media/upload");
        // openShortVideo takes its options as a JSON string, not an object; videoNum 0 means no
        // video is counted yet.
        exec("openShortVideo", new JSONObject().put("picUrl", url).put("vUrl", url).put("videoNum", 0).toString());
        Intent result = runStarted(18, Recorder.class, this::record);
        File clip = new File(((RecorderResult) result.getSerializableExtra("arg_result")).getFilepath());
        // The recording's path is known only from the result, so its cover frame is registered
        // afterwards and idle then runs the posted work.
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 1, frame());
        AppHarness.idle();

        JSONObject video = uploaded(1);
        assertEquals(clip.getName() + " video/mp4 20", video.getString("name") + " " + video.getString("type") + " " + video.getInt("size"));
        assertTrue(uploaded(2).getString("name").startsWith("cover_"));
        assertFalse(clip.exists());
    }

    @Test
    public void openShortVideoWithAVideoAlreadyCountedUploadsNothing() throws Exception {
        String url = backend.url("/media/upload");
        // With videoNum 1, the recording still runs, but within a second nothing may reach JS and
        // the backend must see no request.
        exec("openShortVideo", new JSONObject().put("picUrl", url).put("vUrl", url).put("videoNum", 1).toString());
        runStarted(18, Recorder.class, this::record);
        AppHarness.idle();
        Thread.sleep(1000);
        assertTrue(callback.results().isEmpty());
        assertTrue(backend.requests().isEmpty());
    }

    @Test
    public void initRecorderResultGoesToSVControllerNotToTheUploader() throws Exception {
        String url = backend.url("/media/upload");
        exec("openShortVideo", new JSONObject().put("picUrl", url).put("vUrl", url).put("videoNum", 0).toString());
        // Discards the recorder start made by openShortVideo, so runStarted below checks the one
        // started by initRecorder.
        shadowOf(activity).getNextStartedActivityForResult();
        exec("initRecorder");
        Intent result = runStarted(18, Recorder.class, this::record);

        // The only answer is the recording's file path as plain text, and no upload request
        // follows within a second.
        assertEquals(((RecorderResult) result.getSerializableExtra("arg_result")).getFilepath(), reply(1));
        Thread.sleep(1000);
        assertEquals(1, callback.results().size());
        assertTrue(backend.requests().isEmpty());
    }

    @Test
    public void maskOptionShowsOneTapSwallowingBarAndHidesIt() throws Exception {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();
        // A second true must not add another view: the child count grows by exactly one.
        exec("maskOption", true);
        exec("maskOption", true);
        assertEquals(before + 1, content.getChildCount());
        View mask = content.getChildAt(before);
        assertEquals(View.VISIBLE, mask.getVisibility());
        // The bar's height is 50 dp converted with the display density and rounded, e.g. 50 px at
        // density 1.
        assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density), mask.getLayoutParams().height);
        // It has a click listener, so a tap on it is taken by the bar itself rather than by the
        // views below.
        assertTrue(mask.hasOnClickListeners());
        exec("maskOption", false);
        assertEquals(View.GONE, mask.getVisibility());
    }

    private void record(Activity recorder) {
        // Taps the recorder's first content view twice; the test relies on that sequence producing
        // a RESULT_OK result.
        View button = content(recorder);
        button.performClick();
        button.performClick();
    }

    private static View content(Activity screen) {
        // The first child of the screen's content frame; the helpers below index into it by
        // position.
        return ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ListView findList(Activity screen) {
        // The selector's list is taken to be the second child of that view, and its done control
        // the first.
        return (ListView) ((android.view.ViewGroup) content(screen)).getChildAt(1);
    }

    private static void clickDone(Activity screen) {
        ((android.view.ViewGroup) content(screen)).getChildAt(0).performClick();
    }
}
