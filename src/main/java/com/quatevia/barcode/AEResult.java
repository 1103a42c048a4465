/*
 * Holds one frame's average illumination, fixed at construction.
 */
package com.quatevia.barcode;

public class AEResult {

    private int illumAvg;

    public AEResult(int illumAvg) {
        this.illumAvg = illumAvg;
    }

    public int getIllumAvg() {
        return illumAvg;
    }
}
