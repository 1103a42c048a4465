/*
 * Turns reader scans into lift sign-in steps and ticket posts, and keeps tickets in a local file
 * while the server can't be reached. ProcessScan handles commands first, then fills the lift and
 * the employee in that order, and only then builds a form-encoded ticket. The ticket goes to the
 * server through the single-thread executor or, while disconnected, into the local file. Results
 * reach MainActivity on the UI thread through respond and setConnectionActive. ConnectionActive is
 * set by CheckServerConnection, which startTimer repeats while the connection is down, and by a
 * failed send. SendOffline replays the stored lines and rewrites the file with the ones that
 * failed.
 */
package com.garravo.liftexpressclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * LiftExpressWorker talks to the LiftExpress server (or the iSales API): sign-in at a lift,
 * ticket scans, the local store of scans kept while the server can't be reached
 */
public class LiftExpressWorker {
    // Settings
    public String apiURL = "";
    /**
     * When true, tickets that can't be sent are appended to the local file instead of being
     * refused.
     */
    public boolean OfflineStorage = true;
    /**
     * When true, online tickets go to iSalesApiURI plus /validate with the site id and key, while
     * the status check and SendOffline use apiURL.
     */
    public boolean iSales = false;
    public String iSalesSiteId = "";
    public String iSalesApiURI = "";
    public String iSalesApiKey = "";
    public String DefaultAccessPointId = "";
    public String DefaultEmployeeId = "";

    // Current sign-in
    public String CurrentAccessPointId = "";
    /**
     * An empty lift or employee id means the next non-command scan fills it, lift first.
     */
    public String CurrentEmployeeId = "";

    // Connection state
    public boolean ConnectionActive = false;
    /**
     * Stamped when CheckServerConnection starts, before its request runs; while it is null the
     * timer checks at its first tick.
     */
    public Date ConnectionLastTry;

    /**
     * The timer wakes every 15 s but only retries once 60 s have passed since ConnectionLastTry,
     * so a retry comes between 60 and 75 s after the last try.
     */
    private static final long TIMER_PERIOD_MS = 15000;
    private static final long RETRY_PERIOD_MS = 60000;
    /**
     * Used as both the connect and the read timeout of every request.
     */
    private static final int HTTP_TIMEOUT_MS = 5000;

    private Context context;
    private MainActivity mainActivity;
    private File offlineFile;
    private Handler timerHandler;
    // Network work and the local store run one at a time, in order, off the UI thread
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public LiftExpressWorker(Context pContext, MainActivity pMainActivity, ApplicationSound pApplicationSound) {
        context = pContext;
        mainActivity = pMainActivity;
        // The local store holds one form-encoded ticket per line, in the app's private files
        // directory.
        offlineFile = new File(context.getFilesDir(), "offline_scans.txt");
        // Loads the saved settings over the field defaults; if loading fails the defaults stay.
        getSettings();

        // Network state changes reach the activity
        try {
            // The receiver only reports the device's network state to the activity; it does not
            // itself change ConnectionActive.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context pContext, Intent intent) {
                    ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    if (info != null && info.isConnected()) {
                        mainActivity.onConnectionFound();
                    } else {
                        mainActivity.onConnectionLost();
                    }
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception ex) {
            // A failed registration is only logged, and the worker runs on without connectivity
            // callbacks.
            Log.e("ConnectivityReceiver", ex.getMessage());
        }
    }

