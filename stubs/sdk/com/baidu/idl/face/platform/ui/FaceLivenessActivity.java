/* Stand-in for the Baidu face SDK's liveness screen (see FaceCaptureActivity). */
package com.baidu.idl.face.platform.ui;

import com.baidu.idl.face.platform.FaceStatusEnum;

import java.util.HashMap;

public class FaceLivenessActivity extends FaceCaptureActivity {

    @Override
    FaceStatusEnum timeoutStatus() {
        return FaceStatusEnum.Error_LivenessTimeout;
    }

    @Override
    void onCaptureCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap) {
        onLivenessCompletion(status, message, base64ImageMap);
    }

    public void onLivenessCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap) {
        mIsCompletion = status == FaceStatusEnum.OK;
    }
}
