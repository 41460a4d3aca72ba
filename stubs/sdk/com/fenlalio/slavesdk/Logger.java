// Stand-in for the card-terminal SDK's logger: writes to the Android log.
package com.fenlalio.slavesdk;

import android.util.Log;

public class Logger {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
