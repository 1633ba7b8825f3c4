// A plain stand-in for the Crashlytics crash reporter: accepts the calls, sends nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

    /**
     * Empty; the real start installs crash capture.
     */
    public static void start(Context context) {
    }

    public static void logException(Throwable throwable) {
    }

    public static void log(String message) {
    }
}
