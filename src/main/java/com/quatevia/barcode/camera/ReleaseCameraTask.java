/*
 * Runnable that calls the driver's synchronous camera release on whichever thread runs it.
 */
package com.quatevia.barcode.camera;

public class ReleaseCameraTask implements Runnable {

    private CameraController.LegacyCameraDriver driver;

    ReleaseCameraTask(CameraController.LegacyCameraDriver pDriver){
        this.driver = pDriver;
    }

    @Override
    public void run(){
        driver.releaseCameraSynchronous();
    }
}
