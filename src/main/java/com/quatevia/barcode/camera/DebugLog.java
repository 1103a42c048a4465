/*
 * A static filter over Android logging that sends a message to Log.d only when logLevel is at or
 * below that message's priority.
 */
package com.quatevia.barcode.camera;

import android.util.Log;

public class DebugLog {

    /**
     * The default of 1 is below Log.VERBOSE (2) and Log.DEBUG (3), so all messages are logged
     * until setLogLevel raises the level.
     */
    public static int logLevel = 1;

    public static void setLogLevel(int level){
        logLevel = level;
    }

    public static void verbose(String tag, String msg){
        if(logLevel <= Log.VERBOSE)
            Log.d(tag, msg);
    }

    public static void debugWithThrowable(String tag, String msg, Throwable throwable){
        if(logLevel <= Log.DEBUG)
            Log.d(tag, msg, throwable);
    }

    public static void debug(String tag, String msg){
        if(logLevel <= Log.DEBUG)
            Log.d(tag, msg);
    }
}
