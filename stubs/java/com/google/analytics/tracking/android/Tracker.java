// A plain stand-in for the Google Analytics v2 Tracker: accepts the calls, sends nothing.
package com.google.analytics.tracking.android;

public class Tracker {

    public void sendEvent(String category, String action, String label, Long value) {
    }

    public void sendView(String appScreen) {
    }

    public void sendTransaction(Transaction transaction) {
    }
}
