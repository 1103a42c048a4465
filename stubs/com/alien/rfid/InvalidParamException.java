// Stand-in for the Alien handheld SDK (a device SDK, not served anywhere): just what ScannerAlien calls.
package com.alien.rfid;

public class InvalidParamException extends ReaderException {
    public InvalidParamException(String message) {
        super(message);
    }
}
