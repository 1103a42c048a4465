package com.quatevia.barcode.camera;

public class ReleaseCameraTask implements Runnable {

    private CameraController.LegacyCameraDriver controller;

    ReleaseCameraTask(CameraController.LegacyCameraDriver pController){
        this.controller = pController;
    }

    @Override
    public void run(){
        controller.releaseCameraSynchronous();
    }
}
