/*
 * Runnable that calls the driver's synchronous preview stop on whichever thread runs it.
 */
package com.quatevia.barcode.camera;

public class StopPreviewTask implements Runnable {
    private CameraController.LegacyCameraDriver driver;

    StopPreviewTask(CameraController.LegacyCameraDriver pDriver){
        driver = pDriver;
    }

    @Override
    public void run() {
        driver.stopCameraPreviewSynchronous();
    }
}
