// Stand-in for the Alien handheld SDK (a device SDK, not served anywhere): just what ScannerAlien calls.
package com.alien.rfid;

public class Mask {
    public static final Mask NONE = new Mask();
}
