/*
 * Runnable that calls the driver's startCameraPreview on whichever thread runs it.
 */
package com.quatevia.barcode.camera;

public class StartPreviewTask implements Runnable {

    private CameraController.LegacyCameraDriver driver;

    StartPreviewTask(CameraController.LegacyCameraDriver pDriver){
        driver = pDriver;
    }

    @Override
    public void run() {
        driver.startCameraPreview();
    }
}
