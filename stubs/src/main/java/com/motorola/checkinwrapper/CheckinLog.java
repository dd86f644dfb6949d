/*
 * Stand-in for the phone's usage check-in service: events go to the Android log under their tag.
 */
package com.motorola.checkinwrapper;

import android.content.ContentResolver;
import android.util.Log;

public final class CheckinLog {

    private CheckinLog() {
    }

    public static void logEvent(ContentResolver resolver, String tag, String event) {
        Log.i(tag, event);
    }
}
