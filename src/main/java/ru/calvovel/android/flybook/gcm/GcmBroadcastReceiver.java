/*
 * Receives incoming push broadcasts and drops them when notifications are turned off in
 * preferences. Otherwise it hands the same intent to GcmIntentService under a wake lock, and the
 * service releases that lock with completeWakefulIntent when it is done. bundle2String turns
 * extras into a readable multi-line list for debug logs and crash reports, and returns null for a
 * null bundle.
 */
package ru.calvovel.android.flybook.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "GCMMessage." + GcmBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
        if (!PrefUtils.isNotificationsEnabled(context)) {
            LogDog.logDebug(TAG, "ignore gcm message, because user disabled notifications");
        } else {
            if (LogDog.isDebug()) {
                LogDog.logDebug(TAG, "recive gcm message, extras=" + bundle2String(intent.getExtras()));
            }
            ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
            // setComponent retargets the received intent in place, so the service gets the
            // original action and extras unchanged.
            startWakefulService(context, (intent.setComponent(comp)));
            setResultCode(Activity.RESULT_OK);
        }
	}

    /**
     * Builds the text by repeated string concatenation, one "key => value;" line per extra,
     * wrapped in brackets.
     */
    public static String bundle2String(Bundle bundle) {
        if (bundle != null) {
            String string = "[\n";
            for (String key : bundle.keySet()) {
                string += "   " + key + " => " + bundle.get(key) + ";\n";
            }
            string += " ]";
            return string;
        }
        return null;
    }
}
