package com.quatevia.barcode.camera;

public class AutoFocusTask implements Runnable {

    private CameraController.LegacyCameraDriver controller;

    AutoFocusTask(CameraController.LegacyCameraDriver pController){
        controller = pController;
    }

    @Override
    public void run() {
        controller.startAutoFocus();
    }
}
