/*
 * Checks AppRater's prompt rules through its shared preferences file, apprater. launched writes
 * the tracked version, the launch count and the first launch time directly. AppRater.rate decides
 * whether to show the dialog and returns true when it does. answer clicks a button in the latest
 * dialog. The tests cover the store intent, the later delay, the never choice, and the reset when
 * the tracked version changes.
 */
package ru.calvovel.android.flybook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.utils.AppRater;
import ru.calvovel.android.flybook.ui.utils.Utils;

/** Job 32: the rate-the-app prompt. */
public class AppRaterTest extends HostedTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences("apprater", 0);

    /** The counters as LitresApp.increment leaves them after some launches of this version. */
    private void launched(int count, long firstLaunchAgo) {
        // Writes the current version name so the counts count for this version;
        // newVersionStartsCountingAgain overwrites it with an older one on purpose.
        prefs.edit().putString("tracking_version", Utils.getVersionName(ctx)).putInt("launch_count", count)
                .putLong("first_launch_date", System.currentTimeMillis() - firstLaunchAgo).commit();
    }

    private static void answer(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    @Test
    public void startPromptsAndRateOpensTheStore() {
        launched(6, 2 * DAY);
        // Here the prompt comes from the catalog's own start, not from a direct rate call.
        CatalogActivity a = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(ctx.getString(R.string.rate_title), shadowOf(dialog).getTitle());
        answer(R.id.rate_now);
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(a).getNextStartedActivity();
        // Rate-now opens the market details page of this package, and afterwards rate returns
        // false.
        assertEquals("market://details?id=" + ctx.getPackageName(), store.getDataString());
        assertFalse(AppRater.rate(a));
        settle();
    }

    @Test
    public void laterWaitsADayAndNeverStops() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // 5 launches over 2 days and 6 launches within half a day both fall short, while 6
        // launches over 2 days prompts, so both a count and an age limit apply.
        launched(5, 2 * DAY);
        assertFalse(AppRater.rate(a));
        launched(6, DAY / 2);
        assertFalse(AppRater.rate(a));

        launched(6, 2 * DAY);
        assertTrue(AppRater.rate(a));
        answer(R.id.rate_later);
        // Later stores a reminder date of now; moving it 2 days back makes rate prompt again,
        // whereas never stops it for good.
        assertFalse(AppRater.rate(a));
        prefs.edit().putLong("reminder_request_date", System.currentTimeMillis() - 2 * DAY).commit();
        assertTrue(AppRater.rate(a));
        answer(R.id.rate_never);
        assertFalse(AppRater.rate(a));
    }

    @Test
    public void newVersionStartsCountingAgain() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        launched(9, 2 * DAY);
        // A stored version of 0.1 differs from the current one, so increment resets the count to 1
        // and clears the decline flag; one launch is too few to prompt.
        prefs.edit().putBoolean("declined_to_rate", true).putString("tracking_version", "0.1").commit();
        AppRater.increment(ctx);
        assertEquals(1, prefs.getInt("launch_count", 0));
        assertFalse(prefs.getBoolean("declined_to_rate", true));
        assertFalse(AppRater.rate(a));
    }
}
