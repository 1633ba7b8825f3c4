/*
 * Drives push messages through the app end to end against the shared server. push builds a receive
 * broadcast, and deliver sends it as an ordered broadcast, drains the main looper and runs by hand
 * the intent service the receiver started, then fetches the posted notification by id. open and
 * the tests replay a notification's content intent into CatalogActivity and then
 * RedirectorActivity to reach the command's screen. tracked scans the server's push event log.
 * Started activities come off one shared queue, so each step reads them in order and consumes
 * them.
 */
package ru.calvovel.android.flybook.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.ui.AuthorActivity;
import ru.calvovel.android.flybook.ui.BookListActivity;
import ru.calvovel.android.flybook.ui.BookLoadActivity;
import ru.calvovel.android.flybook.ui.CatalogActivity;
import ru.calvovel.android.flybook.ui.CollectionActivity;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;

/** Job 31: push registration, push -> notification -> command screens, dismiss tracking; issue 9 item 13. */
public class PushTest extends HostedTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * act picks the command (b, a, c, s or ad in these tests) and id its target; the title is
     * derived from id, so push("b", "100001", ...) is expected to show the title "Title 100001".
     */
    private static Intent push(String act, String id, String pack) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("act", act).putExtra("id", id)
                .putExtra("title", "Title " + id).putExtra("description", "Text").putExtra("pack", pack);
    }

    /** Broadcasts as the platform does and runs the service the receiver starts; null when none was started. */
    private Notification deliver(Intent broadcast, int type) {
        app.sendOrderedBroadcast(broadcast, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver only starts the service, and Robolectric never runs it, so the test builds
        // it and calls onHandleIntent itself with the same intent.
        Intent service = shadowOf(app).getNextStartedService();
        if (service == null) {
            return null;
        }
        Robolectric.buildService(GcmIntentService.class, service).create().get().onHandleIntent(service);
        // Looks the notification up by the id passed in, for example 1 for book pushes here; the
        // lookup gives null when nothing was posted under that id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(type);
    }

    /** The next started activity of the given class, skipping others (login chain screens). */
    private Intent started(Class<?> cls) {
        // Drains the queue while searching, so any activity started before the match is lost;
        // returns null once the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    /** Opens a notification in the running catalog and follows RedirectorActivity to the command's screen. */
    private Intent open(ActivityController<CatalogActivity> catalog, Notification n) {
        // The catalog receives the saved content intent as a new intent and is expected to start
        // RedirectorActivity, which started() then finds past any login screens.
        catalog.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        Robolectric.buildActivity(RedirectorActivity.class, started(RedirectorActivity.class)).setup();
        settle();
        // Takes the very next started activity, so callers must empty the queue beforehand, as
        // otherCommandsOpenTheirScreens does right after building the catalog.
        return shadowOf(app).getNextStartedActivity();
    }

    private boolean tracked(String pack, int event) {
        for (String e : server().getPushEvents()) {
            // The trailing separator makes the match exact: event 1 for pk-book matches
            // "pk-book|1|..." but not "pk-book|12|...".
            if (e.startsWith(pack + "|" + event + "|")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void registersDeviceOnLogin() {
        server().addUser("push-reg", "pw", "", 0);
        AccountHelper.getInstance(app).login(app, "push-reg", "pw", "");
        settle();
        String uid = String.valueOf(AccountHelper.getInstance(app).getSessionUser().getUserId());
        boolean found = false;
        for (String d : server().getDevices()) {
            // Any stored device entry passes if its second '|' field is 19 and its third is the
            // session user's id, since the server keeps entries from other tests too.
            found |= d.split("\\|")[1].equals("19") && d.split("\\|")[2].equals(uid);
        }
        assertTrue(found);
    }

    @Test
    public void bookPushOpensTheBookOnceAndTracksEvents() {
        PrefUtils.setSite(app, 1); // the app has run before
        Notification n = deliver(push("b", "100001", "pk-book"), 1);
        assertEquals("Title 100001", shadowOf(n).getContentTitle());
        settle();
        // Event 3 is the one checked right after delivery, before the notification is opened.
        assertTrue(tracked("pk-book", 3));

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // The content intent is opened in a fresh catalog, which hands over to RedirectorActivity;
        // the book id string "100001" arrives at BookLoadActivity as the long 100001L.
        ActivityController<CatalogActivity> catalog = Robolectric.buildActivity(CatalogActivity.class, open).setup();
        settle();
        Robolectric.buildActivity(RedirectorActivity.class, started(RedirectorActivity.class)).setup();
        settle();
        Intent book = started(BookLoadActivity.class);
        assertEquals(100001L, book.getLongExtra("book_hub_id_code", 0));
        // Event 2 is logged once the notification has been followed to its screen.
        assertTrue(tracked("pk-book", 2));

        // issue 9 item 13: neither a recreation nor the restart on subscription expiry opens the book again
        catalog.recreate();
        settle();
        assertNull(started(RedirectorActivity.class));
        // The subscription_expired local broadcast makes the app start CatalogActivity again;
        // building it from that intent must not redirect a second time.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("subscription_expired"));
        settle();
        Intent restart = started(CatalogActivity.class);
        Robolectric.buildActivity(CatalogActivity.class, restart).setup();
        settle();
        assertNull(started(RedirectorActivity.class));

        // The delete intent is replayed as a broadcast; deliver is used only to send it and run
        // any service, and its type 0 lookup result is ignored.
        Intent dismissed = shadowOf(n.deleteIntent).getSavedIntent();
        deliver(dismissed, 0);
        settle();
        assertTrue(tracked("pk-book", 1));
    }

    @Test
    public void otherCommandsOpenTheirScreens() {
        ActivityController<CatalogActivity> catalog = Robolectric.buildActivity(CatalogActivity.class).setup();
        settle();
        // Discards what the catalog's own start queued, so each open() call reads only its
        // redirect.
        shadowOf(app).clearNextStartedActivities();

        Intent author = open(catalog, deliver(push("a", "a1", "pk-a"), 2));
        assertEquals(AuthorActivity.class.getName(), author.getComponent().getClassName());
        assertEquals("a1", author.getStringExtra("author_id"));
        Intent collection = open(catalog, deliver(push("c", "4", "pk-c"), 3));
        assertEquals(CollectionActivity.class.getName(), collection.getComponent().getClassName());
        // Ids travel as strings in the push but are read back as int extras: "4" becomes 4 and
        // "301" becomes 301.
        assertEquals(4, collection.getIntExtra("collection", 0));
        Intent series = open(catalog, deliver(push("s", "301", "pk-s"), 5));
        assertEquals(BookListActivity.class.getName(), series.getComponent().getClassName());
        assertEquals(301, series.getIntExtra("sequence", 0));

        // The link command skips the catalog: its content intent goes straight to
        // RedirectorActivity, which must start ACTION_VIEW with the id as the URI and log event 2.
        Notification link = deliver(push("ad", "http://news.example/sale", "pk-ad"), 4);
        Robolectric.buildActivity(RedirectorActivity.class, shadowOf(link.contentIntent).getSavedIntent()).setup();
        settle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://news.example/sale"), view.getData());
        assertTrue(tracked("pk-ad", 2));
    }

    /** A book push with a non-numeric id is dropped and lets the device sleep; an unknown command opens nothing (issue 17). */
    @Test
    public void badPushIdAndUnknownCommandOpenNothing() {
        // Null means either no service was started or no notification was posted under id 1; both
        // count as a dropped push.
        assertNull(deliver(push("b", "abc", "pk-bad"), 1));
        // The newest wake lock must not be left held after the drop.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // An unrecognised command reaching RedirectorActivity must start no activity at all.
        Robolectric.buildActivity(RedirectorActivity.class, new Intent(app, RedirectorActivity.class).putExtra("command", "shop")).setup();
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pushesDroppedWhenNotificationsOff() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settings_key_notifications", false).commit();
        // With notifications turned off, no notification appears and event 3 is never logged for
        // the pack.
        assertNull(deliver(push("b", "100002", "pk-off"), 1));
        assertFalse(tracked("pk-off", 3));
    }
}
