/*
 * Drives a com.alien handheld's barcode reader and RFID reader for the Scanner base class.
 * openScanners creates whichever readers the saved settings enable. startScan toggles the reader
 * for the current mode, and results go to liftExpressWorker.ProcessScan tagged "O", "NEWRFID" or
 * "RFID". getSettings loads the enable flags, power and active mode from the same preferences file
 * ApplicationSound uses, and starts in RFID mode when both readers are enabled. The reader fields
 * stay null until openScanners runs, and each method that touches them either checks for null or
 * catches the exception.
 */
package com.garravo.liftexpressclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.alien.barcode.BarcodeCallback;
import com.alien.barcode.BarcodeReader;
import com.alien.common.DeviceInfo;
import com.alien.rfid.InvalidParamException;
import com.alien.rfid.Mask;
import com.alien.rfid.RFID;
import com.alien.rfid.RFIDInfo;
import com.alien.rfid.RFIDReader;
import com.alien.rfid.RFIDResult;
import com.alien.rfid.ReaderException;
import com.alien.rfid.Tag;

public class ScannerAlien extends Scanner {

    /**
     * Null until openScanners creates it with barcode scanning enabled; closeScanner sets it back
     * to null.
     */
    private BarcodeReader barcodeReader;
    /**
     * Comes from RFID.open(); reset closes it and opens a new one.
     */
    private RFIDReader rfidReader;

    public ScannerAlien(Context pContext,
                        MainActivity pMainActivity,
                        LiftExpressWorker pLiftExpressWorker,
                        ApplicationSound pApplicationSound) {
        super(pContext, pMainActivity, pLiftExpressWorker, pApplicationSound);
    }

