/*
 * Checks the screens that AndUtilPlugin actions open for a result, and what each sends back to the
 * calling JS. Each test runs the action with AppHarness, takes the intent from the host activity's
 * next startActivityForResult, and builds the screen from it with Robolectric. It then drives the
 * screen and hands its result back with receiveResult, so the plugin's result handling is
 * exercised. waitFor covers screens that fill in their views off the main thread.
 */
package com.cordova.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alritec.commonlib.utils.PhoneUtils;
import com.zbar.lib.CaptureActivity;
import com.zxy.studentapp.AppHarness;
import com.zxy.studentapp.R;
import com.zxy.studentapp.business.epub.activity.EpubMainActivity;
import com.zxy.studentapp.business.pdf.SimplePDFActivity;
import com.zxy.studentapp.business.web.WebViewActivity;
import com.zxy.studentapp.common.view.TitleView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The screens that AndUtilPlugin actions open, and what comes back to the calling JS. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    private static final String PLUGIN = "AndUtilPlugin";
    private AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.start();
    }

    /**
     * Every screen here is started for a result, so this reads the result queue and fails if
     * another screen opened.
     */
    private Intent opened(Class<? extends Activity> screen) {
        Intent request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), request.getComponent().getClassName());
        return request;
    }

    /**
     * This polls up to 250 times at 20 ms, about five seconds, and idles the harness between
     * checks. The final assertion fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            AppHarness.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void webUrlShowsThePageGivesTheTokenToItsOriginAndReturnsAJumpUrlToTheCall() throws Exception {
        // The arguments are the URL, the title bar text and the token the page may read.
        AppHarness.Callback call = app.exec(PLUGIN, "webUrl", "http://127.0.0.1:8/page?id=1", "Course", "tok-1");
        Intent request = opened(WebViewActivity.class);
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, request).setup().get();
        assertEquals("Course", screen.<TitleView>findViewById(R.id.title).getTitleTv().getText().toString());
        com.tencent.smtt.sdk.WebView x5 = screen.findViewById(R.id.common_webview);
        assertEquals("http://127.0.0.1:8/page?id=1", x5.getUrl());
        // The X5 view wraps a platform WebView as its first child, and the shadows can only be
        // reached on that child.
        WebView page = (WebView) ((ViewGroup) x5).getChildAt(0);
        Object bridge = shadowOf(page).getJavascriptInterface("Token");
        Method getToken = bridge.getClass().getMethod("getToken");
        // The bridge's class need not be public, so the reflective call is made accessible.
        getToken.setAccessible(true);

        // The token is given only to pages on the host and port of the starting URL. A page on
        // another host reads null.
        shadowOf(page).getWebViewClient().onPageStarted(page, "http://127.0.0.1:8/other", null);
        assertEquals("tok-1", getToken.invoke(bridge));
        shadowOf(page).getWebViewClient().onPageStarted(page, "http://example.com:8/page", null);
        assertNull(getToken.invoke(bridge));

        // A URL that is not a jump is passed straight to the call, and the screen stays open.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1:8/list?sectionType=3");
        assertEquals("http://127.0.0.1:8/list?sectionType=3", call.last());
        String jump = "http://127.0.0.1:8/#/study/course/detail/9";
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, jump);
        // The course detail route finishes the screen. Its result, relayed to the host below,
        // delivers the jump URL to the same call.
        assertTrue(screen.isFinishing());
        shadowOf(app.activity).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(jump, call.last());
    }

    @Test
    public void pdfTurnToShowsTheDownloadedFileAndTellsJsOfPauseResumeAndClose() throws Exception {
        // This builds a minimal PDF with one Pages node of Count 3 and three Page objects, so the
        // viewer counts three pages.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Pages /Count 3 >> endobj\n");
        for (int i = 0; i < 3; i++) {
            pdf.append(i + 2).append(" 0 obj << /Type /Page /Parent 1 0 R >> endobj\n");
        }
        // The file is placed in the download folder under the name the URL ends with before its
        // query.
        Files.write(new File(PhoneUtils.getDownloadPath(app.activity), "guide.pdf").toPath(), pdf.toString().getBytes(StandardCharsets.ISO_8859_1));

        AppHarness.Callback call = app.exec(PLUGIN, "pdfTurnTo", "http://127.0.0.1:8/files/guide.pdf?v=2", "Guide");
        Intent request = opened(SimplePDFActivity.class);
        ActivityController<SimplePDFActivity> screen = Robolectric.buildActivity(SimplePDFActivity.class, request).setup();
        ViewGroup content = screen.get().findViewById(R.id.pdf_content);
        // The pager is added to pdf_content after the file loads, so the test waits until it is
        // there.
        waitFor(() -> content.getChildCount() == 1);
        TextView page = screen.get().findViewById(R.id.page_tv);
        assertEquals("1/3", page.getText().toString());
        ((ViewPager) content.getChildAt(0)).setCurrentItem(2);
        assertEquals("3/3", page.getText().toString());

        // Pausing the screen sends "pause" to the call, and stopping and restarting it sends
        // "resume".
        screen.pause();
        assertEquals("pause", call.last());
        screen.stop().restart();
        assertEquals("resume", call.last());
        screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.get().isFinishing());
        // A cancelled result reaches the call as "0".
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("0", call.last());
    }

    @Test
    public void docTurnToReadsTheEpubChapterByChapterAndCloseActivityEndsIt() throws Exception {
        File book = new File(app.activity.getCacheDir(), "book.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
            // The spine lists c1 before c2 while the manifest lists them in the other order, so
            // reading follows the spine. The href is percent-encoded, while the zip entry name has
            // a space. The last entry's name starts with "../".
            String[][] entries = {
                    {"META-INF/container.xml", "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>"},
                    {"OEBPS/content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Safety</dc:title></metadata><manifest>"
                            + "<item id=\"c2\" href=\"two.xhtml\"/><item id=\"c1\" href=\"one%20a.xhtml\"/></manifest>"
                            + "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>"},
                    {"OEBPS/one a.xhtml", "<html><body>One</body></html>"},
                    {"OEBPS/two.xhtml", "<html><body>Two</body></html>"},
                    {"../escape.txt", "outside"}};
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }

        AppHarness.Callback call = app.exec(PLUGIN, "docTurnTo", book.getPath());
        Intent request = opened(EpubMainActivity.class);
        ActivityController<EpubMainActivity> viewer = Robolectric.buildActivity(EpubMainActivity.class, request).setup();
        EpubMainActivity screen = viewer.get();
        TextView page = screen.findViewById(R.id.page_tv);
        // The book is unpacked and indexed off the main thread, so the test waits until the first
        // of two chapters is shown.
        waitFor(() -> "1/2".contentEquals(page.getText()));
        WebView chapter = screen.findViewById(R.id.epub_web);
        // The loaded URL keeps the encoded form of the chapter's href.
        assertTrue(shadowOf(chapter).getLastLoadedUrl().endsWith("/OEBPS/one%20a.xhtml"));
        screen.findViewById(R.id.epub_next).performClick();
        assertEquals("2/2", page.getText().toString());
        assertTrue(shadowOf(chapter).getLastLoadedUrl().endsWith("/OEBPS/two.xhtml"));
        // The "../" entry has not been written next to the unpacked book.
        assertTrue(!new File(app.activity.getCacheDir(), "epub/escape.txt").exists());
        viewer.pause();
        assertEquals("pause", call.last());
        viewer.stop().restart();
        assertEquals("resume", call.last());

        // The viewer's result goes to the latest call (only scanner and webUrl keep their own).
        AppHarness.Callback close = app.exec(PLUGIN, "closeActivity");
        assertTrue(screen.isFinishing());
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, null);
        // The closeActivity call receives "1" for the OK result.
        assertEquals("1", close.last());
    }

    @Test
    public void scannerRepliesTheDecodedTextToItsOwnCall() {
        AppHarness.Callback call = app.exec(PLUGIN, "scanner");
        Intent request = opened(CaptureActivity.class);
        // This call is made while the scanner is open, and it still gets its own netinfo reply
        // rather than the scan result.
        AppHarness.Callback later = app.exec(PLUGIN, "netinfo");
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        capture.handleDecode("ticket 42");
        shadowOf(app.activity).receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        // The code is the activity result code, and RESULT_OK is -1 on Android.
        assertEquals("{\"code\":\"-1\",\"text\":\"ticket 42\"}", call.last());
        assertEquals("true", later.last());
    }
}
