/*
 * Drives purchase flows from a book card: the payment dialog, the card form, the 3-D Secure page,
 * the SMS screen and the phone-number screen, all against the hosted server. card() prepares the
 * catalog, a user with zero balance and a BookActivity. choose() presses buy and a dialog button,
 * then returns the screen started for a result. Child screens are built separately, so each test
 * reads a child's result code and intent and hands them back with receiveResult, then settles. The
 * server's ownership and balance records are the final check. In these tests a payment is declined
 * unless setNextPaymentAccepted(true) was set first.
 */
package ru.calvovel.android.flybook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.entities.ProcessingResponse;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.tools.Payment;
import ru.calvovel.android.flybook.ui.tools.SetupCatalog;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;

/** Jobs 12-14: topping up by card (with a saved card and 3-D Secure), by SMS and from the phone account. */
public class TopUpTest extends HostedTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The user starts with a zero balance, so any purchase needs a top-up. The card is built from
     * the server's own book record passed in the "book" extra.
     */
    private BookActivity card(String login, long hub) throws Exception {
        SetupCatalog.setup(ctx); // what the first start does: site 1
        settle();
        server().addUser(login, "pw", null, 0);
        AccountHelper.getInstance(ctx).login(ctx, login, "pw", "");
        settle();
        StoredBook book = new StoredBook(CatalitClient.getInstance().getBook(ctx, hub));
        BookActivity card = Robolectric.buildActivity(BookActivity.class,
                new Intent(ctx, BookActivity.class).putExtra("book", book)).setup().get();
        settle();
        return card;
    }

    /** Clicks a choice of the payment dialog the book's buy button opens; returns the screen started for a result. */
    private ShadowActivity.IntentForResult choose(BookActivity card, int choice) {
        card.findViewById(R.id.book_action_full_but).performClick();
        // The latest dialog is the payment-method dialog that the buy button opened; the given
        // button id picks the method.
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        settle();
        // Consumes the next start-for-result, or gives null if the choice started nothing for a
        // result.
        return shadowOf(card).getNextStartedActivityForResult();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private PurchaseCreditCardActivity cardForm(Intent intent) {
        // Each call builds a fresh form from the intent, so a second call does not reuse the
        // declined form.
        PurchaseCreditCardActivity form = Robolectric.buildActivity(PurchaseCreditCardActivity.class, intent).setup().get();
        settle();
        type(form, R.id.card_holder, "OLGA READER");
        // The four number groups all get "4444", which the saved last digits are later compared
        // with.
        for (int id : new int[]{R.id.card_num_1, R.id.card_num_2, R.id.card_num_3, R.id.card_num_4}) type(form, id, "4444");
        type(form, R.id.card_cvv, "123");
        type(form, R.id.card_email, "card@example.com");
        ((CheckBox) form.findViewById(R.id.card_save_info)).setChecked(true);
        // Submit runs only after the save-card box is ticked, so a successful payment stores the
        // card.
        form.findViewById(R.id.credit_card_submit_btn).performClick();
        settle();
        return form;
    }

    @Test
    public void cardDeclinedThenPaidSavedCardAndThreeDSecure() throws Exception {
        BookActivity card = card("card1", 100004);
        ShadowActivity.IntentForResult start = choose(card, R.id.payment_credit_card_button);
        // The card form is started with its own request code, which the card later receives back
        // with the result.
        assertEquals(PurchaseCreditCardActivity.RC_CARD_PAYMENT, start.requestCode);
        // The form's sum label shows the price of book 100004, 249.
        assertTrue(((TextView) cardForm(start.intent).findViewById(R.id.card_summ_label)).getText().toString().contains("249"));
        assertEquals(card.getString(R.string.purchase_card_declined), ShadowToast.getTextOfLatestToast());
        // The first submit is declined: a toast appears and the user does not own the book.
        assertFalse(server().ownsBook("card1", 100004));

        server().setNextPaymentAccepted(true);
        PurchaseCreditCardActivity form = cardForm(start.intent);
        // The accepted form sets RESULT_OK. Handing its result intent to the card makes the card
        // complete the purchase.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(card).receiveResult(start.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        settle();
        assertTrue(server().ownsBook("card1", 100004));
        // The balance ends at 0: the top-up brought in exactly the price, 249, and the purchase
        // spent it.
        assertEquals(0, server().getBalance("card1"), 0.001);
        // The last group of the card number was saved because save-card was ticked.
        assertEquals("4444", PrefUtils.getCardLastNum(ctx));

        // the card is saved now: the next top-up goes straight to the processor, which declines
        StoredBook next = new StoredBook(CatalitClient.getInstance().getBook(ctx, 100002));
        // After buying, the card opened the reader. The queue is then cleared so the later null
        // check sees only new starts.
        assertEquals(BookViewActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
        shadowOf(card).clearNextStartedActivities();
        // Toasts are reset so the next toast check can only match the one from the saved-card
        // attempt.
        ShadowToast.reset();
        Payment.start(card, next, Payment.Method.CREDIT_CARD);
        settle();
        // With a saved card, no form screen is started; the payment goes straight to the
        // processor.
        assertEquals(null, shadowOf(card).getNextStartedActivity());
        assertEquals(card.getString(R.string.purchase_card_declined), ShadowToast.getTextOfLatestToast());

        // 3-D Secure: only the processor's exact completion page ends it; the order is then checked
        String orderId = CatalitClient.getInstance().getProcessingParams(ctx,
                AccountHelper.getInstance(ctx).getSessionUser().getSid(), 169, false, true).orderId;
        ThreedSecureActivity.showActivityForResult(card, "https://acs.example/", "req", "md", "https://term.example/", orderId, next);
        // The page was started for a result; its intent is taken here and used to build the page.
        ShadowActivity.IntentForResult ds = shadowOf(card).getNextStartedActivityForResult();
        ThreedSecureActivity page = Robolectric.buildActivity(ThreedSecureActivity.class, ds.intent).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webView);
        // A completion path with a query string is not an exact match, so the page must keep
        // running.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://secure.payonlinesystem.com/payment/transaction/auth/3ds/?x=1");
        assertFalse(page.isFinishing());
        // Only the exact completion URL finishes the page, with RESULT_OK and the order id in the
        // "order_id" extra.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://secure.payonlinesystem.com/payment/transaction/auth/3ds/");
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(orderId, shadowOf(page).getResultIntent().getStringExtra("order_id"));
        shadowOf(card).receiveResult(ds.intent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        settle();
        // Given the order id, the card checks the order on the server; the order was declined, so
        // a toast shows and the book is not owned.
        assertEquals(card.getString(R.string.top_up_status_declined), ShadowToast.getTextOfLatestToast());
        assertFalse(server().ownsBook("card1", 100002));
    }

    @Test
    public void savedCardFormKeepsNoCardDetails() throws Exception {
        // Forms are started from a fresh user's card for book 100004, so the first submit is
        // declined and the form stays open.
        Intent start = choose(card("card2", 100004), R.id.payment_credit_card_button).intent;
        Bundle saved = new Bundle();
        cardForm(start).onSaveInstanceState(saved); // declined: the form stays open with the card typed in
        // The form saves its processing params under this key; after a decline they must hold the
        // order id but no card number, expiry or CVV.
        ProcessingResponse params = (ProcessingResponse) saved.getSerializable("ru.calvovel.android.flybook.purchase_credit_card.state.params");
        assertFalse(params.params.containsKey("CardNumber") || params.params.containsKey("CardExpDate") || params.params.containsKey("CardCvv"));
        assertTrue(params.params.containsKey("OrderId"));
        // setup(saved) passes the bundle into creation the way a restart after process death
        // would.
        PurchaseCreditCardActivity again = Robolectric.buildActivity(PurchaseCreditCardActivity.class, start).setup(saved).get();
        // The restored form shows empty card number and CVV fields but keeps the holder name.
        assertEquals("", ((EditText) again.findViewById(R.id.card_num_1)).getText().toString());
        assertEquals("", ((EditText) again.findViewById(R.id.card_cvv)).getText().toString());
        assertEquals("OLGA READER", ((EditText) again.findViewById(R.id.card_holder)).getText().toString());
    }

    @Test
    public void threeDSecurePageComesBackAfterRecreation() {
        // A plain Activity is enough to host the call; only the intent it starts for a result is
        // used.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The order id "1" and an empty StoredBook only fill the intent; nothing here pays.
        ThreedSecureActivity.showActivityForResult(host, "https://acs.example/", "req", "md", "https://term.example/", "1", new StoredBook());
        ActivityController<ThreedSecureActivity> page = Robolectric.buildActivity(ThreedSecureActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup();
        // Records the bank page as the WebView's current history entry; the shadow WebView makes
        // no network load.
        shadowOf((WebView) page.get().findViewById(R.id.webView)).pushEntryToHistory("https://acs.example/"); // the bank's page is shown
        // recreate() destroys the activity and builds it again with saved state, so the URL must
        // come back through that state.
        page.recreate(); // e.g. a rotation
        assertEquals("https://acs.example/", ((WebView) page.get().findViewById(R.id.webView)).getUrl());
    }

    @Test
    public void smsPicksTheSmallestCoveringNumberAndBuysOnceTheBalanceGrows() throws Exception {
        BookActivity card = card("sms1", 100004);
        // Book 100011 is bought by SMS from the card of another book; its price, 79, decides the
        // short number used.
        StoredBook book = new StoredBook(CatalitClient.getInstance().getBook(ctx, 100011)); // 79
        Payment.start(card, book, Payment.Method.SMS);
        ShadowActivity.IntentForResult start = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(PurchaseSmsActivity.RC_SMS_TOP_UP, start.requestCode);
        PurchaseSmsActivity sms = Robolectric.buildActivity(PurchaseSmsActivity.class, start.intent).setup().get();
        settle();
        sms.findViewById(R.id.send_sms_button).performClick();
        // The SMS screen sends through SmsManager; Robolectric records the last message's address,
        // text and sent intent.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5555", sent.getDestinationAddress()); // MTS: 30 is too little, 90 covers 79
        // The message is a fixed prefix followed by the session user's id.
        assertEquals("5001 bk " + AccountHelper.getInstance(ctx).getSessionUser().getUserId(), sent.getText());

        // Sending the sent intent with RESULT_OK reports the SMS as sent, and the screen then
        // finishes.
        sent.getSentIntent().send(ctx, Activity.RESULT_OK, null);
        settle();
        assertTrue(sms.isFinishing());
        // The operator's payment is done by hand on the server before the result reaches the card.
        server().setBalance("sms1", 90); // the operator pays the sum in
        shadowOf(card).receiveResult(start.intent, shadowOf(sms).getResultCode(), shadowOf(sms).getResultIntent());
        settle();
        assertTrue(server().ownsBook("sms1", 100011));
        // The card bought the book from the grown balance: 90 - 79 = 11 left.
        assertEquals(11, server().getBalance("sms1"), 0.001);
    }

    @Test
    public void phoneNumberReachesTheTopUpAsTenDigitsOnBothPaths() throws Exception {
        BookActivity card = card("phone1", 100004);
        ShadowActivity.IntentForResult start = choose(card, R.id.payment_mobile_commerce_button);
        // No number is bound yet, so the mobile choice first opens the phone-number screen.
        assertEquals(EditUserPhoneActivity.class.getName(), start.intent.getComponent().getClassName());
        EditUserPhoneActivity edit = Robolectric.buildActivity(EditUserPhoneActivity.class, start.intent).setup().get();
        type(edit, R.id.user_phone_code, "912");
        // Area code "912" and number "3456789" are typed into separate fields.
        type(edit, R.id.user_phone_num, "3456789");
        ((CheckBox) edit.findViewById(R.id.user_phone_save)).setChecked(true);
        edit.findViewById(R.id.submit_user_phone_btn).performClick();
        settle();
        Intent result = shadowOf(edit).getResultIntent();
        // The result joins them into ten digits, "9123456789", with no country prefix.
        assertEquals("9123456789", result.getStringExtra("phone_number"));
        // The card sends the number to the server; this first order is declined, which the toast
        // shows.
        shadowOf(card).receiveResult(start.intent, Activity.RESULT_OK, result);
        settle();
        // the server took the number (no "incorrect number") and the operator declined the order
        assertEquals(card.getString(R.string.top_up_status_declined), ShadowToast.getTextOfLatestToast());

        // the number is bound now: the direct path sends the same 10 digits, and this time it is paid
        server().setNextPaymentAccepted(true);
        ((Button) card.findViewById(R.id.book_action_full_but)).performClick();
        // Save was ticked, so the number is now bound and this choice pays directly without the
        // phone screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.payment_mobile_commerce_button).performClick();
        settle();
        // no phone screen this time; the bought book opens in the reader
        assertEquals(BookViewActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server().ownsBook("phone1", 100004));
        // The purchase also left the book downloaded in the local database.
        assertTrue(DbUtils.isDownloaded(100004L));
    }
}
