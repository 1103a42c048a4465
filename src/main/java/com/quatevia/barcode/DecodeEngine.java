package com.quatevia.barcode;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class DecodeEngine {

    private static final MultiFormatReader reader = new MultiFormatReader();
    private static volatile boolean killed = false;

    // Decodes the Y plane of an NV21 frame, null when no barcode is found
    public static DecodeResult decode(byte[] nv21, int width, int height) {
        killed = false;
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return killed ? null : new DecodeResult(result.getText());
        } catch (NotFoundException ex) {
            return null;
        }
    }

    // Called by the watchdog when a decode runs too long: the running decode is abandoned
    public static void kill() {
        killed = true;
    }
}
