/*
 * Stand-in for the camera part of the Baidu face SDK's screens (FaceDetectActivity,
 * FaceLivenessActivity), which no registry serves. Face detection and liveness are an engine:
 * here the first preview frame (NV21) of the front camera is taken as the face, and its JPEG,
 * base64 encoded, is the best image ("bestImage0"). With no frame within the SDK's time limit the
 * screen reports its timeout state.
 */
package com.baidu.idl.face.platform.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.baidu.idl.face.platform.FaceStatusEnum;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

abstract class FaceCaptureActivity extends Activity implements Camera.PreviewCallback {
    static final long TIME_LIMIT_MS = 15000;

    protected boolean mIsCompletion = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = () -> finishCapture(timeoutStatus(), "timeout", new HashMap<>());
    private Camera camera;

    abstract FaceStatusEnum timeoutStatus();

    abstract void onCaptureCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap);

    @Override
    protected void onResume() {
        super.onResume();
        if (mIsCompletion) {
            return;
        }
        try {
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (RuntimeException e) {
            camera = null;
        }
        handler.postDelayed(timeout, TIME_LIMIT_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(timeout);
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(argbOf(data, size.width, size.height), size.width, size.height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        HashMap<String, String> images = new HashMap<>();
        images.put("bestImage0", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        finishCapture(FaceStatusEnum.OK, "OK", images);
    }

    /** The colours of an NV21 preview frame (full-size Y plane, then interleaved V and U at half size). */
    private static int[] argbOf(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xFF;
                int uv = width * height + (y / 2) * width + (x & ~1);
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                int r = Math.max(0, Math.min(255, (int) (luma + 1.402f * v)));
                int g = Math.max(0, Math.min(255, (int) (luma - 0.344f * u - 0.714f * v)));
                int b = Math.max(0, Math.min(255, (int) (luma + 1.772f * u)));
                argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private void finishCapture(FaceStatusEnum status, String message, HashMap<String, String> images) {
        handler.removeCallbacks(timeout);
        releaseCamera();
        onCaptureCompletion(status, message, images);
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
