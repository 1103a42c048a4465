// Stand-in for the Alien handheld SDK (a device SDK, not served anywhere): just what ScannerAlien calls.
package com.alien.rfid;

public class RFIDResult {
    private final Object data;

    RFIDResult(Object data) {
        this.data = data;
    }

    public boolean isSuccess() {
        return data != null;
    }

    public Object getData() {
        return data;
    }
}
