// Stand-in for the Alien handheld SDK (a device SDK, not served anywhere): just what ScannerAlien calls.
// A label "in front of the reader" is put in LABELS; start() reads one and hands it to the callback
// on the main thread.
package com.alien.barcode;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BarcodeReader {
    public static final Queue<String> LABELS = new ConcurrentLinkedQueue<>();

    private boolean running = false;

    public BarcodeReader(Context context) {
    }

    public boolean isRunning() {
        return running;
    }

    public void start(final BarcodeCallback callback) {
        running = true;
        final String label = LABELS.poll();
        if (label != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    callback.onBarcodeRead(label);
                }
            });
        }
    }

    public void stop() {
        running = false;
    }
}
