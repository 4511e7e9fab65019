/*
 * Picks a focus mode on an open camera: continuous-video focus if the camera lists it, otherwise
 * auto focus, otherwise the parameters are left alone.
 */
package com.daldevik.rcsfrz.camera;

import android.hardware.Camera;

import java.util.List;

/**
 * 摄像头参数设置
 */
public class CameraInterface {

    /** 设置连续对焦, 不支持时使用自动对焦 */
    public void setCameraFocusMode(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // A null list means the camera reports no focus modes.
        if (focusModes == null) {
            return;
        }
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else {
            return;
        }
        // Changes to the Parameters object take effect only once they are written back here.
        camera.setParameters(parameters);
    }
}
