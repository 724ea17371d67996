package com.briviro.privacy.util;

import android.util.Log;

/**
 * Writes the SDK's log lines to the Android log.
 */
public class FairLog {

    public static void SystemLog(String tag, String msg) {
        Log.i(tag, msg);
    }
}
