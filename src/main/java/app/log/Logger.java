/*
 * Static helpers that write to Android's log under one shared tag: log at info level, error at
 * error level.
 */
package app.log;

import android.util.Log;

/**
 * The map engine's log, over android.util.Log.
 */
public abstract class Logger {
    private static final String TAG = "MapEngine";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
