/*
 * Extends the liveness-check screen. When the check completes successfully it returns the best
 * captured image to the caller and finishes. On any of three timeout statuses it only shows a
 * toast and stays open.
 */
package com.zxy.studentapp.business.facedetect;

import android.content.Intent;

import com.baidu.idl.face.platform.FaceStatusEnum;
import com.baidu.idl.face.platform.ui.FaceLivenessActivity;
import com.alritec.commonlib.utils.ResourceUtils;
import com.zxy.studentapp.R;
import com.zxy.studentapp.common.utils.ToastUtils;

import java.util.HashMap;

/**
 * 活体检测扩展
 */
public class FaceLivenessImplActivity extends FaceLivenessActivity {
    @Override
    public void onLivenessCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap) {
        super.onLivenessCompletion(status, message, base64ImageMap);
        // Success requires both OK status and the inherited mIsCompletion flag; every other status
        // falls through to the timeout check.
        if(status == FaceStatusEnum.OK && mIsCompletion){//成功
            Intent intent = new Intent();
            // The base64 image under bestImage0 goes into the result extra, which is null if that
            // key is absent.
            intent.putExtra(Constants.RESULT_INTENT, base64ImageMap.get("bestImage0"));
            setResult(Constants.RESULT_OK, intent);
            finish();
        }else if(status == FaceStatusEnum.Error_DetectTimeout ||
                status == FaceStatusEnum.Error_LivenessTimeout ||
                status == FaceStatusEnum.Error_Timeout){//超时
            // Timeouts only notify the user and leave the screen open; all other statuses are
            // ignored here.
            ToastUtils.show(FaceLivenessImplActivity.this, ResourceUtils.getString(FaceLivenessImplActivity.this, R.string.facedetect_timeout));
        }
    }
}
