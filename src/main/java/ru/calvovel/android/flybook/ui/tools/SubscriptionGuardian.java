/*
 * Schedules a single cleanup for the moment the user's subscription ends. startSubscriptionTimer
 * replaces any pending cleanup with a new one on a shared static Handler. When the cleanup fires,
 * the runnable marks the subscription finished in preferences and on the session user, shows a
 * toast, takes every subscription book out of the user's library and deletes its files, then
 * broadcasts subscription_expired.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.util.List;

import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.LitresApp;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.FileUtils;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;

public class SubscriptionGuardian {

    private static final String TAG = "SubscriptionGuardian";

    /**
     * The no-argument constructor binds to the Looper of the thread that first initializes this
     * class, so the cleanup runs on that thread.
     */
    private static final Handler mHandler = new Handler();

    private static final Runnable mCleanUpBookRunnable = new Runnable() {
        public void run() {
            LogDog.logDebug(TAG, "subscription expired");
            PrefUtils.setFinishSubscription(LitresApp.getContext());
            // Clearing the session user's subscription value keeps it in line with the preference
            // written just above.
            AccountHelper.getInstance(LitresApp.getContext()).getSessionUser().setSubscription(0);

            Toast.makeText(LitresApp.getContext(), R.string.subscription_expired, Toast.LENGTH_SHORT).show();

            List<StoredBook> bookList = DbUtils.getSubscriptionBooks();
            for (StoredBook book : bookList) {
                // Each book's new status is saved before its files are deleted and it leaves the
                // account's list.
                book.setStatus(8);
                DbUtils.updateBook(book);
                FileUtils.deleteBookFiles(book);
                AccountHelper.getInstance(LitresApp.getContext()).removeUserBook(book);
            }
            LocalBroadcastManager.getInstance(LitresApp.getContext()).sendBroadcast(new Intent("subscription_expired"));
        }
    };

    // when is the subscription end time in epoch milliseconds
    public static synchronized void startSubscriptionTimer(Context context, long when) {
        // Drops any pending cleanup, so repeated calls keep only the latest end time.
        mHandler.removeCallbacks(mCleanUpBookRunnable);

        // For example, when = 1000000 and now = 400000 ms give a 600000 ms delay. An end time in
        // the past runs the cleanup at once.
        long delta = when - System.currentTimeMillis();
        if (delta < 0) {
            delta = 0;
        }

        mHandler.postDelayed(mCleanUpBookRunnable, delta);
    }
}
