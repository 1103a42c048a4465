package com.quatevia.barcode.camera;

public class StartPreviewTask implements Runnable {

    private CameraController.LegacyCameraDriver controller;

    StartPreviewTask(CameraController.LegacyCameraDriver pController){
        controller = pController;
    }

    @Override
    public void run() {
        controller.startCameraPreview();
    }
}
