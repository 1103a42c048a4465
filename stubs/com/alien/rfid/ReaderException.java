// Stand-in for the Alien handheld SDK (a device SDK, not served anywhere): just what ScannerAlien calls.
package com.alien.rfid;

public class ReaderException extends Exception {
    public ReaderException(String message) {
        super(message);
    }
}
