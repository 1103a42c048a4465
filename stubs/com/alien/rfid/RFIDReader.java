// Stand-in for the Alien handheld SDK (a device SDK, not served anywhere): just what ScannerAlien calls.
// A tag "in front of the reader" is put in TAGS; read() takes one, or fails when there is none.
package com.alien.rfid;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RFIDReader {
    public static final Queue<Tag> TAGS = new ConcurrentLinkedQueue<>();

    private static final int MIN_POWER = 5;
    private static final int MAX_POWER = 30;

    private int power = MAX_POWER;
    private boolean open = true;

    RFIDReader() {
    }

    public int getPower() {
        return power;
    }

    public int getMinPower() {
        return MIN_POWER;
    }

    public int getMaxPower() {
        return MAX_POWER;
    }

    public void setPower(int pPower) throws ReaderException {
        checkOpen();
        if (pPower < MIN_POWER || pPower > MAX_POWER) {
            throw new InvalidParamException("Power out of range: " + pPower);
        }
        power = pPower;
    }

    public boolean isRunning() {
        return false;
    }

    public void stop() throws ReaderException {
        checkOpen();
    }

    public RFIDResult read(Mask mask) throws ReaderException {
        checkOpen();
        return new RFIDResult(TAGS.poll());
    }

    public String getInfo(RFIDInfo info) {
        return "stand-in " + info;
    }

    public void close() {
        open = false;
    }

    private void checkOpen() throws ReaderException {
        if (!open) {
            throw new ReaderException("Reader is closed");
        }
    }
}
