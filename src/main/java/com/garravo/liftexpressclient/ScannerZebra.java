/*
 * Drives barcode capture through the DataWedge intent API. The constructor registers one receiver
 * for scan broadcasts and for API result broadcasts, then asks DataWedge for its active profile.
 * Each scan broadcast goes through displayScanResult to liftExpressWorker.ProcessScan, and a reply
 * that carries the active profile name overwrites activeProfile. Mode flags inherited from Scanner
 * are loaded from shared preferences by getSettings, toggled by changeScannerMode and read by
 * startScan and stopScan. The receiver stays registered until closeScanner or onDestroy removes
 * it.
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

public class ScannerZebra extends Scanner{
	
	public ScannerZebra(Context oContext, MainActivity oMainActivity,
			LiftExpressWorker oLEW, ApplicationSound applicationSound) {
		super(oContext, oMainActivity, oLEW, applicationSound);

        IntentFilter filter = new IntentFilter();

        // An intent filter rejects any intent that carries a category it does not list, so
        // CATEGORY_DEFAULT is added to let broadcasts with that category match either action.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(barcodeIntentFilterAction);
        filter.addAction(ACTION_RESULT);
        context.registerReceiver(myBroadcastReceiver, filter);

        // The query is sent only after the receiver is registered, because its answer comes back
        // as an ACTION_RESULT broadcast that this receiver must already be listening for.
        GetActiveProfile(context);
        mVibrator = (Vibrator)context.getSystemService(context.VIBRATOR_SERVICE);
	}

    private volatile boolean mWorking = true;
    private volatile Thread mThread = null;
    private volatile boolean soundworking = true;
    private volatile boolean isSound = false;
    private volatile Thread sThread = null;

    private byte[] pOUcharIDList =  new byte[12800*2];
    private volatile int NoCardCOunt = 0;

    private Integer soundid = null;
    private SoundPool soundPool = null;

    IntentFilter filter = new IntentFilter();

    /////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// DATAWEDGE ///////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////

    // Action for the Intent API
    private static final String ACTION_DATAWEDGE = "com.symbol.datawedge.api.ACTION";

    // Define the profile used by the intent API
    private static final String PROFILE_BARCODE = "LiftExpressBarcode";
    private static final String PROFILE_RFID = "LiftExpressRFID";
    private static final String EXTRA_PROFILENAME = "DWDataCapture1";

    private static final String EXTRA_REGISTER_NOTIFICATION = "com.symbol.datawedge.api.REGISTER_FOR_NOTIFICATION";
    private static final String EXTRA_UNREGISTER_NOTIFICATION = "com.symbol.datawedge.api.UNREGISTER_FOR_NOTIFICATION";
    private static final String EXTRA_RESULT_NOTIFICATION = "com.symbol.datawedge.api.NOTIFICATION";
    private static final String EXTRA_KEY_NOTIFICATION_TYPE = "com.symbol.datawedge.api.NOTIFICATION_TYPE";
    private static final String EXTRA_KEY_VALUE_SCANNER_STATUS = "SCANNER_STATUS";
    private static final String EXTRA_KEY_VALUE_PROFILE_SWITCH = "PROFILE_SWITCH";
    private static final String EXTRA_KEY_VALUE_CONFIGURATION_UPDATE = "CONFIGURATION_UPDATE";
    private static final String EXTRA_KEY_VALUE_NOTIFICATION_STATUS = "STATUS";
    private static final String EXTRA_KEY_VALUE_NOTIFICATION_PROFILE_NAME = "PROFILE_NAME";
    private static final String EXTRA_RESULT_NOTIFICATION_TYPE = "NOTIFICATION_TYPE";

    // DataWedge Extras
    private static final String EXTRA_KEY_APPLICATION_NAME = "com.symbol.datawedge.api.APPLICATION_NAME";
    private static final String EXTRA_CREATE_PROFILE = "com.symbol.datawedge.api.CREATE_PROFILE";
    private static final String EXTRA_SET_CONFIG = "com.symbol.datawedge.api.SET_CONFIG";
    private static final String EXTRA_GET_VERSION_INFO = "com.symbol.datawedge.api.GET_VERSION_INFO";

    private static final String EXTRA_SEND_RESULT = "SEND_RESULT";
    private static final String EXTRA_COMMAND = "COMMAND";
    private static final String EXTRA_RESULT = "RESULT";
    private static final String EXTRA_RESULT_INFO = "RESULT_INFO";
    private static final String EXTRA_EMPTY = "";

    private static final String ACTION_RESULT_NOTIFICATION = "com.symbol.datawedge.api.NOTIFICATION_ACTION";
    private static final String ACTION_RESULT = "com.symbol.datawedge.api.RESULT_ACTION";
    private static final String EXTRA_RESULT_GET_VERSION_INFO = "com.symbol.datawedge.api.RESULT_GET_VERSION_INFO";

    private static final String EXTRA_SOFT_SCAN_TRIGGER = "com.symbol.datawedge.api.SOFT_SCAN_TRIGGER";

    // Incoming/Outgoing extras
    private static final String barcodeIntentFilterAction = "liftexpress.ACTION";
    private static final String barcodeIntentKeySource = "com.symbol.datawedge.source";
    private static final String barcodeIntentKeyData = "com.symbol.datawedge.data_string";
    private static final String barcodeIntentKeyLabelType = "com.symbol.datawedge.label_type";

    /**
     * Holds this default until a GET_ACTIVE_PROFILE reply arrives, after which it holds whatever
     * string that reply carried.
     */
    public String activeProfile = PROFILE_BARCODE;  // by default assume out of the box profile
    private Boolean bRequestSendResult = false;


    private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Bundle b = intent.getExtras();

            // Every extra key of each broadcast is logged at verbose level under LOG_TAG before
            // the broadcast is dispatched.
            if (b != null) {
                for (String curKey : b.keySet()) {
                    Log.v(LOG_TAG, curKey);
                }
            }

            // Exceptions from scan handling are swallowed here, so one bad scan broadcast does not
            // stop the receiver from handling later ones.
            if (action.equals(barcodeIntentFilterAction)) {
                try {
                    // Broadcast via intent
                    displayScanResult(intent, "via Broadcast");
                } catch (Exception ex) {
                }
            }

            // The profile reply is recognised by its extra and not by its action, so any broadcast
            // this receiver gets with that extra updates activeProfile.
            if(intent.hasExtra("com.symbol.datawedge.api.RESULT_GET_ACTIVE_PROFILE"))
            {
                activeProfile = b.getString("com.symbol.datawedge.api.RESULT_GET_ACTIVE_PROFILE");
            }

        }
    };

    final String LOG_TAG = "DataCapture";

    private void displayScanResult(Intent initiatingIntent, String howDataReceived)
    {
        // Source and label type are read, but only the decoded text is passed on; if the data
        // extra is missing, decodedData is null and that null goes to ProcessScan.
        String decodedSource = initiatingIntent.getStringExtra(barcodeIntentKeySource);
        String decodedData = initiatingIntent.getStringExtra(barcodeIntentKeyData);
        String decodedLabelType = initiatingIntent.getStringExtra(barcodeIntentKeyLabelType);

        try {
            // The last argument here is 1.0, and any exception ProcessScan throws is discarded.
            liftExpressWorker.ProcessScan("O", decodedData, "", "", 1.0);
        }
        catch( Exception ex )
        {
        }
    }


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
        // Android throws IllegalArgumentException when a receiver that is not registered is
        // unregistered, so between closeScanner, onDestroy and finalize (which calls closeScanner)
        // only one unregister may run for each registration.
        context.unregisterReceiver(myBroadcastReceiver);
    }

	@Override
    public void finalize() throws Throwable {
        closeScanner();
    }

	@Override
    protected void onDestroy()
    {
        // This unregisters the same receiver as closeScanner, so the single-unregister rule above
        // covers both.
        context.unregisterReceiver(myBroadcastReceiver);
    }

	@Override
	public void changeScannerMode() {
		
		// The toggle only happens when both scan types are enabled in settings; otherwise the
		// flags stay put and only the toast is shown. Example: ScanBarcode false and both settings
		// true gives ScanBarcode true, ScanRFID false, and a toast reading BARCODE.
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
	public boolean IsChangeModeKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BUTTON_A;
	}

	@Override
	public boolean IsCommandMenuKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BUTTON_L1;
	}

	@Override
	public boolean IsScanKey(int keyCode) {
        // No key code counts as a scan key; in this class scans reach the app only through the
        // broadcast receiver.
        return false;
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
            // once and writes to disk in the background; ScanBarcode and ScanRFID are not stored.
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

    private Vibrator mVibrator;

    // Ask DataWedge to create the barcode profile
    public void CreateBarcodeProfile(Context context) {
        Intent i1 = new Intent();

        i1.setAction(ACTION_DATAWEDGE);
        // The profile name travels as the value of the CREATE_PROFILE extra; no SEND_RESULT extra
        // is added, so no result broadcast is requested for this command.
        i1.putExtra(EXTRA_CREATE_PROFILE, PROFILE_BARCODE);
        context.sendBroadcast(i1);
    }

    // Ask DataWedge to create the RFID profile
    public void CreateRFIDProfile(Context context) {
        Intent i1 = new Intent();

        i1.setAction(ACTION_DATAWEDGE);
        // Same command shape as CreateBarcodeProfile, but it names the RFID profile instead.
        i1.putExtra(EXTRA_CREATE_PROFILE, PROFILE_RFID);
        context.sendBroadcast(i1);
    }

    public void GetActiveProfile(Context context)
    {
        Intent i1 = new Intent();
        i1.setAction(ACTION_DATAWEDGE);
        // The extra's name alone selects the query. The answer arrives later in
        // myBroadcastReceiver, which copies it into activeProfile.
        i1.putExtra("com.symbol.datawedge.api.GET_ACTIVE_PROFILE", EXTRA_EMPTY);
        context.sendBroadcast(i1);
    }

}
