/*
 * Drives the real activity and its LiftExpressWorker end to end: most tests sign in against the
 * local server from AppTestSupport, type scans and commands as the keyboard would, and check the
 * rendered page, the scan hint and saved preferences. The helpers build on each other: command
 * types COMMAND, and click presses a button in whichever dialog opened last. restart brings up a
 * new activity over the same SharedPreferences, which is how saved settings and local scans are
 * shown to outlive the activity. Tests needing other server behaviour run their own HttpServer and
 * stop it in a finally block.
 */
package com.garravo.liftexpressclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;

/**
 * Robolectric gives each test fresh preferences, so a value saved by one test does not reach the
 * next.
 */
@RunWith(RobolectricTestRunner.class)
public class LiftExpressWorkerTest extends AppTestSupport {

    /**
     * Lift L1 and employee E1 come from saved defaults, so the first typed line is already a
     * ticket; waitForPage fails the test if CONNECTED is not drawn within 10 s.
     */
    private void startSignedIn(String apiURL) throws InterruptedException {
        prefs().edit().putString("apiURL", apiURL).putString("DefaultAccessPointId", "L1")
                .putString("DefaultEmployeeId", "E1").apply();
        start(null);
        waitForPage("CONNECTED");
    }

    private void click(int buttonId) {
        // The buttonId must belong to the dialog opened last; idle runs the click's main-thread
        // work.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(buttonId).performClick();
        idle();
    }

    /** Opens the command dialog as typed COMMAND and presses one of its buttons. */
    private void command(int buttonId) {
        type("COMMAND");
        click(buttonId);
    }

    private void restart() {
        // The old activity is taken down in lifecycle order before start(null) builds a new one;
        // preferences carry over.
        controller.pause().stop().destroy();
        start(null);
    }

    @Test
    public void signInTakesLiftThenEmployeeThenTickets() {
        // Defaults given without any server show on the page at once and the hint asks for a
        // ticket, so no typing is needed to sign in.
        prefs().edit().putString("DefaultAccessPointId", "L9").putString("DefaultEmployeeId", "E9").apply();
        start(null);
        assertTrue(page().contains("Lift: L9") && page().contains("Emp:  E9"));
        assertEquals("Scan Ticket or Pass", txtScan().getHint().toString());

        // LOGOUT clears the sign-in; the next two lines are taken first as the lift, then as the
        // employee, each changing the hint.
        type("LOGOUT");
        assertEquals("Enter or Scan Lift:", txtScan().getHint().toString());
        type("L2");
        assertEquals("Enter or Scan Employee:", txtScan().getHint().toString());
        type("E2");
        assertEquals("Scan Ticket or Pass", txtScan().getHint().toString());
        assertTrue(page().contains("Lift: L2") && page().contains("Emp:  E2"));
    }

    @Test
    public void ticketsGetTheServersVerdict() throws Exception {
        startSignedIn(startServer() + "/api");

        // 1001 is valid today with unlimited rides: green page with the holder's name, and the
        // scan box is emptied for the next scan.
        type("1001");
        waitForPage("Anna Berger");
        assertTrue(page().contains("background: green"));
        assertEquals("", txtScan().getText().toString());

        // 9999 is not in the ticket file, so the server answers with an unknown-ticket error shown
        // in red.
        type("9999");
        waitForPage("Unknown ticket 9999");
        assertTrue(page().contains("background: red"));

        // 1002 has one ride: the first scan uses it (Rides left: 0), the second is refused in
        // yellow, not red.
        type("1002");
        waitForPage("Rides left: 0");
        type("1002");
        waitForPage("No rides left");
        assertTrue(page().contains("background: yellow"));

        // 1004 ended yesterday, so it fails on date rather than on rides.
        type("1004");
        waitForPage("Not valid today");
    }

    @Test
    public void offlineScansAreKeptOnlyWithOfflineSave() throws Exception {
        startSignedIn(startServer() + "/api");
        // Stopping the server after sign-in leaves the next scans unable to reach it; server is
        // nulled so stopServer does not stop it a second time.
        server.stop();
        server = null;
        // With OfflineStorage never set, the scan is kept on the device and counted in the footer.
        type("1001");
        waitForPage("Stored locally");
        assertTrue(page().contains("Local Scans:(1)") && page().contains(">LOCAL</div>"));
        type("1002");
        waitForPage("Local Scans:(2)");

        // With OfflineStorage off after a restart, a scan that cannot be sent is refused in red at
        // once, its text stays in the box, and the two scans kept earlier are still counted.
        prefs().edit().putBoolean("OfflineStorage", false).apply();
        restart();
        type("1003");
        assertTrue(page().contains("background: red") && page().contains("Not connected"));
        assertEquals("1003", txtScan().getText().toString());
        assertTrue(page().contains("Local Scans:(2)"));
    }

