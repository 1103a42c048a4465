/*
 * Tracks which scanning mode, barcode or RFID, is enabled in settings and which is active, and
 * offers hex conversion helpers for RFID data. The constructor stores the context and
 * collaborators, then calls getSettings and then openScanners. changeScannerMode swaps the active
 * mode only when both modes are enabled, then announces the result of getScannerMode in a toast.
 * The scan, power, key and lifecycle methods here do nothing or return fixed values.
 */
package com.garravo.liftexpressclient;

import android.content.Context;
import android.widget.Toast;

public class Scanner {
    public boolean writeToNextRFID = false;
    public String writeToNextRFIDData = "";

    public boolean ScanBarcode = true;    // is the barcode scanner laser
    public boolean ScanRFID = false;    // is the rfid scanner active

    /**
     * These settings flags say which modes may be used; ScanBarcode and ScanRFID say which one is
     * active, and changeScannerMode swaps them only when both flags are true.
     */
    public boolean SettingsScanBarcode = true;
    public boolean SettingsScanRFID = false;

    public int rfidPower = 8;

    public Context context;
    public MainActivity mainActivity;
    public LiftExpressWorker liftExpressWorker;
    public ApplicationSound applicationSound;

    public Scanner(Context pContext,
                   MainActivity pMainActivity,
                   LiftExpressWorker pLiftExpressWorker,
                   ApplicationSound pApplicationSound) {
        context = pContext;
        mainActivity = pMainActivity;
        liftExpressWorker = pLiftExpressWorker;
        applicationSound = pApplicationSound;

        getSettings();
        openScanners();
    }

    public void openScanners() {

    }

    public void changeScannerMode() {
        // RFID and BARCODE ARE TOGGLED ONLY IF BOTH ARE ENABLED
        if (SettingsScanRFID && SettingsScanBarcode) {
            if (ScanBarcode) {
                ScanBarcode = false;
                ScanRFID = true;
            } else {
                ScanRFID = false;
                ScanBarcode = true;
            }
        }
        // HAVE A PLEASANT ANNOUNCEMENT
        Toast.makeText(context, "Scanner Mode: " + getScannerMode(), Toast.LENGTH_LONG).show();
    }

    public String getScannerMode() {
        String retVal = "UNKNOWN";

        // Barcode wins when both flags are true; with both false the result stays "UNKNOWN".
        retVal = ScanBarcode ? "BARCODE" : (ScanRFID ? "RFID" : retVal);

        return retVal;
    }

    public String status() {
        return "";
    }

    public void startScan() {
    }

    /**
     * Only the barcode side is stopped here; RFID has its own stopRFIDScan.
     */
    public void stopScan() {
        stopBarcodeScan();
    }

    public void startRFIDScan(boolean quiet) {
    }

    public void stopRFIDScan() {
    }

    public void startBarcodeScan() {
    }

    private void stopBarcodeScan() {
    }

    @Override
    public void finalize() throws Throwable {
        // Releases the scanner before the superclass finalizer runs.
        closeScanner();
        super.finalize();
    }

    /**
     * Create Hex String from ASCII Code
     */
    String asciiToHex(String pAsciiCode) {
        // Each char becomes its hex code with no separator, e.g. "AB" gives "41" + "42" = "4142".
        char[] chars = pAsciiCode.toCharArray();
        StringBuilder hexEquivilent = new StringBuilder();
        for (char eachChar : chars) {
            hexEquivilent.append(Integer.toHexString(eachChar));
        }
        return hexEquivilent.toString();
    }

    /**
     * Create ASCII Code from Hex String
     */
    String hexToAscii(String pHex) {
        StringBuilder sb = new StringBuilder("");

        try {
            int pos = 0;

            // Reads two hex digits at a time, e.g. "4142" gives 0x41 then 0x42, or "AB". If the
            // input has odd length or a pair isn't hex, the exception is swallowed and the
            // characters decoded so far are returned. A null input returns "".
            while (pos < pHex.length()) {
                String temp = pHex.substring(pos, pos + 2);
                int decimal = Integer.parseInt(temp, 16);
                sb.append((char) decimal);

                pos += 2;
            }
        } catch (Exception e) {
        }

        return sb.toString();
    }

    /**
     * Convert Byte Array to Readable String
     */
    String bytesToHexString(byte[] pByteArray) {
        // A null array gives "[]". Otherwise each byte is written as "0x" plus its hex digits and
        // a ", ", and the last ", " is cut off, so {0x1A, 0x02} gives "[0x1a, 0x2]".
        String outText = "[]";
        if (pByteArray != null) {
            outText = "[";
            for (int p = 0; p < pByteArray.length; p++) {

                outText += "0x" + Integer.toHexString(pByteArray[p]) + ", ";

            }
            outText = outText.substring(0, outText.length() - 2) + "]";
        }
        return outText;
    }

    /**
     * Get Application Settings
     */
    public boolean getSettings() {
        return true;
    }// end getSettings

    /**
     * Save Application Settings
     */
    public boolean saveSettings() {
        return true;
    }// end saveSettings

    public void reset() {
    }

    /**
     * All three key checks return false, so no key code counts as a mode, menu or scan key.
     */
    public boolean IsChangeModeKey(int keyCode) {
        return false;
    }

    public boolean IsCommandMenuKey(int keyCode) {
        return false;
    }

    public boolean IsScanKey(int keyCode) {
        return false;
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onDestroy() {
    }

    public void closeScanner() {
    }

    public int getRFIDPower() {
        return 0;
    }

    public void setRFIDPower(int pPower) {
    }

}
