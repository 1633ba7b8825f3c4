/*
 * Runs as a subscription device by setting the build's manufacturer and model before anything
 * else. The first test gives a user a subscription ending ten minutes from now and opens one book
 * from the subscription collection and one store book through card(). It then moves the main
 * looper's clock past the end and checks what expiry changes and what it leaves alone. The second
 * test only opens the catalog and expects the device's coupon to log it in and start the greeting
 * screen.
 */
package ru.calvovel.android.flybook.ui.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.BookActivity;
import ru.calvovel.android.flybook.ui.CatalogActivity;
import ru.calvovel.android.flybook.ui.dialogs.SubscriptionGreetingActivity;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;

/** Job 17: a subscription device reads subscription books until the subscription ends (issue 9 items 2 and 3). */
public class SubscriptionTest extends HostedTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Loads the book from the server by hub id and opens its card with it under the book extra;
     * settle lets the card finish before it is used.
     */
    private BookActivity card(long hub) throws Exception {
        StoredBook book = new StoredBook(CatalitClient.getInstance().getBook(ctx, hub));
        BookActivity card = Robolectric.buildActivity(BookActivity.class,
                new Intent(ctx, BookActivity.class).putExtra("book", book)).setup().get();
        settle();
        return card;
    }

    @Test
    public void subscriptionBookDownloadsAndExpiresAtTheEndTime() throws Exception {
        // Set first so every later step sees this device.
        ShadowBuild.setManufacturer("Senkatel");
        ShadowBuild.setModel("SmartBook_T6001");
        settle();
        server().addUser("subscriber1", "pw", null, 0);
        // Ends 10 minutes, 600000 ms, after now.
        server().setSubscription("subscriber1", new Date(System.currentTimeMillis() + Duration.ofMinutes(10).toMillis()));
        AccountHelper.getInstance(ctx).login(ctx, "subscriber1", "pw", "");
        settle();
        assertTrue(PrefUtils.getSubscription(ctx).isValid());

        BookActivity subscribed = card(100003); // in the subscription collection
        TextView action = (TextView) subscribed.findViewById(R.id.book_action_full_but);
        // On a subscription device the collection book offers reading, not a price.
        assertEquals(subscribed.getString(R.string.read), action.getText().toString());
        action.performClick();
        settle();
        // Reading stores it as a subscription book without the server recording a purchase.
        assertTrue(DbUtils.isSubscriptionBook(100003L));
        assertFalse(server().ownsBook("subscriber1", 100003));
        BookActivity bought = card(100004); // a store book: its buy button has nothing to do with the subscription
        // Kept to show the price is unchanged after the subscription ends.
        String price = ((TextView) bought.findViewById(R.id.book_action_full_but)).getText().toString();

        // the end time is epoch milliseconds: nothing happens before it, the clean-up runs at it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertTrue(PrefUtils.getSubscription(ctx).isValid());
        // 2 more minutes makes 11, one minute past the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        settle();
        assertFalse(PrefUtils.getSubscription(ctx).isValid());
        assertEquals(ctx.getString(R.string.subscription_expired), ShadowToast.getTextOfLatestToast());
        assertFalse(DbUtils.isSubscriptionBook(100003L));
        // The same view objects as before are checked, so the open cards update in place.
        assertEquals(View.GONE, action.getVisibility());
        assertEquals(ctx.getString(R.string.book_subscription_expired),
                ((TextView) subscribed.findViewById(R.id.book_subscription)).getText().toString());
        // The store book's button stays visible with the same text.
        TextView buy = (TextView) bought.findViewById(R.id.book_action_full_but);
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals(price, buy.getText().toString());
    }

    @Test
    public void newSubscriptionDeviceActivatesItsCouponAndGreets() {
        ShadowBuild.setManufacturer("Senkatel");
        ShadowBuild.setModel("SmartBook_T6001");
        server().addCoupon("YOUR_COUPON_CODE", 0); // the device's coupon, accepted by this test's own call
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        settle();
        // Other activities may start before the greeting, so the queue is drained until its class
        // appears or the queue is empty.
        Intent greeting = shadowOf(catalog.getApplication()).getNextStartedActivity();
        while (greeting != null && !SubscriptionGreetingActivity.class.getName().equals(greeting.getComponent().getClassName())) {
            greeting = shadowOf(catalog.getApplication()).getNextStartedActivity();
        }
        // A null here means the greeting was never started.
        assertTrue(greeting != null);
        // The test never logs in; the coupon activation did.
        assertTrue(AccountHelper.getInstance(ctx).isAuthenticated());
    }
}
