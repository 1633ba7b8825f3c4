// A plain stand-in for the AppsFlyer tracking library: accepts the calls, sends nothing.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {

    public static void setAppsFlyerKey(String key) {
    }

    public static void setAppId(String appId) {
    }

    public static void setCurrencyCode(String currencyCode) {
    }

    public static void sendTracking(Context context) {
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
    }
}
