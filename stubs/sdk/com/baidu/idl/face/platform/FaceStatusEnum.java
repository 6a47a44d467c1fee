/* Stand-in for the Baidu face SDK's detection states (see ui.FaceCaptureActivity). */
package com.baidu.idl.face.platform;

public enum FaceStatusEnum {
    OK,
    Error_DetectTimeout,
    Error_LivenessTimeout,
    Error_Timeout
}