    @Test
    public void commandDialogRunsEachCommand() throws Exception {
        startSignedIn(startServer() + "/api");
        // Disconnect works with the server still up: the footer turns LOCAL and the next scan is
        // stored instead of sent.
        command(R.id.btnDisconnect);
        assertTrue(page().contains("Disconnected") && page().contains(">LOCAL</div>"));
        type("1001");
        waitForPage("Local Scans:(1)");

        // CONNECTED must be drawn before SendOffline, since while disconnected it keeps the scans,
        // as the refusing-server test shows.
        command(R.id.btnConnect);
        waitForPage("CONNECTED");
        command(R.id.btnSendOffline);
        waitForPage("Sent 1 of 1 local scans");
        assertTrue(page().contains("Local Scans:(0)"));

        // Status renders the settings as table rows; the URL row carries the port the server
        // picked.
        command(R.id.btnStatus);
        assertTrue(page().contains("<tr><td>API URL:</td><td><pre>" + "http://127.0.0.1:" + server.getPort() + "/api</pre></td></tr>"));
        assertTrue(page().contains("<tr><td>Lift:</td><td><pre>L1</pre></td></tr>"));

        // Logout from the dialog ends at the same lift prompt as typing LOGOUT.
        command(R.id.btnLogout);
        assertTrue(page().contains("Logged Out.."));
        assertEquals("Enter or Scan Lift:", txtScan().getHint().toString());
    }

