/*
 * Catches the broadcast that fires when a push notification is dismissed. It forwards that intent
 * under a wake lock to GcmIntentService, which reports the dismissal for its pack id and then
 * completes the wakeful intent.
 */
package ru.calvovel.android.flybook.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import ru.calvovel.android.catalit.client.LogDog;

public class NotificationDismissedReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "GCMMessage." + NotificationDismissedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (LogDog.isDebug()) {
            LogDog.logDebug(TAG, "receive dismiss notification, extras=" + GcmBroadcastReceiver.bundle2String(intent.getExtras()));
        }
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // The retargeted intent keeps the dismissal action and the pack extra that the service
        // checks.
        startWakefulService(context, (intent.setComponent(comp)));
    }
}
