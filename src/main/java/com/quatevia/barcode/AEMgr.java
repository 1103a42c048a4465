package com.quatevia.barcode;

import com.quatevia.barcode.camera.DebugLog;

public class AEMgr {

    private boolean running = false;
    private boolean flashOn = false;
    private boolean aimerOn = false;

    public void initialize(int flashLevel, int minIllum, int aimerLevel, int targetIllumLow, int targetIllumHigh) {
        // The light threshold is the controller's; the AE manager keeps the lights' state
        this.flashOn = flashLevel != 0;
        this.aimerOn = aimerLevel != 0;
    }

    public void beginAE() {
        running = true;
    }

    public void endAE() {
        running = false;
    }

    public void setFlashOn(boolean on) {
        DebugLog.debug("DL.AE", "setFlashOn(" + on + ")");
        flashOn = on;
    }

    public void setAimerOn(boolean on) {
        DebugLog.debug("DL.AE", "setAimerOn(" + on + ")");
        aimerOn = on;
    }

    // Mean luminance (0-255) of the Y plane of an NV21 frame
    public AEResult caculateFrameAE(byte[] data, int width, int height) {
        int count = width * height;
        long sum = 0;
        for (int i = 0; i < count; i++) {
            sum += data[i] & 0xFF;
        }
        return new AEResult(count > 0 ? (int) (sum / count) : 0);
    }
}
