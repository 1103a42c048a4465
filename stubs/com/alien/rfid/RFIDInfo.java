// Stand-in for the Alien handheld SDK (a device SDK, not served anywhere): just what ScannerAlien calls.
package com.alien.rfid;

public enum RFIDInfo {
    HARDWARE_VER,
    FIRMWARE_VER,
    MODULE_ID
}
