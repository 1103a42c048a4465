/*
 * Auto-focus callback for the legacy android.hardware.Camera API. Each time focus completes,
 * whether or not it succeeded, it logs the result, calls controller.requestAutoFocus and then
 * calls driver.clearAutoFocusing.
 */
package com.quatevia.barcode.camera;

import android.hardware.Camera;

public class CameraAutoFocusListener implements Camera.AutoFocusCallback {

    private CameraController.LegacyCameraDriver driver;
    private CameraController controller;

    CameraAutoFocusListener(CameraController pController, CameraController.LegacyCameraDriver pDriver) {
        driver = pDriver;
        controller = pController;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        DebugLog.debug("DL.Camera1","onAutoFocus(success " + success + ")");

        controller.requestAutoFocus();
        driver.clearAutoFocusing();
    }
}
