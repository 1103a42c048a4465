package com.quatevia.barcode.camera;

public class StopPreviewTask implements Runnable {
    private CameraController.LegacyCameraDriver controller;

    StopPreviewTask(CameraController.LegacyCameraDriver pController){
        controller = pController;
    }

    @Override
    public void run() {
        controller.stopCameraPreviewSynchronous();
    }
}
