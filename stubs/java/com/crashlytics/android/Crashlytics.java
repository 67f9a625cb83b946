package com.crashlytics.android;

import android.util.Log;

/** Stand-in for the Crashlytics kit: there is no crash server, so exceptions go to the log. */
public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Logged exception", throwable);
    }
}
