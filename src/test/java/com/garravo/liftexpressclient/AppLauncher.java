package com.garravo.liftexpressclient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs the real MainActivity under Robolectric, types each line of a file into the
 * scan box as the keyboard's Done and prints the page after each. Not part of the test run:
 * mvn -q test -Dtest=AppLauncher -Dliftexpress.api=URL -Dliftexpress.scans=FILE [-Dliftexpress.maker=Alien]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher extends AppTestSupport {

    @Test
    public void run() throws Exception {
        // A missing property saves an empty API URL.
        prefs().edit().putString("apiURL", System.getProperty("liftexpress.api", "")).apply();
        start(System.getProperty("liftexpress.maker"));
        // An empty before waits until the page shows CONNECTED, for up to 3 s.
        waitForChange("", 3000);
        System.out.println("== start\n" + text(page()));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("liftexpress.scans")))) {
            String before = page();
            type(line);
            waitForChange(before, 5000);
            System.out.println("== " + line + "\n" + text(page()));
        }
    }

    private void waitForChange(String before, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The loop ends quietly on timeout, so a page that never changes is printed as it is and
        // the run does not fail.
        while (page().equals(before) || (before.isEmpty() && !page().contains("CONNECTED"))) {
            if (System.currentTimeMillis() > end) {
                return;
            }
            Thread.sleep(20);
            idle();
        }
    }

    private static String text(String html) {
        // Drops style blocks, turns line breaks and row ends into newlines and any other tag into
        // a space, then squeezes the spaces.
        return html.replaceAll("<style>.*?</style>", "").replace("<br />", "\n").replaceAll("</tr>", "\n")
                .replaceAll("<[^>]+>", " ").replaceAll("[ \t]+", " ").replaceAll("\n ", "\n").trim();
    }
}
