/*
 * Runs the scanning screen of a lift access client. On create it restores the title and builds the
 * sound player, then the connection worker, then a scanner subclass picked by the device
 * manufacturer, and wires up the text box, accelerometer and web view. Codes arrive through the
 * text box's editor action, the hardware keys in onKeyDown and onKeyUp, or Scan, and each
 * non-empty code goes to the worker's ProcessScan. Results are shown by ProcessResponse, which
 * renders a page with formatHTMLDisplay, loads it into the web view and plays a sound. Command and
 * settings dialogs change connection state and edit settings held by the worker, scanner and sound
 * objects, which saveSettings persists.
 */
package com.garravo.liftexpressclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

/**
 * Also acts as the accelerometer listener: onCreate registers this instance, so the sensor manager
 * calls onSensorChanged and onAccuracyChanged here.
 */
public class MainActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * Time of the latest user action, set once in onCreate and again on every Scan call; being
     * public, code outside this class can read or reset it.
     */
    public Date lastUserEntry;
    /**
     * The one connection worker, built with this activity and the shared sound player and also
     * handed to the scanner, so the scanner and this screen act on the same connection state and
     * settings.
     */
    private LiftExpressWorker liftExpressWorker;
    /**
     * Start value only; getSettings in onCreate replaces it with the stored title, or with
     * "LiftExpress5" when none is stored, before the action bar shows it.
     */
    private String appTitle = "LiftExpress";
    private ApplicationSound applicationSound;
    /**
     * Chosen once in onCreate; the key handlers, dialogs, footer and settings code all dereference
     * it.
     */
    private Scanner scanner;
    private EditText txtScan;
    private WebView webvResponse;

    private Button btnScan;

    private String CurrentError = "";
    private String CurrentPromp = "";

    /**
     * Shared by formatHTMLDisplay and display, which write it into the html id attribute and then
     * increment it: the first page gets id 1, the next 2, so consecutive pages never carry the
     * same id.
     */
    private int htmlIDCounter = 1;

    // sensor
    private SensorManager sensorManager;

    private Sensor accelerometer;
    private float lastX, lastY, lastZ;
    private Sensor deviceTemp;
    private Sensor ambientTemp;

    private float deltaXMax = 0;
    private float deltaYMax = 0;
    private float deltaZMax = 0;

    private float deltaX = 0;
    private float deltaY = 0;
    private float deltaZ = 0;

    private float vibrateThreshold = 0;
    private Spinner spinBanks;
    /**
     * Left null on a device without an accelerometer, because its lookup sits after the
     * accelerometer call in the same try block.
     */
    public Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Make to run your application only in portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Get the saved settings

        getSettings();

        // Last user entry
        setLastUserEntry();

        // Set application context
        Context c = getApplicationContext();

        // Sound class
        applicationSound = new ApplicationSound(c);

        // Lift express worker.  connection class
        liftExpressWorker = new LiftExpressWorker(c, this, applicationSound);

        // get device model information
        String manufacturer = Build.MANUFACTURER;

        // Scanner class
        if (manufacturer.equals("Alien")) {
            // Two manufacturers are matched exactly, a third by substring with contains, and any
            // other device gets the base Scanner; all four take the same context, activity, worker
            // and sound arguments.
            scanner = new ScannerAlien(c, this, liftExpressWorker, applicationSound);
        }
        else if (manufacturer.equals("Unitech")) {
            scanner = new ScannerUnitech(c, this, liftExpressWorker, applicationSound);
        }
        else if (manufacturer.contains("Zebra")) {
            scanner = new ScannerZebra(c, this, liftExpressWorker, applicationSound);
        }
        else {
            scanner = new Scanner(c, this, liftExpressWorker, applicationSound);
        }

        // set app title
        getSupportActionBar().setTitle(appTitle);

        // Set up web view
        webvResponse = findViewById(R.id.webvResponse);
        // Setting a plain WebViewClient keeps page loads inside this web view instead of handing
        // them to another app.
        WebSettings webSettings = webvResponse.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webvResponse.setWebViewClient(new WebViewClient());

        // Text box scanning / typing
        txtScan = findViewById(R.id.txtScan);
        try {

            // Handles the keyboard's submit actions for typed or wedge-scanned codes.
            txtScan.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // Accepts a hardware Enter key event or any of three editor actions. When the
                    // worker rejects the scan (ProcessScan returns false), the text stays in the
                    // box.
                    try {
                        // Soft keyboard actions arrive without a key event
                        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)
                                || (actionId == EditorInfo.IME_ACTION_SEND) ) {

                            String scanCode = txtScan.getText().toString();
                            // Empty text is ignored: no sound and no call to the worker.
                            if (scanCode.length() > 0) {
                                applicationSound.PlaySound("C", "HAND");
                                // Submitted with type "O", two empty strings and 0.0, the same
                                // arguments as the hardware key and Scan paths.
                                if(liftExpressWorker.ProcessScan("O", scanCode, "", "", 0.0)) {
                                    // Clear only when the scan was accepted
                                    txtScan.setText("");
                                }
                            }
                        }

                    } catch (Exception ex) {
                        // ignore
                    }

                    // Returning false leaves the action unconsumed, so the editor's default
                    // handling still runs after the scan; for IME_ACTION_NEXT that moves focus on.
                    return (false);
                }
            });

        } catch (Exception ex) {
            Log.e("DBERRORListener", ex.getMessage());
        }

        try {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

            // The listener is registered only when the device has an accelerometer; otherwise
            // accelerometer stays null.
            if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                // success! we have an accelerometer

                // activate the sensor
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                // From here on, onSensorChanged is called at the normal sensor rate for as long as
                // the registration holds.
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

                ambientTemp = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);

            }
        } catch (Exception e) {
        }

        // Motion threshold and vibrator
        try {
            // With no accelerometer this call throws a NullPointerException, which the catch
            // swallows, skipping the rest of the block.
            vibrateThreshold = accelerometer.getMaximumRange() / 2;
            // Fixed threshold overrides the range-based one
            vibrateThreshold = 16;
            // Get the vibrator service
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        } catch (Exception ex) {
        }


        // Playback failure is only logged, so startup goes on to the worker and first page.
        try {

            // Play start sound
            applicationSound.PlaySound("C", "START");

        } catch (Exception exc) {
            Log.e("Error ?", exc.getMessage());

        }

        // The worker is started before the first page is drawn. ProcessResponse with three empty
        // strings then renders a page with no colour style and an empty message, plus the footer
        // showing the current lift, employee, local scan count and connection state. No sound
        // plays, because Text is empty.
        try {
            // Set up user prompt interface

            liftExpressWorker.Startup();

            ProcessResponse("", "", "");
        } catch (Exception exx) {
            Log.e("Error ?", exx.getMessage());
        }

        // The button is looked up only here, so setScanButtonText must run after this line; an
        // earlier call would dereference a null button.
        btnScan = findViewById(R.id.btnScan);

        setScanButtonText();

        // Start the focus in the text box scan
        txtScan.requestFocus();

    }

    /**
     * Labels the button "SCAN " followed by the scanner's mode text, or plain "SCAN" when no
     * scanner exists; called again whenever the mode may have changed.
     */
    public void setScanButtonText(){
        if (scanner!=null) {
            btnScan.setText("SCAN " + scanner.getScannerMode());
        }else{
            btnScan.setText("SCAN");
        }
    }


    /**
     * Each delta is the absolute difference between the stored last reading and the new one. X and
     * Y below 2 are zeroed, so small shakes count as no motion: with lastX 0, a reading of 1.5
     * gives deltaX 0, while 3.2 gives 3.2. Z is kept unchanged.
     */
    public void onSensorChanged(SensorEvent event) {

        // get the change of the x,y,z values of the accelerometer
        deltaX = Math.abs(lastX - event.values[0]);
        deltaY = Math.abs(lastY - event.values[1]);
        deltaZ = Math.abs(lastZ - event.values[2]);

        if (deltaX < 2) {

            deltaX = 0;

        }

        if (deltaY < 2) {

            deltaY = 0;

        }

    }

    /**
     * Marks the worker disconnected before the toast, so the next rendered footer shows LOCAL.
     */
    public void onConnectionLost(){
        liftExpressWorker.ConnectionActive = false;
        Toast.makeText(MainActivity.this, "Network Connection lost", Toast.LENGTH_LONG).show();

    }

    /**
     * Only asks the worker to check the server; this method does not set ConnectionActive itself.
     */
    public void onConnectionFound(){
        Toast.makeText(MainActivity.this, "Network Connected", Toast.LENGTH_LONG).show();
        liftExpressWorker.CheckServerConnection();
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

        // Not used
    }


    /**
     * Re-applies portrait on each configuration change, in addition to the request made in
     * onCreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    public void setLastUserEntry(){
        lastUserEntry = Calendar.getInstance().getTime();
    }

    /**
     * Shows the command menu. Each of its five buttons clears the text box, dismisses the dialog,
     * refocuses the text box and shows a toast, in its own order.
     */
    public void commandDialog(){

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            // Inflated with no parent, since the dialog takes the view through setView.
            View dialogLayout = inflater.inflate(R.layout.dialog_command, null);

            final Button btnLogout = dialogLayout.findViewById(R.id.btnLogout);
            final Button btnSendOffline = dialogLayout.findViewById(R.id.btnSendOffline);
            final Button btnDisconnect = dialogLayout.findViewById(R.id.btnDisconnect);
            final Button btnConnect = dialogLayout.findViewById(R.id.btnConnect);
            final Button btnStatus = dialogLayout.findViewById(R.id.btnStatus);

            builder.setView(dialogLayout);
            final AlertDialog dialogCommand = builder.create();

            // Logout goes to the worker as a scan of type "C" with code "LOGOUT", then draws a
            // page with style "W", which gives a yellow background.
            btnLogout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Log out device
                    liftExpressWorker.ProcessScan("C", "LOGOUT", "", "", 0.0);

                    // Clear text box
                    txtScan.setText("");

                    // display logged out message
                    displayHTML(formatHTMLDisplay("W", "Logged Out..", ""));

                    // close dialog
                    dialogCommand.dismiss();

                    // Set the focus back to the text box
                    try {
                        if (txtScan != null) {
                            txtScan.requestFocus();
                        }
                    }
                    catch(Exception ex){};

                    Toast.makeText(MainActivity.this, "LOGOUT", Toast.LENGTH_SHORT).show();

                }
            });

            // Asks the worker to send the transactions held locally.
            btnSendOffline.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Reset text box
                    txtScan.setText("");

                    // Send the current offline transactions
                    liftExpressWorker.SendOffline();

                    // Close the dialog
                    dialogCommand.dismiss();

                    // Set the focus back to the text box
                    try {
                        if (txtScan != null) {
                            txtScan.requestFocus();
                        }
                    }
                    catch(Exception ex){};

                    Toast.makeText(MainActivity.this, "SendLocal", Toast.LENGTH_SHORT).show();

                }
            });

            // Disconnect records now as the last connection try and marks the worker inactive. The
            // following page uses type "DISCONNECT", which matches no style code and so gets no
            // colour. A sound of type "R"/"DISCONNECT" plays, because the text is non-empty.
            btnDisconnect.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Set the last connection try to current date and time
                    liftExpressWorker.ConnectionLastTry = Calendar.getInstance().getTime();

                    // Set the connection to inactive
                    liftExpressWorker.ConnectionActive = false;

                    // Reset text box
                    txtScan.setText("");

                    // Close the dialog
                    dialogCommand.dismiss();

                    // Set the focus back to the text box
                    try {
                        if (txtScan != null) {
                            txtScan.requestFocus();
                        }
                    }
                    catch(Exception ex){};

                    Toast.makeText(MainActivity.this, "DISCONNECT", Toast.LENGTH_SHORT).show();

                    ProcessResponse("DISCONNECT", "Disconnected", "");

                }
            });

            // Connect only calls CheckServerConnection; whether ConnectionActive changes is up to
            // the worker.
            btnConnect.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Try to connect again
                    liftExpressWorker.CheckServerConnection();

                    // Reset text box
                    txtScan.setText("");

                    // Close the dialog
                    dialogCommand.dismiss();

                    // Set the focus back to the text box
                    try {
                        if (txtScan != null) {
                            txtScan.requestFocus();
                        }
                    }
                    catch(Exception ex){};

                    Toast.makeText(MainActivity.this, "CONNECT", Toast.LENGTH_SHORT).show();

                }
            });

            // Dismisses first, renders the status page, then resets the scanner.
            btnStatus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    txtScan.setText("");

                    dialogCommand.dismiss();

                    showStatus();

                    // Reset the scanner
                    scanner.reset();

                    // Set the focus back to the text box
                    try {
                        if (txtScan != null) {
                            txtScan.requestFocus();
                        }
                    }
                    catch(Exception ex){};

                    Toast.makeText(MainActivity.this, "WIFI Status", Toast.LENGTH_SHORT).show();

                }
            });

            dialogCommand.show();

        } catch (Exception ex){
            // On any failure while building the dialog, the message is toasted, and focus still
            // returns to the text box below.
            Toast.makeText(MainActivity.this, "commandDialog: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

        txtScan.requestFocus();

    }

    /**
     * Opens the settings form filled from the live worker, scanner and sound objects. Save writes
     * every field back and persists it; Cancel leaves the objects untouched.
     */
    public void settingsDialog(){
        // Open settings form
        // Get current settings, show them, ready for editing
        final TextView txtvVersion;
        final EditText txtPower;
        final CheckBox ckbiSales;
        final EditText txtiSalesSiteId;
        final EditText txtiSalesApiURI;
        final EditText txtiSalesAPIKey;
        final EditText txtDefaultAccessPointId;
        final EditText txtDefaultEmployeeId;
        final AlertDialog dialogSettings;
        // The final locals are declared above and assigned inside this try. Because the catch
        // returns, Java's definite assignment rules let the later try blocks use them.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialog_settings, null);

            final EditText txtAppTitle = dialogLayout.findViewById(R.id.txtAppTitle);
            final EditText txtAPIURL = dialogLayout.findViewById(R.id.txtAPIURL);
            final CheckBox ckbSound = dialogLayout.findViewById(R.id.ckbSound);
            final CheckBox ckbScanBarcode = dialogLayout.findViewById(R.id.ckbScanBarcode);
            final CheckBox ckbScanRFID = dialogLayout.findViewById(R.id.ckbScanRFID);
            final CheckBox ckbOfflineSave = dialogLayout.findViewById(R.id.ckbOfflineSave);
            txtvVersion = dialogLayout.findViewById(R.id.txtvVersion);

            txtPower = dialogLayout.findViewById(R.id.txtPower);

            ckbiSales = dialogLayout.findViewById(R.id.ckbiSales);
            txtiSalesSiteId = dialogLayout.findViewById(R.id.txtiSalesSiteId);
            txtiSalesApiURI = dialogLayout.findViewById(R.id.txtiSalesApiURI);
            txtiSalesAPIKey = dialogLayout.findViewById(R.id.txtiSalesAPIKey);

            txtDefaultAccessPointId = dialogLayout.findViewById(R.id.txtDefaultAccessPointId);
            txtDefaultEmployeeId = dialogLayout.findViewById(R.id.txtDefaultEmployeeId);

            final Button btnSave = dialogLayout.findViewById(R.id.btnSave);
            final Button btnCancel = dialogLayout.findViewById(R.id.btnCancel);

            builder.setView(dialogLayout);
            // Created before the listeners so both buttons can dismiss it.
            dialogSettings = builder.create();

            // Copies every field into its owning object before calling saveSettings, which
            // persists whatever values those objects hold at that moment. Any field copied after
            // the call would not be saved.
            btnSave.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    //Set Title
                    appTitle = txtAppTitle.getText().toString();

                    //Set API and scanning settings
                    liftExpressWorker.apiURL = txtAPIURL.getText().toString();
                    applicationSound.SoundOn = ckbSound.isChecked();
                    scanner.SettingsScanBarcode = ckbScanBarcode.isChecked();
                    scanner.SettingsScanRFID = ckbScanRFID.isChecked();
                    liftExpressWorker.OfflineStorage = ckbOfflineSave.isChecked();

                    //Set RF Power level, kept as it is when the field holds no number
                    try {
                        // For example, "12" sets power 12, while "" or "abc" throws
                        // NumberFormatException and is only logged.
                        scanner.setRFIDPower(Integer.parseInt(txtPower.getText().toString()));
                    } catch (NumberFormatException ex) {
                        Log.e("ErrorRFPower", ex.getMessage());
                    }

                    //Set iSales Settings
                    liftExpressWorker.iSales = ckbiSales.isChecked();
                    liftExpressWorker.iSalesSiteId = txtiSalesSiteId.getText().toString();
                    liftExpressWorker.iSalesApiURI = txtiSalesApiURI.getText().toString();
                    liftExpressWorker.iSalesApiKey = txtiSalesAPIKey.getText().toString();

                    //Set Defaults
                    liftExpressWorker.DefaultAccessPointId = txtDefaultAccessPointId.getText().toString();
                    liftExpressWorker.DefaultEmployeeId = txtDefaultEmployeeId.getText().toString();

                    //Save all the settings
                    saveSettings();

                    dialogSettings.dismiss();

                    // Reset text box
                    txtScan.setText("");

                    try {
                        if (txtScan != null) {
                            txtScan.requestFocus();
                        }
                    } catch (Exception ex) {
                    }
                    ;

                    Toast.makeText(MainActivity.this, "Saved", Toast.LENGTH_SHORT).show();
                }
            });

            // Cancel copies nothing back, so all edits in the form are discarded.
            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialogSettings.dismiss();

                    Toast.makeText(MainActivity.this, "Cancelled", Toast.LENGTH_SHORT).show();

                    try {
                        if (txtScan != null) {
                            txtScan.requestFocus();
                        }
                    } catch (Exception ex) {
                    }
                    ;

                }
            });

            //Show Title
            txtAppTitle.setText(appTitle);

            //Show API and scanning settings
            txtAPIURL.setText(liftExpressWorker.apiURL);
            // The checkboxes start from the objects' current values, so saving without edits
            // writes the same values back.
            ckbSound.setChecked(applicationSound.SoundOn);
            ckbScanBarcode.setChecked(scanner.SettingsScanBarcode);
            ckbScanRFID.setChecked(scanner.SettingsScanRFID);
            ckbOfflineSave.setChecked(liftExpressWorker.OfflineStorage);

        } catch (Exception ex){
            // Error housekeeping...
            txtScan.requestFocus();
            // On any failure above, the dialog is never shown.
            return;
        }

        // Falls back to "not available" when the package lookup fails.
        try {
            Context context = getApplicationContext();
            PackageManager manager = context.getPackageManager();
            String packageName = context.getPackageName();
            String versionName = "not available";

            try {
                PackageInfo info = manager.getPackageInfo(packageName, 0);
                versionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Appended rather than set, so any text the layout already gives this view stays in
            // front.
            txtvVersion.append("Version: " + versionName + ")");

        } catch (Exception ex){}


        // show is the last step, so an exception while filling these fields means the dialog never
        // appears.
        try {

            //Show RF Power level
            txtPower.setText(String.valueOf(scanner.rfidPower));

            //Show iSales Settings
            ckbiSales.setChecked(liftExpressWorker.iSales);
            txtiSalesSiteId.setText(liftExpressWorker.iSalesSiteId);
            txtiSalesApiURI.setText(liftExpressWorker.iSalesApiURI);
            txtiSalesAPIKey.setText(liftExpressWorker.iSalesApiKey);

            //Show Defaults
            txtDefaultAccessPointId.setText(liftExpressWorker.DefaultAccessPointId);
            txtDefaultEmployeeId.setText(liftExpressWorker.DefaultEmployeeId);

            dialogSettings.show();

        } catch (Exception ex){}

        txtScan.requestFocus();

    }

    /**
     * Reads the title from the preferences file named after the package, the same file and key
     * that saveSettings writes.
     */
    public void getSettings() {
        // Restore preferences
        try {

            SharedPreferences prefs = getSharedPreferences("com.garravo.liftexpressclient", MODE_PRIVATE);

            appTitle = prefs.getString("appTitle", "LiftExpress5");

        } catch (Exception msg) {
            // Housekeeping
            Log.e("ErrorGetSetting", msg.getMessage());
        }

    }

    /**
     * Persists the scanner, sound and worker settings, then the title. Everything runs in one try,
     * so if an earlier save throws, the later saves and the title change are skipped and only
     * logged.
     */
    public void saveSettings(){

        try {

            scanner.saveSettings();
            // Scan in the mode that the saved scanners start in
            scanner.getSettings();
            applicationSound.saveSettings();
            liftExpressWorker.saveSettings();

            SharedPreferences prefs = getSharedPreferences("com.garravo.liftexpressclient", MODE_PRIVATE);
            // apply commits the change to memory at once and writes it to disk in the background.
            prefs.edit().putString("appTitle", appTitle).apply();

            //Change Title
            getSupportActionBar().setTitle(appTitle);

        } catch (Exception msg) {
            // Housekeeping
            Log.e("ErrorSaveSetting", msg.getMessage());
        }

    }

    /**
     * Asks the scanner which of three roles a key has. Each role acts only on the first press,
     * when the repeat count is 0; auto-repeats while a key is held fall through to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        try {

            // Check and process scan key
            if (scanner.IsScanKey(keyCode) && (event.getRepeatCount() == 0)) {
                // With text present, the code is submitted and the box cleared whatever
                // ProcessScan returns, unlike the editor path. With an empty box the hardware scan
                // starts, and onKeyUp stops it.
                String scanCode = txtScan.getText().toString();
                if (scanCode.length() > 0) {
                    applicationSound.PlaySound("C", "HAND");
                    liftExpressWorker.ProcessScan("O", scanCode, "", "", 0.0);
                    txtScan.setText("");
                }else{
                    scanner.startScan();
                }
                return true;
            }

            // Check and process command menu key
            if (scanner.IsCommandMenuKey(keyCode) && (event.getRepeatCount() == 0) ) {
                commandDialog();
                return true;
            }

            // Check and process change mode key
            if (scanner.IsChangeModeKey(keyCode) && (event.getRepeatCount() == 0) ) {
                scanner.changeScannerMode();

                setScanButtonText();

                return true;
            }

        } catch (Exception exkd) {
            //
        }

        // Return true if you have consumed the event, false if you haven't
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Stops the scan on every release of a scan key, whether or not the press started one and
     * regardless of repeat count.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        try {

            // Check and process key for trigger scan
            if (scanner.IsScanKey(keyCode)) {
                scanner.stopScan();

                // Return that we processed the key
                return true;
            }

        } catch (Exception exk) {
            //
        }

        // Return true if you have consumed the event, false if you haven't
        return super.onKeyUp(keyCode, event);

    }

    /**
     * Builds a status table from the worker's and scanner's status rows plus app version,
     * manufacturer and model. The whole document is passed as Text to formatHTMLDisplay, which
     * places it inside the page's message paragraph above the usual footer. No sound plays,
     * because displayHTML is called directly.
     */
    public void showStatus(){
        // Show device and connection status

        try {
            String statusString;

            statusString = "<html><body><b>Status</b><br/><table>" + liftExpressWorker.status();
            statusString += scanner.status();

            try {
                Context context = getApplicationContext();
                PackageManager manager = context.getPackageManager();
                String packageName = context.getPackageName();
                String versionName = "not available";

                try {
                    PackageInfo info = manager.getPackageInfo(packageName, 0);
                    versionName = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                statusString += "<tr><td>LiftExpress:</td><td><pre>" +  versionName + "</pre></td></tr>";

            } catch (Exception ex){};

            statusString += "<tr><td>Manufacturer:</td><td><pre>" +  android.os.Build.MANUFACTURER + "</pre></td></tr>";
            statusString += "<tr><td>Model:</td><td><pre>" +  android.os.Build.MODEL + "</pre></td></tr>";

            statusString += "</table></body></html>";

            displayHTML(formatHTMLDisplay("", statusString, ""));

            //Reset the text box
            this.txtScan.setText("");
        } catch(Exception exx){
            Toast.makeText(MainActivity.this, "ShowStatus: " + exx.getMessage(), Toast.LENGTH_LONG).show();
            // Returns before the refocus step when building the page fails.
            return;
        }

        // Set the focus back to the text box
        try {
            if (txtScan != null) {
                txtScan.requestFocus();
            }
        }catch(Exception exc){};

    }

    /**
     * Single entry point for showing a result. The type picks both the colour in formatHTMLDisplay
     * and the sound, and each step has its own try, so a failed render still plays the sound and
     * refocuses.
     */
    public void ProcessResponse(String messageType, String Text, String srcImg){
        // Display the response and play its sound

        try {
            //Run HTML formatter
            displayHTML(formatHTMLDisplay(messageType, Text, srcImg));
        } catch (Exception edHTML){ Log.e("DBERRORdisplayHTML", edHTML.getMessage());};

        //Process Sound FX
        try {
            // An empty text means silence: ProcessResponse("", "", "") draws a page without any
            // sound.
            if (Text.length() > 0){
                applicationSound.PlaySound("R", messageType);
            }
        } catch (Exception ex3){Log.e("DBERRORPlaySound", ex3.getMessage()); };

        // Set the focus back to the text box
        try {
            if (txtScan != null) {
                txtScan.requestFocus();
            }
        }catch(Exception exc){Log.e("DBERRORfocus", exc.getMessage());};

        return;

    }

    /**
     * Same split as the hardware scan key: text present means submit and clear, an empty box means
     * start a hardware scan. This path also records lastUserEntry and refreshes the button label.
     */
    public void Scan(View view){
        try {
            String scanCode = txtScan.getText().toString();
            setLastUserEntry();

            if (scanCode.length() > 0) {
                // Process the scan without turnstile
                liftExpressWorker.ProcessScan("O", scanCode, "", "", 0.0);

                txtScan.setText("");
            } else {
                scanner.startScan();
            }

            setScanButtonText();

            txtScan.requestFocus();

        } catch (Exception ex) {
            // ignore
        }

    }

    /**
     * Builds a full page: a styled message block, an optional image and a footer with lift,
     * employee, RF power, local scan count and connection state. It also sets the text box hint
     * for the next expected input as a side effect.
     */
    public String formatHTMLDisplay(String messageType, String Text, String srcImg){

        String msgHTML = "";
        try {

            // Unique id per page
            msgHTML += "<html id='" + htmlIDCounter++ + "'>";

            // Footer layout in CSS: the content block has min-height 100% and a bottom margin of
            // minus 100px, matching the 100px push and footer heights, so the footer sits at the
            // bottom of a short page.
            msgHTML += "<head><style>";

            msgHTML += "* {} ";
            msgHTML += "html, body {";
            msgHTML += "height: 100%; ";
            msgHTML += "margin: 0;";
            msgHTML += "} ";
            msgHTML += ".content {";
            msgHTML += "min-height: 100%; ";
            msgHTML += "margin-bottom:-100px;";
            msgHTML += "} ";
            msgHTML += ".footer, .push {";
            msgHTML += "height: 100px;";
            msgHTML += "}";
            msgHTML += "</style></head>";

            msgHTML += "<body>";

            // Determine sub styles
            String bkcolor = "";
            String divStyle = "";

            // G and B give green, W yellow and E red, all with white large text; any other type,
            // including "", gives no inline style.
            if ("G".equals(messageType)) {
                bkcolor = "green";
                divStyle = " style='background: " + bkcolor + "; color: white; font-size: x-large;' ";
            }else if ("W".equals(messageType)) {
                bkcolor = "yellow";
                divStyle = " style='background: " + bkcolor + "; color: white; font-size: x-large;' ";
            }else if ("E".equals(messageType)) {
                bkcolor = "red";
                divStyle = " style='background: " + bkcolor + "; color: white; font-size: x-large;' ";
            }else if ("B".equals(messageType)) {
                bkcolor = "green";
                divStyle = " style='background: " + bkcolor + "; color: white; font-size: x-large;' ";
            }

            msgHTML += "<div class='content' " + divStyle + ">";

            msgHTML += "<table width='100%'>";

            // Text is inserted without escaping, so markup inside it renders; only "\r\n" pairs
            // become line breaks, so "A\r\nB" shows two lines while a lone "\n" is left as is.
            msgHTML += "<tr><td><p " + divStyle + ">" + Text.replace("\r\n", "<br />") + "</p></td></tr>";

            // Show the image if one
            if (srcImg.length() > 0)
            {
                // The image row is added only for a non-empty srcImg, whose value becomes the src
                // as given.
                msgHTML += "<tr><td><img width='100%' src='" + srcImg + "'/></td></tr>";
            }

            msgHTML += "</table><div class='push'></div></div>";

            msgHTML += "<footer class='footer' style='background: white; color: black; font-size: large;'>";

                // Shows 0 when reading the power throws.
                int RFIDPower = 0;
                try {
                    RFIDPower = scanner.getRFIDPower();
                }catch (Exception exx){}

                msgHTML += "<table width='100%'>";

                msgHTML += "<tr><td><pre>Lift: " + liftExpressWorker.CurrentAccessPointId + "</pre></td><td><pre>RF Power: " + RFIDPower  + "</td></tr>";

                msgHTML += "<tr><td><pre>Emp:  " + liftExpressWorker.CurrentEmployeeId + "</pre></td><td></td></tr>";
                // The count comes straight from the worker each time a page is built.
                msgHTML += "<tr><td>Local Scans:(" + liftExpressWorker.TransactionCount() + ")";

                msgHTML += "</td><td></td></tr>";

                msgHTML += "</table>";

            // The badge reflects ConnectionActive at render time; onConnectionLost and the
            // Disconnect button clear it before drawing.
            if (liftExpressWorker.ConnectionActive){
                msgHTML +=  "<div style='display: block; width: 100%; text-align: center; color: green; background: white; font-size: 25px;'>CONNECTED</div>";
            }else{
                msgHTML +=  "<div style='display: block; width: 100%; text-align: center; color: white; background: blue; font-size: 25px;'>LOCAL</div>";
            }

            msgHTML += "</footer>";

            msgHTML += "</body></html>";

        } catch(Exception ex){
            // Appends the error to whatever had been built before the failure, so the result is
            // the partial page followed by the message.
            msgHTML += "<table>";
            msgHTML += "<pre>" + ex.getMessage() + "</pre>";
            msgHTML += "</table>";

            msgHTML += "</body></html>";

        }

        // Set the input hint for the next expected scan
        try {
            if (txtScan != null) {
                // The hint follows the order of expected scans: lift first, then employee, then
                // ticket. For example, with a lift set and no employee, it asks for the employee.
                if (liftExpressWorker.CurrentAccessPointId.length() == 0){
                    txtScan.setHint("Enter or Scan Lift:");
                }else if (liftExpressWorker.CurrentEmployeeId.length() == 0){
                    txtScan.setHint("Enter or Scan Employee:");
                }else{
                    txtScan.setHint("Scan Ticket or Pass");
                }
            }
        }
        catch(Exception ex){};

        return msgHTML;

    }

    /**
     * Shows raw text in a preformatted block, numbered from the same counter as formatted pages,
     * then blocks the calling thread for 200 ms; an interrupted sleep is swallowed.
     */
    public void display(String Text){

        try {
            webvResponse.loadData("<html id='" + htmlIDCounter++ + "'><body><pre>" + Text + "</pre></body></html>", "text/html", "utf-8");

            Thread.sleep(200);

        } catch(Exception ex){
        }

    }

    /**
     * Loads the page, then hides the soft keyboard; if loading throws, it returns before hiding
     * the keyboard.
     */
    public void displayHTML(String html) {

        try {
            webvResponse.loadData(html, "text/html", "utf-8");
        }catch(Exception ex){
            Log.e("displayHTML", ex.getMessage());
            return;
        }

        try {
            if (txtScan != null) {
              hideSoftKeyboard(txtScan);
            }
        }
        catch(Exception ex){}

    }

    /**
     * Hides the keyboard for the window the given view belongs to, with no flags.
     */
    public void hideSoftKeyboard(View v)
    {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(),0);
            }
        }catch(Exception ex){
            Log.e("hideSoftKeyboard", ex.getMessage());
        }
    }

    /**
     * Restarts the worker's timer, then checks the server, both before super.onResume. Each call
     * has its own try, so a failing timer start does not skip the connection check.
     */
    @Override
    protected void onResume() {
            try {
                liftExpressWorker.startTimer();
            } catch (Exception ex) {
                Log.e("onResume", ex.getMessage());
            }

        try {
                liftExpressWorker.CheckServerConnection();
            } catch (Exception ex) {
                Log.e("onResume", ex.getMessage());
        }

        super.onResume();
    }

    @Override

    protected void onDestroy() {
        super.onDestroy();
    }

}
