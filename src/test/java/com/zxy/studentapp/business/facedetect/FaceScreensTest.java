/*
 * Runs the two face screens on a plain Application rather than the app's own, driving them by
 * hand-fed frames and virtual time. The detection screen finishes after a single frame with result
 * code 3 and a Base64 JPEG, while the liveness screen only toasts when its timer runs out and
 * stays open.
 */
package com.zxy.studentapp.business.facedetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FaceScreensTest {

    @Test
    public void detectionReturnsTheBestImageWithItsOwnResultCode() {
        FaceDetectImplActivity screen = Robolectric.buildActivity(FaceDetectImplActivity.class).setup().get();
        Camera camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A YUV 4:2:0 preview frame holds width × height luma bytes plus half as many chroma
        // bytes; for 640×480 that is 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // One uniform mid-gray value for every byte of the frame.
        Arrays.fill(frame, (byte) 0x80);
        screen.onPreviewFrame(frame, camera);

        assertTrue(screen.isFinishing());
        assertEquals(3, shadowOf(screen).getResultCode());
        byte[] jpeg = Base64.decode(shadowOf(screen).getResultIntent().getStringExtra("result"), Base64.DEFAULT);
        // A JPEG stream always starts with the SOI marker 0xFF 0xD8.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void livenessTimeoutOnlyTellsTheUser() {
        FaceLivenessImplActivity screen = Robolectric.buildActivity(FaceLivenessImplActivity.class).setup().get();
        // Sixteen seconds of looper time pass the liveness screen's own timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));

        assertEquals("Face detection timed out, please try again", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }
}
