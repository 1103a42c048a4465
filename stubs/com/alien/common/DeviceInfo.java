// Stand-in for the Alien handheld SDK (a device SDK, not served anywhere): just what ScannerAlien calls.
package com.alien.common;

import android.content.Context;
import android.os.Build;

public class DeviceInfo {
    public DeviceInfo(Context context) {
    }

    public String getModel() {
        return Build.MODEL;
    }
}
