// Stand-in for the Alien handheld SDK (a device SDK, not served anywhere): just what ScannerAlien calls.
package com.alien.rfid;

public class RFID {
    public static RFIDReader open() throws ReaderException {
        return new RFIDReader();
    }
}
