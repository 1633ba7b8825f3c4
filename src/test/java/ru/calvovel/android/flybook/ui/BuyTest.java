/*
 * Drives a book card against the hosted test server. A user with a given balance signs in, the
 * card for book 100004 is built from the client's book data, and its full-version button is
 * clicked. With 300 on the balance, the confirm alert's positive button buys the book, and the
 * test checks server ownership, the balance, the download state and the button label. With 100 on
 * the balance, the payment dialog opens instead. A session balance raised to 300 by hand still
 * ends in a refused purchase.
 */
package ru.calvovel.android.flybook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.tools.SetupCatalog;
import ru.calvovel.android.flybook.ui.utils.DbUtils;

/** Job 11: buying a book from the balance on its card, and the not-enough-money paths. */
public class BuyTest extends HostedTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Order matters: catalog setup and the login each settle before the book is fetched through
     * CatalitClient. The card is built with setup() so that its views exist when the caller clicks
     * them.
     */
    private BookActivity login(String login, double balance, long hub) throws Exception {
        SetupCatalog.setup(ctx); // what the first start does: site 1
        settle();
        server().addUser(login, "pw", null, balance);
        AccountHelper.getInstance(ctx).login(ctx, login, "pw", "");
        settle();
        StoredBook book = new StoredBook(CatalitClient.getInstance().getBook(ctx, hub));
        BookActivity card = Robolectric.buildActivity(BookActivity.class,
                new Intent(ctx, BookActivity.class).putExtra("book", book).putExtra("title", book.getTitle())).setup().get();
        settle();
        return card;
    }

    @Test
    public void buysFromTheBalanceAndDownloads() throws Exception {
        BookActivity card = login("buyer1", 300, 100004);
        Button action = (Button) card.findViewById(R.id.book_action_full_but);
        action.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertTrue(server().ownsBook("buyer1", 100004));
        // The balance starts at 300 and ends at 51, so the test expects the purchase to take 249.
        assertEquals(51, server().getBalance("buyer1"), 0.001);
        assertTrue(DbUtils.isDownloaded(100004L));
        // After the purchase, the same button carries the read label.
        assertEquals(card.getString(R.string.read), action.getText().toString());
    }

    @Test
    public void notEnoughMoneyOffersPaymentsAndServerRefusalBuysNothing() throws Exception {
        // 100 is below the 249 the first test takes for this book, so the click opens the payment
        // dialog rather than the confirm alert.
        BookActivity card = login("buyer2", 100, 100004);
        Button action = (Button) card.findViewById(R.id.book_action_full_but);
        action.performClick();
        Dialog payment = ShadowDialog.getLatestDialog();
        assertEquals("Ember Crown", ((TextView) payment.findViewById(R.id.payment_book_title)).getText().toString());
        assertTrue(payment.findViewById(R.id.payment_credit_card_button).isShown());
        payment.dismiss();

        // the session still says 300, the server has 100: the server's refusal is the answer
        AccountHelper.getInstance(ctx).getSessionUser().setBalance(300d);
        // Only the session balance was raised, so the local check now lets this click reach the
        // confirm alert and send the purchase.
        action.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Nothing changed after the refusal: no ownership, no local bought mark, the balance is
        // still 100, and the button is enabled again for another try.
        assertFalse(server().ownsBook("buyer2", 100004));
        assertFalse(DbUtils.isBought(100004L));
        assertEquals(100, server().getBalance("buyer2"), 0.001);
        assertTrue(action.isEnabled());
    }
}
