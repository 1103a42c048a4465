// Stand-in for the Alien handheld SDK (a device SDK, not served anywhere): just what ScannerAlien calls.
package com.alien.rfid;

public class Tag {
    private final String epc;
    private final double rssi;

    public Tag(String epc, double rssi) {
        this.epc = epc;
        this.rssi = rssi;
    }

    public String getEPC() {
        return epc;
    }

    public double getRSSI() {
        return rssi;
    }
}
