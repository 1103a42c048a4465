/*
 * Tests how the activity takes reads from each scanner it supports. The reader library's classes
 * are fed through their static LABELS and TAGS lists, broadcast-based scanners get intents sent to
 * the activity, and hardware keys go straight to onKeyDown and onKeyUp. The maker string passed to
 * start picks the scanner path, the scan button text shows the mode in use, and RF power is set
 * through the settings dialog and read back from the page.
 */
package com.garravo.liftexpressclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import com.alien.barcode.BarcodeReader;
import com.alien.rfid.RFIDReader;
import com.alien.rfid.Tag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest extends AppTestSupport {

    @After
    public void clearReaders() {
        // LABELS and TAGS are static, so reads a test queued but never used are cleared here and
        // cannot reach the next test.
        BarcodeReader.LABELS.clear();
        RFIDReader.TAGS.clear();
    }

    private void key(int keyCode) {
        // Both events are sent, as a hardware press would send them, then idle runs whatever they
        // post.
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    private String scanButton() {
        return ((Button) activity.findViewById(R.id.btnScan)).getText().toString();
    }

    private void assertCommandDialogOpensOnKey(int keyCode) {
        key(keyCode);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The command dialog is told apart from the others by its SendOffline button.
        assertTrue(dialog.isShowing() && dialog.findViewById(R.id.btnSendOffline) != null);
    }

    private void saveRFPower(String power) {
        type("SETTINGS");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txtPower)).setText(power);
        dialog.findViewById(R.id.btnSave).performClick();
        idle();
    }

    @Test
    public void alienReadsALabelWhileTheScanKeyIsDown() {
        start("Alien");
        // Nothing in front of the reader: key down starts it, key up stops it
        key(KeyEvent.KEYCODE_F9);
        // The label is queued only after the first press, so the press of key code 280 is what
        // reads it, and it becomes the lift.
        BarcodeReader.LABELS.add("L7");
        key(280);
        assertTrue(page().contains("Lift: L7"));
    }

    @Test
    public void alienReadsTagsInRfidModeAndKeepsPowerInRange() throws Exception {
        prefs().edit().putBoolean("scanRFID", true).apply();
        start("Alien");
        // With scanRFID set, the button offers RFID; F7 switches to barcode and F12 back.
        assertEquals("SCAN RFID", scanButton());
        key(KeyEvent.KEYCODE_F7);
        assertEquals("SCAN BARCODE", scanButton());
        key(KeyEvent.KEYCODE_F12);
        assertEquals("SCAN RFID", scanButton());

        String before = page();
        key(KeyEvent.KEYCODE_F9);
        // An empty tag list must leave the page untouched.
        assertEquals("an RFID read with no tag sends nothing", before, page());
        RFIDReader.TAGS.add(new Tag("E2801160", -41.5));
        key(KeyEvent.KEYCODE_F9);
        assertTrue(page().contains("Lift: E2801160"));

        // Out-of-range power is clamped, 2 to 5 and 99 to 30; each value shows on the next render,
        // here after the employee and ticket lines.
        saveRFPower("2");
        type("E1");
        assertTrue(page().contains("RF Power: 5"));
        saveRFPower("99");
        type("T1");
        waitForPage("RF Power: 30");

        // Status lists the clamped power and a firmware line from the reader.
        activity.showStatus();
        assertTrue(page().contains("<tr><td>RFID Power Setting:</td><td><pre>30</pre></td></tr>"));
        assertTrue(page().contains("rfidFirmwareVersion:"));
    }

    @Test
    public void savingSettingsInRfidModeKeepsBothScannersOnAndIgnoresAnEmptyPower() {
        // Preferences are cleared each round so only scanRFID is set; saving an empty power must
        // still leave both scan modes on for all three makers.
        for (String maker : new String[]{"Alien", "Unitech", "Zebra Technologies"}) {
            prefs().edit().clear().putBoolean("scanRFID", true).apply();
            start(maker);
            saveRFPower("");
            assertTrue(maker, prefs().getBoolean("scanBarcode", false) && prefs().getBoolean("scanRFID", false));
        }
    }

    @Test
    public void alienModeKeyTogglesOnlyWhenBothModesAreOn() {
        start("Alien");
        // With scanRFID unset, F7 leaves the barcode mode as it is.
        key(KeyEvent.KEYCODE_F7);
        assertEquals("SCAN BARCODE", scanButton());
    }

    @Test
    public void alienMenuKeyOpensCommandsAndStatusResetsTheReader() {
        prefs().edit().putBoolean("scanRFID", true).apply();
        start("Alien");
        // Power 12 shows once the next line is typed; after Status from the menu-key dialog the
        // next render shows 30 again.
        saveRFPower("12");
        type("L1");
        assertTrue(page().contains("RF Power: 12"));

        assertCommandDialogOpensOnKey(KeyEvent.KEYCODE_MENU);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnStatus).performClick();
        idle();
        type("E1");
        assertTrue(page().contains("RF Power: 30"));
    }

    @Test
    public void unitechScansArriveAsBroadcasts() {
        prefs().edit().putBoolean("scanRFID", true).apply();
        start("Unitech");
        // Reads arrive as this broadcast action with the code under barcode_string.
        activity.sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode_string", "L3"));
        idle();
        assertTrue(page().contains("Lift: L3"));

        // With scanRFID on, key 5 toggles the mode on this path and F1 opens the commands.
        key(KeyEvent.KEYCODE_5);
        assertEquals("SCAN BARCODE", scanButton());
        assertCommandDialogOpensOnKey(KeyEvent.KEYCODE_F1);
    }

    @Test
    public void zebraScansAndProfileArriveFromDataWedge() {
        start("Zebra Technologies");
        // Scan data arrives on liftexpress.ACTION under the data_string extra.
        activity.sendBroadcast(new Intent("liftexpress.ACTION").putExtra("com.symbol.datawedge.data_string", "L4"));
        idle();
        assertTrue(page().contains("Lift: L4"));

        // A result broadcast naming the active profile is stored on the scanner, read here by
        // reflection.
        activity.sendBroadcast(new Intent("com.symbol.datawedge.api.RESULT_ACTION")
                .putExtra("com.symbol.datawedge.api.RESULT_GET_ACTIVE_PROFILE", "LiftExpressRFID"));
        idle();
        ScannerZebra scanner = ReflectionHelpers.getField(activity, "scanner");
        assertEquals("LiftExpressRFID", scanner.activeProfile);
        assertCommandDialogOpensOnKey(KeyEvent.KEYCODE_BUTTON_L1);
    }
}
