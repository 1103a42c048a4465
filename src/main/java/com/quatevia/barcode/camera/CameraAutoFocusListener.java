package com.quatevia.barcode.camera;

import android.hardware.Camera;

public class CameraAutoFocusListener implements Camera.AutoFocusCallback {

    private CameraController.LegacyCameraDriver cameraController;
    private CameraController cameraHost;

    CameraAutoFocusListener(CameraController pHost, CameraController.LegacyCameraDriver pController) {
        cameraController = pController;
        cameraHost = pHost;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        DebugLog.debug("DL.Camera1","onAutoFocus(success " + success + ")");

        cameraHost.requestAutoFocus();
        cameraController.clearAutoFocusing();
    }
}
