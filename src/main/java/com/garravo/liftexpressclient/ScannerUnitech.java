/*
 * Connects the app to a handheld whose barcode engine reports each decode as a broadcast. The
 * constructor registers a receiver for the decode action, and every decoded string is vibrated,
 * shown as a toast and passed to liftExpressWorker.ProcessScan. Scan and mode state lives in flags
 * inherited from Scanner: getSettings loads them from shared preferences, changeScannerMode flips
 * between barcode and RFID, and startScan and stopScan act on whichever flag is set. Fixed key
 * codes mark the mode key, the menu key and the scan key.
 */
package com.garravo.liftexpressclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

public class ScannerUnitech extends Scanner{
	
	public ScannerUnitech(Context oContext, MainActivity oMainActivity,
			LiftExpressWorker oLEW, ApplicationSound applicationSound) {
		super(oContext, oMainActivity, oLEW, applicationSound);
        // The receiver is registered at construction, so decode broadcasts reach it for as long as
        // the context holds that registration.
        IntentFilter scanFilter = new IntentFilter();
        scanFilter.addAction("android.intent.ACTION_DECODE_DATA");
        context.registerReceiver(mScanReceiver, scanFilter);
        mVibrator = (Vibrator)context.getSystemService(context.VIBRATOR_SERVICE);
	}

    private volatile boolean mWorking = true;
    private volatile Thread mThread = null;
    private volatile boolean soundworking = true;
    private volatile boolean isSound = false;
    private volatile Thread sThread = null;

    private byte[] pOUcharIDList =  new byte[12800*2];
    private volatile int NoCardCOunt = 0;


    /*
     * **********************************************************
     * SOUND SUPPORT
     * **********************************************************
     */
    private Integer soundid = null;
    private SoundPool soundPool = null;

    private Vibrator mVibrator;
	
	private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Bundle b = intent.getExtras();
            // An intent with no extras carries no barcode, so it is dropped before its action is
            // examined.
            if(b == null) {
                return;
            }

            switch (action) {
                case "android.intent.ACTION_DECODE_DATA":
                    // Feedback comes before processing: a 100 ms vibration, then the decoded text
                    // as a long toast, then ProcessScan with the raw string and 0.0 as its last
                    // argument.
                    mVibrator.vibrate(100);
                    String codeData = b.getString("barcode_string");
                    Toast.makeText(context, codeData, Toast.LENGTH_LONG).show();
                    liftExpressWorker.ProcessScan("O",codeData, "", "", 0.0);
                    break;
            }
        }
    };

	@Override
	public void openScanners() {
		try {
			if (SettingsScanBarcode)
			{
			}
		}
		catch (Exception ex)
		{
            Toast.makeText(context, "Barcode init failed: " + ex, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void closeScanner(){
    }

	@Override
	public void changeScannerMode() {
		
		// The toggle only happens when both scan types are enabled in settings; with only one
		// enabled, the flags stay as they are and only the toast appears. Example: ScanBarcode
		// true, ScanRFID false and both settings true gives ScanBarcode false, ScanRFID true, and
		// a toast reading RFID.
		if (SettingsScanRFID && SettingsScanBarcode) {
			if (ScanBarcode) {
				ScanBarcode = false;
				ScanRFID = true;
			} else {
				ScanBarcode = true;
                ScanRFID = false;
			}
		}
        Toast.makeText(context, "Scanner Mode: " + getScannerMode(), Toast.LENGTH_LONG).show();
	}

	@Override
	public String getScannerMode() {
        // Barcode is tested first, so if both flags were true the mode reads BARCODE; with neither
        // set it reads UNKNOWN.
        if( ScanBarcode )
        {
            return "BARCODE";
        }

        if( ScanRFID )
        {
            return "RFID";
        }

		return "UNKNOWN";
	}

	@Override
	protected void onDestroy() {
		
	}

	@Override
	public boolean IsChangeModeKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_5;
	}

	@Override
	public boolean IsCommandMenuKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_F1;
	}

	@Override
	public boolean IsScanKey(int keyCode) {
        return 523 == keyCode;
	}

	@Override
	public boolean getSettings() {

		try
		{
			SharedPreferences oAppPreferences = context.getSharedPreferences("com.garravo.liftexpressclient", Context.MODE_PRIVATE);
			// The active flags and the settings flags read the same keys, so they start out equal
			// until the precedence rule below adjusts the active pair.
			ScanBarcode = oAppPreferences.getBoolean("scanBarcode", true);
            ScanRFID = oAppPreferences.getBoolean("scanRFID", false);
			SettingsScanBarcode = oAppPreferences.getBoolean("scanBarcode", true);
            SettingsScanRFID = oAppPreferences.getBoolean("scanRFID", false);
            rfidPower = oAppPreferences.getInt("RFIDPower", 8);

            // RFID and Barcode settings are mutually exclusive.  RFID takes precedence
            if( SettingsScanBarcode && SettingsScanRFID )
            {
                ScanBarcode = false;
                ScanRFID = true;
            }
		}
		catch(Exception ex)
		{
			Log.e("ErrorGetSetting", ex.getMessage());
			return false;
		}
		return true;
	}

	@Override
	public boolean saveSettings() {

		try
		{
			SharedPreferences oAppPreferences = context.getSharedPreferences("com.garravo.liftexpressclient", Context.MODE_PRIVATE);
            // Each value gets its own editor and apply, which updates the in-memory preferences at
            // once and writes to disk in the background; ScanBarcode and ScanRFID themselves are
            // not stored.
            oAppPreferences.edit().putBoolean("scanBarcode", SettingsScanBarcode).apply();
            oAppPreferences.edit().putBoolean("scanRFID", SettingsScanRFID).apply();
            oAppPreferences.edit().putInt("RFIDPower", rfidPower).apply();

            setRFIDPower(rfidPower);
		}
		catch(Exception ex)
		{
			Log.e("ErrorSaveSetting", ex.getMessage());
			return false;
		}
		return true;
	}

	@Override
	public void startScan() {
		
		// The two checks are independent, so both starters would run if both flags were set;
		// getSettings and changeScannerMode each leave at most one of them set.
		if( ScanBarcode )
		{
			startBarcodeScan();
		}

		if( ScanRFID )
		{
			startRFIDScan(false);
		}
	}

	@Override
	public void stopScan() {
		
		if( ScanBarcode )
		{
			stopBarcodeScan();
		}

		if( ScanRFID )
		{
			stopRFIDScan();
		}
		
	}

	@Override
	public void startBarcodeScan() {
        try {
            // Any exception from setLastUserEntry is shown as a toast instead of reaching the
            // caller.
            mainActivity.setLastUserEntry();

        } catch (Exception ex) {
            Toast.makeText(context, "ERROR: " + ex, Toast.LENGTH_LONG).show();
        }
	}

	private void stopBarcodeScan() {
	}

	@Override
	public void startRFIDScan(boolean quiet) {
	}

	@Override
	public void stopRFIDScan() {
	}

	@Override
	public void reset() {		
	}

	@Override
	public void setRFIDPower(int power)
	{
	}

	@Override public int getRFIDPower() {
		return 0;
	}

	@Override
	public String status() {
		return "";
	}

	@Override
    public void finalize() throws Throwable {
        closeScanner();
    }
}