    @Test
    public void sendOfflineKeepsWhatTheServerDidNotAccept() throws Exception {
        // The handler answers 500 to any request whose body holds code=9999 and 200 with no body
        // to all others, so exactly one of the two stored scans is accepted.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            ex.sendResponseHeaders(body.contains("code=9999") ? 500 : 200, -1);
            ex.close();
        });
        refusing.start();
        try {
            // No /api path is given, since this server answers every path.
            startSignedIn("http://127.0.0.1:" + refusing.getAddress().getPort());
            command(R.id.btnDisconnect);
            // The two scans are typed back to back; waitForPage then waits until both are stored.
            type("1001");
            type("9999");
            waitForPage("Local Scans:(2)");

            // While disconnected, SendOffline sends nothing and reports both scans as kept.
            command(R.id.btnSendOffline);
            assertTrue(page().contains("Not connected: 2 local scans kept"));

            command(R.id.btnConnect);
            waitForPage("CONNECTED");
            // After reconnecting, 1001 gets 200 and leaves the store while 9999 gets 500 and
            // stays: 1 of 2 sent, 1 left.
            command(R.id.btnSendOffline);
            waitForPage("Sent 1 of 2 local scans");
            assertTrue(page().contains("Local Scans:(1)"));
        } finally {
            // stop(0) closes the server at once, also when an assertion failed.
            refusing.stop(0);
        }
    }

    @Test
    public void settingsAreSavedAndKeptAfterRestart() throws Exception {
        // scanRFID is on and the same maker is passed at both starts, so the RF power setting
        // applies and the page shows it after the restart.
        prefs().edit().putBoolean("scanRFID", true).apply();
        start("Alien");
        // Typing SETTINGS opens the settings dialog; OfflineSave starts checked when nothing is
        // saved.
        type("SETTINGS");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.txtvVersion)).getText().toString().contains("Version: 5.0"));
        assertTrue(((CheckBox) dialog.findViewById(R.id.ckbOfflineSave)).isChecked());
        ((EditText) dialog.findViewById(R.id.txtAppTitle)).setText("Cancelled Title");
        // Cancel must discard edits: reopening shows the default title, not the cancelled one.
        click(R.id.btnCancel);

        type("SETTINGS");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("LiftExpress5", ((EditText) dialog.findViewById(R.id.txtAppTitle)).getText().toString());
        ((EditText) dialog.findViewById(R.id.txtAppTitle)).setText("South Lift");
        ((EditText) dialog.findViewById(R.id.txtAPIURL)).setText("http://127.0.0.1:1/api");
        ((CheckBox) dialog.findViewById(R.id.ckbSound)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.ckbScanBarcode)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.ckbOfflineSave)).setChecked(false);
        ((EditText) dialog.findViewById(R.id.txtPower)).setText("12");
        ((CheckBox) dialog.findViewById(R.id.ckbiSales)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.txtiSalesSiteId)).setText("7");
        ((EditText) dialog.findViewById(R.id.txtiSalesApiURI)).setText("http://127.0.0.1:1/isales");
        ((EditText) dialog.findViewById(R.id.txtiSalesAPIKey)).setText("k7");
        ((EditText) dialog.findViewById(R.id.txtDefaultAccessPointId)).setText("L5");
        ((EditText) dialog.findViewById(R.id.txtDefaultEmployeeId)).setText("E5");
        // Save applies the title at once; every other field is checked only after a restart, so
        // each has to reach preferences, not just the open activity.
        click(R.id.btnSave);
        assertEquals("South Lift", activity.getSupportActionBar().getTitle());

        // Same teardown as restart, but the maker is passed again.
        controller.pause().stop().destroy();
        start("Alien");
        assertEquals("South Lift", activity.getSupportActionBar().getTitle());
        // The lift default is read back from the page rather than from the dialog.
        assertTrue(page().contains("Lift: L5") && page().contains("RF Power: 12"));
        type("SETTINGS");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("http://127.0.0.1:1/api", ((EditText) dialog.findViewById(R.id.txtAPIURL)).getText().toString());
        assertFalse(((CheckBox) dialog.findViewById(R.id.ckbSound)).isChecked());
        assertFalse(((CheckBox) dialog.findViewById(R.id.ckbScanBarcode)).isChecked());
        assertTrue(((CheckBox) dialog.findViewById(R.id.ckbScanRFID)).isChecked());
        assertFalse(((CheckBox) dialog.findViewById(R.id.ckbOfflineSave)).isChecked());
        assertEquals("12", ((EditText) dialog.findViewById(R.id.txtPower)).getText().toString());
        assertTrue(((CheckBox) dialog.findViewById(R.id.ckbiSales)).isChecked());
        assertEquals("7", ((EditText) dialog.findViewById(R.id.txtiSalesSiteId)).getText().toString());
        assertEquals("http://127.0.0.1:1/isales", ((EditText) dialog.findViewById(R.id.txtiSalesApiURI)).getText().toString());
        assertEquals("k7", ((EditText) dialog.findViewById(R.id.txtiSalesAPIKey)).getText().toString());
        assertEquals("E5", ((EditText) dialog.findViewById(R.id.txtDefaultEmployeeId)).getText().toString());
    }

    @Test
    public void iSalesChecksTicketsWithSiteIdAndKey() throws Exception {
        // One server serves both /api and /isales; site id 7 and key k7 match what startServer
        // gave it, so 1001 is accepted with its holder's name.
        String base = startServer();
        prefs().edit().putBoolean("iSales", true).putString("iSalesApiURI", base + "/isales")
                .putString("iSalesSiteId", "7").putString("iSalesApiKey", "k7").apply();
        startSignedIn(base + "/api");
        type("1001");
        waitForPage("Anna Berger");

        // Only the key changes; after the restart the iSales check refuses 1001 in red, and the
        // refused scan is not kept locally (count 0).
        prefs().edit().putString("iSalesApiKey", "wrong").apply();
        restart();
        waitForPage("CONNECTED");
        type("1001");
        waitForPage("wrong site id or API key");
        assertTrue(page().contains("background: red") && page().contains("Local Scans:(0)"));
    }

    @Test
    public void timerRetriesWhileDownButNotSoonAfterDisconnect() throws Exception {
        startSignedIn(startServer() + "/api");
        // Disconnect takes the worker offline on purpose; the timer must not undo that right away.
        command(R.id.btnDisconnect);

        // idleFor runs 20 s of timer ticks on the looper clock; the sleep gives background threads
        // real time, and the page must still show LOCAL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Thread.sleep(500);
        idle();
        assertTrue(page().contains(">LOCAL</div>"));

        // The worker's last connection try is set 61 s back by hand, which is old enough for the
        // next 20 s of ticks to reconnect.
        LiftExpressWorker worker = ReflectionHelpers.getField(activity, "liftExpressWorker");
        worker.ConnectionLastTry = new Date(System.currentTimeMillis() - 61000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitForPage("CONNECTED");
    }

    private void networkChange(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        // Makes a Wi-Fi network in the given state the active one, then broadcasts
        // CONNECTIVITY_ACTION so the activity's receiver sees it; idle delivers the broadcast.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void networkChangesReachTheActivity() throws Exception {
        startSignedIn(startServer() + "/api");
        // Network loss is reported by toast, and scans fall back to local storage without a
        // Disconnect command.
        networkChange(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        assertEquals("Network Connection lost", ShadowToast.getTextOfLatestToast());
        type("1001");
        waitForPage("Stored locally");

        // With the network back, a toast shows and the worker reconnects on its own.
        networkChange(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        assertEquals("Network Connected", ShadowToast.getTextOfLatestToast());
        waitForPage("CONNECTED");
    }
}
