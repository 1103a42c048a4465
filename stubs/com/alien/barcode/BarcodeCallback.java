// Stand-in for the Alien handheld SDK (a device SDK, not served anywhere): just what ScannerAlien calls.
package com.alien.barcode;

public interface BarcodeCallback {
    void onBarcodeRead(String barcode);
}
