/* Stand-in for the Baidu face SDK's detection screen (see FaceCaptureActivity). */
package com.baidu.idl.face.platform.ui;

import com.baidu.idl.face.platform.FaceStatusEnum;

import java.util.HashMap;

public class FaceDetectActivity extends FaceCaptureActivity {

    @Override
    FaceStatusEnum timeoutStatus() {
        return FaceStatusEnum.Error_DetectTimeout;
    }

    @Override
    void onCaptureCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap) {
        onDetectCompletion(status, message, base64ImageMap);
    }

    public void onDetectCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap) {
        mIsCompletion = status == FaceStatusEnum.OK;
    }
}