    /**
     * Get the saved application settings
     */
    private boolean getSettings() {
        try {
            // Same preferences file and keys as saveSettings, with defaults that match the field
            // initializers.
            SharedPreferences prefs = context.getSharedPreferences("com.garravo.liftexpressclient", Context.MODE_PRIVATE);
            apiURL = prefs.getString("apiURL", "");
            OfflineStorage = prefs.getBoolean("OfflineStorage", true);
            iSales = prefs.getBoolean("iSales", false);
            iSalesSiteId = prefs.getString("iSalesSiteId", "");
            iSalesApiURI = prefs.getString("iSalesApiURI", "");
            iSalesApiKey = prefs.getString("iSalesApiKey", "");
            DefaultAccessPointId = prefs.getString("DefaultAccessPointId", "");
            DefaultEmployeeId = prefs.getString("DefaultEmployeeId", "");
        } catch (Exception ex) {
            Log.e("ErrorGetSetting", ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Save the application settings
     */
    public boolean saveSettings() {
        try {
            SharedPreferences prefs = context.getSharedPreferences("com.garravo.liftexpressclient", Context.MODE_PRIVATE);
            // apply writes in the background, so a true result means the edit was queued, not that
            // it reached storage.
            prefs.edit()
                    .putString("apiURL", apiURL)
                    .putBoolean("OfflineStorage", OfflineStorage)
                    .putBoolean("iSales", iSales)
                    .putString("iSalesSiteId", iSalesSiteId)
                    .putString("iSalesApiURI", iSalesApiURI)
                    .putString("iSalesApiKey", iSalesApiKey)
                    .putString("DefaultAccessPointId", DefaultAccessPointId)
                    .putString("DefaultEmployeeId", DefaultEmployeeId)
                    .apply();
        } catch (Exception ex) {
            Log.e("ErrorSaveSetting", ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Start with the default lift and employee
     */
    public void Startup() {
        // With non-empty defaults the lift and employee steps of ProcessScan are skipped; empty
        // defaults leave both to be scanned.
        CurrentAccessPointId = DefaultAccessPointId;
        CurrentEmployeeId = DefaultEmployeeId;
    }

    /**
     * Process a scan: a command, the lift, the employee, then tickets.
     * Returns whether the scan was taken.
     */
    public boolean ProcessScan(String type, String code, String turnstile, String epc, double rssi) {
        // An RFID read: the EPC is the code
        if ("RFID".equals(type)) {
            // The passed code is replaced by the EPC, so the command, lift and employee checks
            // below all use the EPC, which is also sent in its own field.
            code = epc;
        }

        // These scans are taken and never sent as tickets; a type C scan whose code is none of the
        // three commands does nothing but still returns true.
        if ("C".equals(type) || "LOGOUT".equals(code) || "SETTINGS".equals(code) || "COMMAND".equals(code)) {
            if ("LOGOUT".equals(code)) {
                // Clearing both ids makes the next two non-command scans the lift and then the
                // employee again.
                CurrentAccessPointId = "";
                CurrentEmployeeId = "";
                mainActivity.ProcessResponse("", "", "");
            } else if ("SETTINGS".equals(code)) {
                mainActivity.settingsDialog();
            } else if ("COMMAND".equals(code)) {
                mainActivity.commandDialog();
            }
            return true;
        }

        // Neither id is checked with the server. Example: after LOGOUT, scans A, B and C make A
        // the lift, B the employee and C the first ticket.
        if (CurrentAccessPointId.length() == 0) {
            CurrentAccessPointId = code;
            mainActivity.ProcessResponse("", "Lift: " + code, "");
            return true;
        }

        if (CurrentEmployeeId.length() == 0) {
            CurrentEmployeeId = code;
            mainActivity.ProcessResponse("", "Employee: " + code, "");
            return true;
        }

        // A ticket
        final String scanForm = form("lift", CurrentAccessPointId, "employee", CurrentEmployeeId, "code", code,
                "turnstile", turnstile, "epc", epc, "rssi", String.valueOf(rssi),
                "time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));

        // The ticket form is built before this check because the same text is stored offline and
        // later posted unchanged by SendOffline; its time is the device's local time at the scan.
        if (!ConnectionActive) {
            if (!OfflineStorage) {
                mainActivity.ProcessResponse("E", "Not connected: scan not taken", "");
                return false;
            }
            // The write is queued on the executor, behind any sends already waiting, and stays off
            // the UI thread; true means queued, and storeOffline reports the outcome.
            executor.execute(new Runnable() {
                public void run() {
                    storeOffline(scanForm);
                }
            });
            return true;
        }

        final String url;
        final String body;
        // iSales gets only the site, key, lift, employee and code, without the reader fields or
        // time; scanForm is still kept for the offline fallback.
        if (iSales) {
            url = iSalesApiURI + "/validate";
            body = form("siteId", iSalesSiteId, "apiKey", iSalesApiKey, "lift", CurrentAccessPointId, "employee", CurrentEmployeeId, "code", code);
        } else {
            url = apiURL + "/scan";
            body = scanForm;
        }

        // Returning true here only means the send was queued; the server's answer reaches the
        // activity later through respond.
        executor.execute(new Runnable() {
            public void run() {
                try {
                    String[] answer = http("POST", url, body);
                    // The body is parsed before the status is checked, so a body that isn't JSON,
                    // whatever the status, lands in the generic catch below.
                    JSONObject json = new JSONObject(answer[1]);
                    // Only status 200 passes on the server's type, text and image; any other
                    // status shows the server's text as an error.
                    if ("200".equals(answer[0])) {
                        respond(json.optString("type"), json.optString("text"), json.optString("image"));
                    } else {
                        respond("E", json.optString("text"), "");
                    }
                } catch (IOException ex) {
                    Log.e("ProcessScan", String.valueOf(ex.getMessage()));
                    // A transport failure marks the connection down without announcing it, and the
                    // ticket falls back to the local file when that is allowed.
                    setConnectionActive(false, false);
                    if (OfflineStorage) {
                        storeOffline(scanForm);
                    } else {
                        respond("E", "Send failed: scan not taken", "");
                    }
                } catch (Exception ex) {
                    // Other failures, such as an unparsable answer, leave the connection state
                    // alone and the ticket is not stored.
                    Log.e("ProcessScan", String.valueOf(ex.getMessage()));
                    respond("E", "Server answer not understood", "");
                }
            }
        });
        return true;
    }

    /**
     * Number of scans kept locally
     */
    public int TransactionCount() {
        // Reads the whole file under the worker's lock on the calling thread, so each call costs a
        // full file read.
        return readOffline().size();
    }

    /**
     * Send the scans kept locally, keep those the server did not accept
     */
    public void SendOffline() {
        // Nothing is sent while disconnected; the count shown is read from the file on the calling
        // thread.
        if (!ConnectionActive) {
            mainActivity.ProcessResponse("W", "Not connected: " + TransactionCount() + " local scans kept", "");
            return;
        }
        executor.execute(new Runnable() {
            public void run() {
                // Each line is posted on its own to apiURL; a non-200 answer or any exception
                // keeps that line, and the rest are still tried.
                List<String> kept = new ArrayList<>();
                List<String> scans = readOffline();
                for (String scan : scans) {
                    try {
                        if (!"200".equals(http("POST", apiURL + "/scan", scan)[0])) {
                            kept.add(scan);
                        }
                    } catch (Exception ex) {
                        kept.add(scan);
                    }
                }
                // Every store also runs on this single executor thread, so no line can be appended
                // between the read above and this rewrite.
                writeOffline(kept);
                // Example: with 5 stored lines of which 2 fail, this shows "Sent 3 of 5 local
                // scans".
                respond("B", "Sent " + (scans.size() - kept.size()) + " of " + scans.size() + " local scans", "");
            }
        });
    }

    /**
     * Ask the server whether it is there
     */
    public void CheckServerConnection() {
        // Stamped before the request, so the timer's 60 s wait counts from the start of this try
        // even while it is still running.
        ConnectionLastTry = Calendar.getInstance().getTime();
        executor.execute(new Runnable() {
            public void run() {
                boolean found;
                try {
                    // Any status other than 200, or any exception, counts as not found.
                    found = "200".equals(http("GET", apiURL + "/status", null)[0]);
                } catch (Exception ex) {
                    found = false;
                }
                // Announced, so the activity hears CONNECT or DISCONNECT whenever the state flips.
                setConnectionActive(found, true);
            }
        });
    }

    /**
     * Retry the connection while it is down, no sooner than a period after the last try
     */
    public void startTimer() {
        // A second call returns here, so there is one repeating task.
        if (timerHandler != null) {
            return;
        }
        // The task runs on the main looper, the same thread on which setConnectionActive writes
        // ConnectionActive.
        timerHandler = new Handler(Looper.getMainLooper());
        timerHandler.postDelayed(new Runnable() {
            public void run() {
                // Example: with ticks 10 s after a try and then every 15 s, the ticks at 10, 25,
                // 40 and 55 s are skipped and the one at 70 s retries.
                if (!ConnectionActive && (ConnectionLastTry == null
                        || System.currentTimeMillis() - ConnectionLastTry.getTime() >= RETRY_PERIOD_MS)) {
                    CheckServerConnection();
                }
                // Reposted whether or not a check ran, so the timer keeps going after the
                // connection comes back.
                timerHandler.postDelayed(this, TIMER_PERIOD_MS);
            }
        }, TIMER_PERIOD_MS);
    }

    /**
     * Returns table rows without an enclosing table element; a null ConnectionLastTry prints as
     * the text null.
     */
    public String status() {
        String txt = "<tr><td>API URL:</td><td><pre>" + apiURL + "</pre></td></tr>";
        txt += "<tr><td>Connection:</td><td><pre>" + (ConnectionActive ? "CONNECTED" : "LOCAL") + "</pre></td></tr>";
        txt += "<tr><td>Last Try:</td><td><pre>" + ConnectionLastTry + "</pre></td></tr>";
        txt += "<tr><td>Local Scans:</td><td><pre>" + TransactionCount() + "</pre></td></tr>";
        txt += "<tr><td>iSales:</td><td><pre>" + (iSales ? "ON " + iSalesApiURI + " site " + iSalesSiteId : "OFF") + "</pre></td></tr>";
        txt += "<tr><td>Lift:</td><td><pre>" + CurrentAccessPointId + "</pre></td></tr>";
        txt += "<tr><td>Employee:</td><td><pre>" + CurrentEmployeeId + "</pre></td></tr>";
        return txt;
    }

    /**
     * Runs on the UI thread, in line with the timer and the activity; announce false lets a failed
     * send mark the server down silently.
     */
    private void setConnectionActive(final boolean active, final boolean announce) {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                // changed is worked out when the posted task runs, so two queued calls with the
                // same value announce only once.
                boolean changed = ConnectionActive != active;
                ConnectionActive = active;
                if (changed && announce) {
                    mainActivity.ProcessResponse(active ? "CONNECT" : "DISCONNECT", active ? "Connected" : "Server not reachable", "");
                }
            }
        });
    }

    /**
     * Posts to the UI thread so executor tasks can reach the activity.
     */
    private void respond(final String type, final String text, final String image) {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                mainActivity.ProcessResponse(type, text, image);
            }
        });
    }

    private void storeOffline(String scanForm) {
        // The lock is the worker itself, shared with readOffline and writeOffline, so an append
        // never interleaves with a read or a rewrite.
        synchronized (this) {
            try (OutputStream out = new FileOutputStream(offlineFile, true)) {
                out.write((scanForm + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException ex) {
                Log.e("storeOffline", ex.getMessage());
                respond(".E", "Scan could not be stored locally", "");
                return;
            }
        }
        // The success reply is posted after the lock is released.
        respond(".G", "Stored locally", "");
    }

    private synchronized List<String> readOffline() {
        List<String> scans = new ArrayList<>();
        try {
            // A missing file means no stored scans; blank lines are skipped, so a trailing newline
            // adds nothing.
            if (offlineFile.exists()) {
                for (String line : Files.readAllLines(offlineFile.toPath(), StandardCharsets.UTF_8)) {
                    if (line.length() > 0) {
                        scans.add(line);
                    }
                }
            }
        } catch (IOException ex) {
            // readAllLines fails as a whole, so on a read error an empty list is returned.
            Log.e("readOffline", ex.getMessage());
        }
        return scans;
    }

    private synchronized void writeOffline(List<String> scans) {
        try {
            // Files.write truncates and replaces the file, ending each line with the line
            // separator; an empty list leaves an empty file.
            Files.write(offlineFile.toPath(), scans, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            Log.e("writeOffline", ex.getMessage());
        }
    }

    /**
     * Takes keys and values alternately, so it needs an even count, and URL-encodes only the
     * values. Example: form("a", "x y", "b", "1") gives a=x+y&b=1.
     */
    private static String form(String... pairs) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                sb.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
        } catch (IOException ex) {
            Log.e("form", ex.getMessage());
        }
        return sb.toString();
    }

    /**
     * One HTTP request: returns the status code and the body
     */
    private String[] http(String method, String url, String body) throws IOException {
        // openConnection does not connect yet; the request goes out when the body is written or
        // the status is read.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(HTTP_TIMEOUT_MS);
            conn.setReadTimeout(HTTP_TIMEOUT_MS);
            conn.setRequestMethod(method);
            // Only POST calls pass a body; GET passes null and sends none.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Every status, 4xx and 5xx included, is returned rather than thrown; transport
            // failures raise IOException to the caller.
            int code = conn.getResponseCode();
            // The error stream may be null when the server sends no body, and then the returned
            // body is empty.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] chunk = new byte[4096];
                // Copies up to 4 KB per read until the stream ends.
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buf.write(chunk, 0, n);
                }
                in.close();
            }
            return new String[]{String.valueOf(code), buf.toString("UTF-8")};
        } finally {
            // The finally block disconnects on every path, a thrown timeout included.
            conn.disconnect();
        }
    }
}
