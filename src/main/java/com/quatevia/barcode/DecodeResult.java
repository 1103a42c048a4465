/*
 * Carries a decoded barcode's text; the decode and total times are set after construction and stay
 * zero until then.
 */
package com.quatevia.barcode;

public class DecodeResult {

    private String text;
    private long decodeTime;
    private long totalTime;

    public DecodeResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setDecodeTime(long decodeTime) {
        this.decodeTime = decodeTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }
}