    @Override
    public void openScanners() {
        String msg = "";

        // Barcode
        try {
            // The null check means a second call keeps the existing reader instead of creating
            // another.
            if (SettingsScanBarcode && (barcodeReader == null)) {
                barcodeReader = new BarcodeReader(context);
                msg = "Barcode Scanning Ready";
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            Toast.makeText(context, "Barcode init failed: " + ex, Toast.LENGTH_LONG).show();
        }

        // RFID
        try {
            if (SettingsScanRFID && (rfidReader == null)) {
                rfidReader = RFID.open();
                try {
                    // rfidPower comes from getSettings (default 8); setRFIDPower clamps it to the
                    // reader's range. A failure here is reported, but the "RFID Ready" toast still
                    // follows.
                    setRFIDPower(rfidPower);
                } catch (Exception ex) {
                    msg = "RFID Set Power Failed: " + ex;
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }

                msg = "RFID Ready";
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        } catch (InvalidParamException ex) {
            Log.e("invalidparm", ex.getMessage());
        } catch (ReaderException ex) {
            Toast.makeText(context, "RFID init failed: " + ex, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public String status() {
        // Builds HTML table rows for a status display.
        String txt = "";
        try {
            // If rfidReader is null this line throws before txt is assigned, so the catch returns
            // ""; a later failure keeps the rows already appended.
            txt = "<tr><td>RFID Power:</td><td><pre>" + rfidReader.getPower() + "</pre></td></tr>";
            txt += "<tr><td>RFID Power Setting:</td><td><pre>" + rfidPower + "</pre></td></tr>";
            try {
                // A failure reading the device model drops only this row.
                DeviceInfo deviceInfo = new DeviceInfo(context);
                txt += "<tr><td>Device Model:</td><td><pre>" + deviceInfo.getModel() + "</pre></td></tr>";
            } catch (Exception e) {
            }
            txt += "<tr><td>rfidHardwareVersion:</td><td><pre>" + rfidReader.getInfo(RFIDInfo.HARDWARE_VER) + "</pre></td></tr>";
            txt += "<tr><td>rfidFirmwareVersion:</td><td><pre>" + rfidReader.getInfo(RFIDInfo.FIRMWARE_VER) + "</pre></td></tr>";
            txt += "<tr><td>rfidModuleId:</td><td><pre>" + rfidReader.getInfo(RFIDInfo.MODULE_ID) + "</pre></td></tr>";

        } catch (Exception e) {
        }
        return txt;
    }

    @Override
    public void changeScannerMode() {
        // RFID and BARCODE ARE TOGGLED ONLY IF BOTH ARE ENABLED
        if (SettingsScanRFID && SettingsScanBarcode) {
            // Flipping from barcode goes to RFID; any other state, including both flags false,
            // ends in barcode mode.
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

    @Override
    public String getScannerMode() {
        String retVal = "UNKNOWN";

        // Barcode wins if both flags are true; "UNKNOWN" when neither is.
        retVal = ScanBarcode ? "BARCODE" : (ScanRFID ? "RFID" : retVal);

        return retVal;
    }

    /**
     * Get Application Settings
     */
    @Override
    public boolean getSettings() {
        boolean retVal = true;
        // GET THE SETTINGS
        try {
            SharedPreferences prefs = context.getSharedPreferences("com.garravo.liftexpressclient", Context.MODE_PRIVATE);
            // The same two keys feed both the active mode and the enable flags, so with only one
            // reader enabled the active mode matches it. With no saved values, barcode is on and
            // RFID is off.
            ScanBarcode = prefs.getBoolean("scanBarcode", true);
            ScanRFID = prefs.getBoolean("scanRFID", false);
            SettingsScanBarcode = prefs.getBoolean("scanBarcode", true);
            SettingsScanRFID = prefs.getBoolean("scanRFID", false);
            // Saved power, later clamped by setRFIDPower.
            rfidPower = prefs.getInt("RFIDPower", 8);  // DEFAULT RFID POWER

            // RFID and BARCODE ARE TOGGLED ON/OFF ONLY IF BOTH ARE ENABLED
            if (SettingsScanBarcode && SettingsScanRFID) {
                // start in RFID mode
                ScanBarcode = false;
                ScanRFID = true;
            }

        } catch (Exception ex) {
            retVal = false;
            Log.e("ErrorGetSetting", ex.getMessage());
        }
        return retVal;
    }// end getSettings

    /**
     * Save Application Settings
     */
    @Override
    public boolean saveSettings() {
        boolean retVal = true;
        // SAVE THE SETTINGS
        try {
            SharedPreferences prefs = context.getSharedPreferences("com.garravo.liftexpressclient", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("scanBarcode", SettingsScanBarcode).apply();
            prefs.edit().putBoolean("scanRFID", SettingsScanRFID).apply();
            prefs.edit().putInt("RFIDPower", rfidPower).apply();
            // Pushes the saved power to the reader; setRFIDPower swallows its own exceptions,
            // including a null reader, so it never makes retVal false.
            setRFIDPower(rfidPower);
        } catch (Exception ex) {
            retVal = false;
            Log.e("ErrorSaveSetting", ex.getMessage());
        }
        return retVal;
    }// end saveSettings

    /**
     * Close and reopen the RFID reader
     */
    @Override
    public void reset() {
        try {
            // With a null reader, close throws and is ignored, and the open below still runs.
            rfidReader.close();
            rfidReader = null;
        } catch (Exception e) {
        }
        try {
            // A failed open is ignored; if the close above succeeded, rfidReader is left null, so
            // RFID calls that check for null are skipped.
            rfidReader = RFID.open();
        } catch (ReaderException e) {
        }
    }

    @Override
    public void startScan() {
        // Each press toggles the reader for the active mode. getSettings and changeScannerMode
        // keep at most one of ScanBarcode and ScanRFID true.
        if (ScanBarcode) {
            // TOGGLED ON/OFF
            if (barcodeReader != null) {
                if (barcodeReader.isRunning()) {
                    stopBarcodeScan();
                } else {
                    startBarcodeScan();
                }
            } else {
                // With a null reader, startBarcodeScan does nothing.
                startBarcodeScan();
            }
        }
        if (ScanRFID) {
            // TOGGLED ON/OFF
            if (rfidReader != null) {
                if (rfidReader.isRunning()) {
                    stopRFIDScan();
                } else {
                    startRFIDScan(false);
                }
            } else {
                startRFIDScan(false);
            }
        }
    }

    @Override
    public void stopScan() {
        // Only the barcode reader is stopped here.
        stopBarcodeScan();
    }

    /**
     * Start RFID Scanning: reads a single tag and passes it to the worker
     */
    @Override
    public void startRFIDScan(boolean quiet) {
        if (rfidReader != null) {
            if (!rfidReader.isRunning()) {
                try {
                    rfidReader.stop();
                    mainActivity.setLastUserEntry();
                    Mask mask = Mask.NONE;
                    // One read per call; an unsuccessful result is dropped without a message.
                    RFIDResult result = rfidReader.read(mask);
                    if (result.isSuccess()) {
                        Tag tag = (Tag) result.getData();
                        String epc = tag.getEPC();
                        double rssi = tag.getRSSI();
                        // The two barcode slots are empty for RFID results; the EPC and RSSI fill
                        // the last two arguments.
                        liftExpressWorker.ProcessScan("RFID", "", "", epc, rssi);
                    }
                } catch (ReaderException ex) {
                    if (!quiet) {
                        Toast.makeText(context, "StartRFErr: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    // Any failure closes and reopens the reader through reset; quiet suppresses
                    // only the toast.
                    reset();
                } catch (Exception ex) {
                    if (!quiet) {
                        Toast.makeText(context, "StartRFERROR: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    reset();
                }
            }
        }
    }

    /**
     * Stop RFID Scanning
     */
    @Override
    public void stopRFIDScan() {
        if (rfidReader != null) {
            if (rfidReader.isRunning()) {
                try {
                    rfidReader.stop();
                } catch (ReaderException ex) {
                    Toast.makeText(context, "ERROR: " + ex, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Start Barcode Scan
     */
    @Override
    public void startBarcodeScan() {
        if (barcodeReader != null) {
            if (!barcodeReader.isRunning()) {
                try {
                    mainActivity.setLastUserEntry();
                    barcodeReader.start(new BarcodeCallback() {
                        @Override
                        public void onBarcodeRead(final String barcode) {
                            try {
                                if (writeToNextRFID) {
                                    writeToNextRFIDData = barcode;
                                    liftExpressWorker.ProcessScan("NEWRFID", barcode, "", "", 0);
                                } else {
                                    liftExpressWorker.ProcessScan("O", barcode, "", "", 0);
                                }

                                // Stopping after one barcode makes each start yield a single read,
                                // and the next startScan sees the reader not running and starts it
                                // again.
                                stopBarcodeScan();
                                if (ScanRFID) {
                                    stopRFIDScan();
                                }
                            } catch (Exception ex) {
                                Toast.makeText(context, "Barcode Read ERROR: " + ex, Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                } catch (Exception ex) {
                    Toast.makeText(context, "ERROR: " + ex, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void stopBarcodeScan() {
        if (barcodeReader != null) {
            if (barcodeReader.isRunning()) {
                try {
                    barcodeReader.stop();
                } catch (Exception ex) {
                    Toast.makeText(context, "ERROR: " + ex, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void closeScanner() {
        // Close RFID
        try {
            if (rfidReader != null) {
                // Each reader is closed in its own try, so a failure on RFID still lets the
                // barcode reader close.
                rfidReader.close();
            }
        } catch (Exception ex) {
            Log.e("RFIDCLOSE", ex.getMessage());
        }
        // Close Barcode
        try {
            if (barcodeReader != null) {
                if (barcodeReader.isRunning()) {
                    barcodeReader.stop();
                }
                // Clearing the field lets a later openScanners create a fresh barcode reader.
                barcodeReader = null;
            }
        } catch (Exception ex) {
            Log.e("BCCLOSE", ex.getMessage());
        }
    }

    @Override
    public void finalize() throws Throwable {
        // Closes the readers if the object is collected without closeScanner having been called.
        closeScanner();
        super.finalize();
    }

    /**
     * Get RFID Scanner Power
     */
    @Override
    public int getRFIDPower() {
        // Returns 0 when the reader is null or getPower throws.
        int retVal = 0;
        try {
            retVal = rfidReader.getPower();
        } catch (Exception e) {
        }
        return retVal;
    }

    /**
     * RFID Set Scanner Power
     */
    @Override
    public void setRFIDPower(int pPower) {
        try {
            // VALIDATE
            int newPower = pPower;
            int currentPower = rfidReader.getPower();
            int maxPower = rfidReader.getMaxPower();
            int minPower = rfidReader.getMinPower();

            // POWER MUST BE BETWEEN MIN AND MAX
            newPower = pPower > rfidReader.getMaxPower() ? maxPower : pPower;
            newPower = newPower >= rfidReader.getMinPower() ? newPower : minPower;

            // IF NEW DIFFERS FROM CURRENT
            if (newPower != currentPower) {
                // STOP THE SCANNER
                if (rfidReader.isRunning()) {
                    rfidReader.stop();
                }

                // SET THE POWER
                rfidReader.setPower(newPower);
                rfidPower = newPower;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Determine if the key code is a scanner mode change key
     */
    @Override
    public boolean IsChangeModeKey(int keyCode) {
        // F7 or F12 switches the mode.
        return (keyCode == KeyEvent.KEYCODE_F7) || (keyCode == KeyEvent.KEYCODE_F12);

    }

    /**
     * Determine if the key code is the command menu key
     */
    @Override
    public boolean IsCommandMenuKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MENU;
    }

    /**
     * Determine if the key code is the key to enable scanning
     */
    @Override
    public boolean IsScanKey(int keyCode) {
        // F9 or raw key code 280 starts a scan.
        return (KeyEvent.KEYCODE_F9 == keyCode) || (280 == keyCode);
    }
}
