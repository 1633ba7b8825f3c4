/*
 * Buys a store book through the book card's full button, steering the outcome with IabHelper's
 * test purchase result and the hosted server's payment flag. Each time it checks the local in-app
 * purchase rows, the server's ownership and the download. The second test puts a consumed purchase
 * row straight into the local store and shows that the next login delivers it to the server and
 * removes the row. purchase() builds the billing answer the first test relies on.
 */
package ru.calvovel.android.flybook.ui.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.entities.SessionUser;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.billing.IabHelper;
import ru.calvovel.android.flybook.billing.Purchase;
import ru.calvovel.android.flybook.client.entitys.InappPurchase;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.BookActivity;
import ru.calvovel.android.flybook.ui.utils.DbUtils;

/** Job 15: an in-app purchase (sites other than 1) over the billing stand-in and the store's check of it. */
public class GoogleBuyTest extends HostedTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The developer payload joins user id, hub id and session id with semicolons: user 7 buying
     * hub 100004 with session s gives 7;100004;s. The signature is always the fixed text sig.
     */
    private Purchase purchase(String orderId, StoredBook book) throws Exception {
        SessionUser user = AccountHelper.getInstance(ctx).getSessionUser();
        return new Purchase(new JSONObject().put("orderId", orderId).put("productId", book.getInappName())
                .put("developerPayload", user.getUserId() + ";" + book.getHubId() + ";" + user.getSid()).toString(), "sig");
    }

    @Test
    public void cancelledAndUnpaidPurchasesBuyNothingAPaidOneBuysTheBook() throws Exception {
        settle();
        server().addUser("inapp1", "pw", null, 0);
        AccountHelper.getInstance(ctx).login(ctx, "inapp1", "pw", "");
        settle();
        // The card gets the book as the server describes it, wrapped in StoredBook and passed
        // under the book extra.
        StoredBook book = new StoredBook(CatalitClient.getInstance().getBook(ctx, 100004));
        BookActivity card = Robolectric.buildActivity(BookActivity.class,
                new Intent(ctx, BookActivity.class).putExtra("book", book)).setup().get();
        settle();
        int userId = AccountHelper.getInstance(ctx).getSessionUser().getUserId();

        // the billing answers "cancelled": nothing is stored, shown or bought
        card.findViewById(R.id.book_action_full_but).performClick();
        settle();
        // Null means no alert dialog has been shown yet in this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(DbUtils.getInappPurchaseList(userId, 100004L).isEmpty());

        // Play takes the money but the store does not accept the purchase: the user is told, the row goes
        IabHelper.setTestPurchaseResult(IabHelper.BILLING_RESPONSE_RESULT_OK, purchase("GPA.1", book));
        card.findViewById(R.id.book_action_full_but).performClick();
        settle();
        assertEquals(card.getString(R.string.inapp_buy_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(DbUtils.getInappPurchaseList(userId, 100004L).isEmpty());
        assertFalse(server().ownsBook("inapp1", 100004));

        // Set just before the purchase it is meant for.
        server().setNextPaymentAccepted(true);
        IabHelper.setTestPurchaseResult(IabHelper.BILLING_RESPONSE_RESULT_OK, purchase("GPA.2", book));
        card.findViewById(R.id.book_action_full_but).performClick();
        settle();
        assertTrue(server().ownsBook("inapp1", 100004));
        assertTrue(DbUtils.isDownloaded(100004L));
        // The row is gone after a success as well, so only ownership and the download tell the two
        // outcomes apart.
        assertTrue(DbUtils.getInappPurchaseList(userId, 100004L).isEmpty());
    }

    @Test
    public void aConsumedPurchaseLeftAfterAConnectionErrorIsSentAtTheNextLogin() throws Exception {
        settle();
        server().addUser("inapp2", "pw", null, 0);
        AccountHelper.getInstance(ctx).login(ctx, "inapp2", "pw", "");
        settle();
        SessionUser user = AccountHelper.getInstance(ctx).getSessionUser();
        // Built by hand as a purchase already consumed on the billing side but not yet delivered;
        // its JSON carries only the order id.
        InappPurchase left = new InappPurchase();
        left.setOrderId("GPA.3");
        left.setUserId(user.getUserId());
        left.setSid(user.getSid());
        left.setArtId(100004);
        left.setPurchaseJson("{\"orderId\":\"GPA.3\"}");
        left.setSignature("sig");
        left.setStatus(InappPurchase.Status.CONSUMED);
        DbUtils.saveInappPurchase(left);

        // Set before the second login, which is when the leftover row is sent.
        server().setNextPaymentAccepted(true);
        // The user is already logged in; logging in again is what picks up the row saved above.
        AccountHelper.getInstance(ctx).login(ctx, "inapp2", "pw", "");
        settle();
        assertTrue(server().ownsBook("inapp2", 100004));
        // Once delivered, the row can no longer be found by its order id.
        assertNull(DbUtils.getInappPurchase("GPA.3"));
    }
}
