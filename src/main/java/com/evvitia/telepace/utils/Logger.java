/*
 * Sends info-level messages to Android's log under a tag taken from a string or an object's
 * runtime class name, splitting long text into pieces.
 */
package com.evvitia.telepace.utils;

import android.util.Log;

public class Logger {

    private static final int LOGCAT_MAX_LENGTH = 4000;

    public String LOG_TAG = "";
    public boolean disabled = false;

    public Logger(Object o) {
        LOG_TAG = o.getClass().getSimpleName();
    }

    public Logger(String tag) {
        LOG_TAG = tag;
    }

    public void i(Object o) {
        // A null message is logged as "null" even while disabled is set.
        if (o == null) {
            Log.i(LOG_TAG, "null");
        } else if (!disabled) {
            String s = o.toString();
            // Long messages are logged in chunks of LOGCAT_MAX_LENGTH characters
            if (s.length() > LOGCAT_MAX_LENGTH) {
                Log.i(LOG_TAG, s.substring(0, LOGCAT_MAX_LENGTH));
                // Recursing on the remainder means 9000 characters log as 4000, 4000, then 1000.
                i(s.substring(LOGCAT_MAX_LENGTH));
            } else {
                Log.i(LOG_TAG, s);
            }
        }
    }
}
