/*
 * Gates Android logging on the static sLevel: i and e write at INFO or above, d only at DEBUG, and
 * NONE, the starting level, writes nothing.
 */
package com.sendbird.syncmanager;

import android.util.Log;

class Logger {
    private static final String TAG = Logger.class.getSimpleName();

    public static final int NONE = 0;
    public static final int INFO = 1;
    /**
     * DEBUG is far above INFO, so any level from 1 to 98764 turns on info and error output but not
     * debug output.
     */
    public static final int DEBUG = 98765;

    public static int sLevel = NONE;

    public static void i(String tag, String message) {
        if (sLevel >= INFO) {
            // A null message is logged as "(null)".
            if (message == null) {
                message = "(null)";
            }
            Log.i(tag, message);
        }
    }

    public static void e(String tag, Exception e) {
        if (sLevel >= INFO && e != null) {
            String message = e.getMessage();
            if (message == null) {
                message = "(null)";
            }
            Log.e(tag, message);
            e.printStackTrace();
        }
    }

    public static void e(String tag, String message) {
        if (sLevel >= INFO) {
            if (message == null) {
                message = "(null)";
            }
            Log.e(tag, message);
        }
    }

    public static void d(String tag, String message) {
        if (sLevel >= DEBUG) {
            // Passes the message as given, without the null substitution the other methods apply.
            Log.d(tag, message);
        }
    }

    public static void d(String tag, Exception e) {
        if (sLevel >= DEBUG && e != null) {
            String message = e.getMessage();
            if (message == null) {
                message = "(null)";
            }
            Log.d(tag, message);
            e.printStackTrace();
        }
    }

    public static void d(Exception e) {
        d(TAG, e);
    }
}
