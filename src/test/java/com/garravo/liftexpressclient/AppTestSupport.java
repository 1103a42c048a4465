/*
 * Gives the Robolectric tests one way to drive the app: a test may first start a local
 * LiftExpressServer with four fixed tickets, then starts MainActivity, types lines into the scan
 * box and reads back the HTML last loaded into the response WebView. The activity and server
 * fields set by start and startServer are what txtScan, page and type read, so start must run
 * before them. Work posted to the main thread reaches the page only as the main looper is idled,
 * which waitFor does in a polling loop.
 */
package com.garravo.liftexpressclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.garravo.liftexpressserver.LiftExpressServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

/** Runs the real MainActivity as onCreate wires it, with the server stand-in on 127.0.0.1. */
public abstract class AppTestSupport {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected LiftExpressServer server;

    @Before
    public void addSounds() {
        for (int id : new int[]{R.raw.good, R.raw.error, R.raw.batch}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.garravo.liftexpressclient/" + id),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
    }

    @After
    public void stopServer() {
        // Null when a test never started a server or stopped and cleared it itself.
        if (server != null) {
            server.stop();
        }
    }

    protected SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.garravo.liftexpressclient", Context.MODE_PRIVATE);
    }

    /** Tickets: 1001 unlimited, 1002 one ride, 1003 no rides, 1004 expired; iSales site 7, key k7. */
    protected String startServer() throws Exception {
        File tickets = File.createTempFile("tickets", ".csv");
        tickets.deleteOnExit();
        // Dates are relative to the run day: 1001 runs yesterday to tomorrow, 1002 and 1003 only
        // today, and 1004 ended yesterday, so it is never valid.
        LocalDate today = LocalDate.now();
        Files.writeString(tickets.toPath(), "1001,Anna Berger," + today.minusDays(1) + "," + today.plusDays(1) + ",unlimited\n"
                + "1002,Ben Keller," + today + "," + today + ",1\n"
                + "1003,Carla Moser," + today + "," + today + ",0\n"
                + "1004,David Huber," + today.minusDays(9) + "," + today.minusDays(1) + ",unlimited\n");
        // Port 0 lets the server pick a free port, read back by getPort; "7" and "k7" are the site
        // id and key iSales requests must carry.
        server = new LiftExpressServer(0, tickets.toPath(), "7", "k7");
        return "http://127.0.0.1:" + server.getPort();
    }

    protected MainActivity start(String manufacturer) {
        if (manufacturer != null) {
            ShadowBuild.setManufacturer(manufacturer);
        }
        // setup takes the activity through create, start, resume and visible, so everything
        // onCreate wires up is in place.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    protected EditText txtScan() {
        return activity.findViewById(R.id.txtScan);
    }

    protected String page() {
        WebView web = activity.findViewById(R.id.webvResponse);
        // The page is the HTML of the last loadData call, so it reflects only the latest full
        // render.
        return shadowOf(web).getLastLoadData().data;
    }

    /** Types a line into the scan box and presses the keyboard's Done. */
    protected void type(String text) {
        txtScan().setText(text);
        // The Done action reaches the box's editor action handler just as the keyboard's would;
        // idle then runs what it posts.
        txtScan().onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the worker's background work reach the UI, until the page holds the text. */
    protected void waitForPage(String text) throws InterruptedException {
        waitFor(() -> page().contains(text), "page with " + text);
    }

    protected void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls for up to 10 s, idling the looper each round; the final assert checks again so a
        // failure message includes the page.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("expected " + what + ", page: " + page(), condition.getAsBoolean());
    }
}
