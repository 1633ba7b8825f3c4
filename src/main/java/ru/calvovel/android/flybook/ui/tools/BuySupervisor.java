/*
 * Drives a book purchase from an Activity, choosing between getting a session, paying from the
 * balance and an external payment flow. makeBuy first makes sure a session exists. Without one it
 * tries the shared-user login, or else starts auto-user creation, and returns;
 * createAutoUserListener resumes the purchase once creation finishes. With a session, a balance at
 * least equal to the price opens a BuyDialog, whose confirm button starts BuyAndDownloadAsyncTask.
 * Otherwise site 1 shows a payment-choice dialog, and any other site goes straight to in-app
 * payment.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.app.Activity;
import android.content.DialogInterface;

import com.appsflyer.AppsFlyerLib;

import java.util.List;

import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.InappPurchase;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.dialogs.BuyDialog;
import ru.calvovel.android.flybook.ui.dialogs.SelectPaymentDialog;
import ru.calvovel.android.flybook.ui.dialogs.SimpleDialog;
import ru.calvovel.android.flybook.ui.utils.AnalyticsHelper;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;

/**
 * Contains all logic of purchase.
 */

public class BuySupervisor {

    private static final String TAG = "BuySupervisor";

    private Activity context;
    /**
     * Saved by makeBuy so the parameterless auto-user listener can resume with the same book.
     */
    private StoredBook book;

    private CreateAutoUserAsync.OnCreateAutoUserFinishedListener createAutoUserListener = new CreateAutoUserAsync.OnCreateAutoUserFinishedListener() {
        @Override
        public void onCreateAutoUserFinished() {
            // Purchases are looked up by the session user's id and the book's hub id. Any existing
            // in-app purchase record blocks a second purchase and shows a repeat-purchase notice
            // instead.
            List<InappPurchase> purchases = DbUtils.getInappPurchaseList(
                    AccountHelper.getInstance(context).getSessionUser().getUserId().intValue(),
                    book.getHubId()
            );
            if (purchases.isEmpty())
                makeBuy(book);
            else {
                new SimpleDialog(context, context.getString(R.string.inapp_repeat_purchase)).show();
            }

        }
    };

    public BuySupervisor(final Activity context) {
        this.context = context;
    }

    /**
     * Start purchase process
     * 
     * @param book StoredBook object to purchase
     */
    public void makeBuy(final StoredBook book) {

        this.book = book;

        if (!AccountHelper.getInstance(context).isAuthenticated()) {
            if (!AccountHelper.loginAsSharedUser(context, createAutoUserListener))
                new CreateAutoUserAsync(context, createAutoUserListener).execute();
            return;
        }

        // check is there enough money
        if (AccountHelper.getInstance(context).getSessionUser().getBalance() >= book.getPrice()) {
            BuyDialog dialog = new BuyDialog(context, book.getPrice());
            dialog.setOnBuyListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // The price is rounded up for tracking, so 149.5 is reported as 150.
                    long bookPrice = (long) Math.ceil(book.getPrice());
                    AnalyticsHelper.getInstance(context).trackPurchase("Со счёта", bookPrice);
                    AppsFlyerLib.sendTrackingWithEvent(context, "Со счёта", String.valueOf(bookPrice));

                    new BuyAndDownloadAsyncTask(context, book).execute();
                }
            });
            dialog.show();
            return;
        } else {
            int site = PrefUtils.getSite(context);
            if (1 == site)
                new SelectPaymentDialog(context, book).show();
            else
                Payment.start(context, book, Payment.Method.INAPP);
        }
    }
}
