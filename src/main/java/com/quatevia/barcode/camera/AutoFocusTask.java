/*
 * Runnable that, when run, has the legacy camera driver it was given start autofocus.
 */
package com.quatevia.barcode.camera;

public class AutoFocusTask implements Runnable {

    private CameraController.LegacyCameraDriver driver;

    AutoFocusTask(CameraController.LegacyCameraDriver pDriver){
        driver = pDriver;
    }

    @Override
    public void run() {
        driver.startAutoFocus();
    }
}
