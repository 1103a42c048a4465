/*
 * Checks the first screen when only an app title is saved: the title reaches the action bar, the
 * footer shows LOCAL and the scan box asks for a lift.
 */
package com.garravo.liftexpressclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    @Test
    public void startsWithSavedTitleLocalFooterAndLiftHint() {
        prefs().edit().putString("appTitle", "North Lift").apply();
        start(null);

        assertEquals("North Lift", activity.getSupportActionBar().getTitle());
        assertTrue(page().contains(">LOCAL</div>"));
        assertEquals("Enter or Scan Lift:", txtScan().getHint().toString());
    }
}
