/*
 * Extends the face-detection screen. On successful completion it returns the best captured image
 * to the caller and closes. On any of three timeout statuses it only shows a toast and stays open.
 */
package com.zxy.studentapp.business.facedetect;

import android.content.Intent;

import com.baidu.idl.face.platform.FaceStatusEnum;
import com.baidu.idl.face.platform.ui.FaceDetectActivity;
import com.alritec.commonlib.utils.ResourceUtils;
import com.zxy.studentapp.R;
import com.zxy.studentapp.common.utils.ToastUtils;

import java.util.HashMap;

/**
 * 人脸识别扩展
 */
public class FaceDetectImplActivity extends FaceDetectActivity{
    @Override
    public void onDetectCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap) {
        super.onDetectCompletion(status, message, base64ImageMap);
        // Success needs both OK status and the inherited mIsCompletion flag; every other status
        // falls through to the timeout check.
        if(status == FaceStatusEnum.OK && mIsCompletion){//成功
            Intent intent = new Intent();
            // The base64 image stored under bestImage0 is placed in the result extra, which is
            // null if the map lacks that key.
            intent.putExtra(Constants.RESULT_INTENT, base64ImageMap.get("bestImage0"));
            setResult(Constants.RESULT_OK, intent);
            finish();
        }else if(status == FaceStatusEnum.Error_DetectTimeout ||
                status == FaceStatusEnum.Error_LivenessTimeout ||
                status == FaceStatusEnum.Error_Timeout){//超时
            // Timeouts only notify the user, and the activity stays open; all other statuses do
            // nothing here.
            ToastUtils.show(FaceDetectImplActivity.this, ResourceUtils.getString(FaceDetectImplActivity.this, R.string.facedetect_timeout));
        }
    }

}
