/*
 * Checks the partner collection's free quota against the shared server. tap builds a BookActivity
 * for a catalog book with the prefer-partner flag, expects the free label on its main button,
 * clicks it, and returns the dialog that appears. The test logs in a new user and claims two books
 * free, checking ownership on the server and the local download. A third book must then offer only
 * purchase.
 */
package ru.calvovel.android.flybook.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.BookActivity;
import ru.calvovel.android.flybook.ui.utils.DbUtils;

/** Job 18: the partner's limited collection gives books free while items are left, then only sells them. */
public class PartnerTest extends HostedTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Opens the card from the partner collection and taps its button; returns the payment choice shown. */
    private Dialog tap(long hub) throws Exception {
        // Wraps the server's book record in a StoredBook, the form BookActivity takes as its
        // "book" extra.
        StoredBook book = new StoredBook(CatalitClient.getInstance().getBook(ctx, hub));
        BookActivity card = Robolectric.buildActivity(BookActivity.class, new Intent(ctx, BookActivity.class)
                .putExtra("book", book).putExtra(BookActivity.EXTRA_KEY_PREFER_PARTNER_BOOK, true)).setup().get();
        settle();
        TextView action = (TextView) card.findViewById(R.id.book_action_full_but);
        // The button reads as free even for the third book; only the dialog it opens changes.
        assertEquals(card.getString(R.string.book_free), action.getText().toString());
        action.performClick();
        settle();
        // Returns whatever dialog was shown last, so it relies on the click having opened one.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void limitedCollectionIsFreeWhileItemsAreLeftThenOnlyForSale() throws Exception {
        settle();
        server().addUser("partner1", "pw", null, 0);
        AccountHelper.getInstance(ctx).login(ctx, "partner1", "pw", "");
        settle();

        for (long hub : new long[]{100005, 100010}) { // the collection gives two books
            Dialog choice = tap(hub);
            assertEquals(View.VISIBLE, choice.findViewById(R.id.free_button).getVisibility());
            choice.findViewById(R.id.free_button).performClick();
            settle();
            assertTrue(server().ownsBook("partner1", hub));
            assertTrue(DbUtils.isDownloaded(hub));
        }

        Dialog choice = tap(100011);
        // With both items used, the free button is gone and the payment title switches to the buy
        // text.
        assertEquals(View.GONE, choice.findViewById(R.id.free_button).getVisibility());
        assertEquals(ctx.getString(R.string.partner_book_selecet_payment_title_buy),
                ((TextView) choice.findViewById(R.id.payment_select_method)).getText().toString());
        choice.findViewById(R.id.buy_button).performClick();
        settle();
        // Clicking buy must not give the book, unlike the free button above.
        assertFalse(server().ownsBook("partner1", 100011));
    }
}
