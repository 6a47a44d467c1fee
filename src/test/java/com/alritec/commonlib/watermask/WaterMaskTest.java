/*
 * Feeds server watermark JSON to the WaterMask singleton and records what it asks an IWaterMask
 * view to show, as one string per callback in the shown list. The JSON's opacity is turned around
 * before display: "30" becomes 0.7 from provideOpacity and 70.0 on the text callback, while a
 * missing value shows at 100.0. When watermarkState is "1", provideFileUrl joins the base URL and
 * the file path with "/". When it is "0", the URL is empty.
 */
package com.alritec.commonlib.watermask;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WaterMaskTest {

    /**
     * JUnit builds a new test instance for each test, so this list starts empty each time even
     * though WaterMask is a shared singleton.
     */
    private final List<String> shown = new ArrayList<>();
    private final IWaterMask view = new IWaterMask() {
        @Override
        public void imgCallBack(Bitmap bitmap, float opacity) {
            shown.add("img " + opacity);
        }

        @Override
        public void textCallBack(String text, float opacity) {
            shown.add(text + " " + opacity);
        }

        @Override
        public void danmuCallBack(String content, boolean danmuOrNot, boolean marOrNot) {
            shown.add("danmu");
        }
    };

    @Test
    public void theServerJsonDecidesWhatTheViewShows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WaterMask mask = WaterMask.getInsatance();

        mask.init("{\"watermarkState\":\"1\",\"watermarkContent\":\"1\",\"text\":\"Alice 1234\",\"opacity\":\"30\"}",
                "http://127.0.0.1:9", activity);
        // Work that init posts to the main looper runs here, before the mask is asked to show
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
        mask.disPlayOrNot(view);
        assertEquals("[Alice 1234 70.0]", shown.toString());
        assertEquals("Alice 1234", mask.provideText());
        assertEquals(0.7f, mask.provideOpacity(), 1e-6);

        mask.init("{\"watermarkState\":\"0\",\"watermarkContent\":\"2\",\"file\":\"img/w.png\",\"opacity\":\"0\"}",
                "http://127.0.0.1:9", activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Across these three display calls, exactly one entry is added: the image at 100.0, which
        // comes from opacity "0".
        mask.disPlayOrNot(view);
        mask.docDisplayOrNot(view);
        assertEquals("", mask.provideFileUrl());
        mask.videoDisplayOrNot(view);
        assertEquals("[Alice 1234 70.0, img 100.0]", shown.toString());

        // There is no looper idle before the assertion, so the file URL is already set when init
        // returns.
        mask.init("{\"watermarkState\":\"1\",\"watermarkContent\":\"2\",\"file\":\"img/w.png\",\"opacity\":\"0\"}",
                "http://127.0.0.1:9", activity);
        assertEquals("http://127.0.0.1:9/img/w.png", mask.provideFileUrl());
    }

    @Test
    public void aWatermarkWithoutOpacityShowsFullyOpaque() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WaterMask mask = WaterMask.getInsatance();
        mask.init("{\"watermarkState\":\"1\",\"watermarkContent\":\"1\",\"text\":\"Bob\"}", "http://127.0.0.1:9", activity);
        shadowOf(Looper.getMainLooper()).idle();
        mask.disPlayOrNot(view);
        mask.videoDisplayOrNot(view);
        assertEquals("[Bob 100.0, Bob 100.0]", shown.toString());
    }
}
