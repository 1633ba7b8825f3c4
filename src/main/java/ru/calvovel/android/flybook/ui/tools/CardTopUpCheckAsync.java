/*
 * Extends TopUpCheckAsync with a cancelable progress dialog for a card top-up order, and buys the
 * book once the superclass's check completes. On success it stores the card's last digits when the
 * bind-card preference is set. It also marks the session user as able to rebill when digits were
 * supplied, then starts BuyAndDownloadAsyncTask and tracks the purchase with the price rounded up.
 * Cancelling the dialog cancels the task, and onCancelled then only dismisses the dialog.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.appsflyer.AppsFlyerLib;

import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.utils.AnalyticsHelper;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;

public class CardTopUpCheckAsync extends TopUpCheckAsync {

    private ProgressDialog progressDialog;
    private StoredBook book;
    private String cardLastNum;

    public CardTopUpCheckAsync(Context context, StoredBook book, String orderId, String num) {
        super(context, orderId);
        this.book = book;
        cardLastNum = num;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        // The user can dismiss this dialog, and its cancel listener calls cancel(false), so
        // onPostExecute never starts the purchase.
        progressDialog.setCancelable(true);
        progressDialog.setMessage(context.getString(R.string.loading));
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(false);
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Double account) {
        super.onPostExecute(account);
        progressDialog.dismiss();

        if (PrefUtils.getBindCard(context))
            PrefUtils.setCardLastNum(context, cardLastNum);

        // An empty cardLastNum leaves the rebill flag unchanged, and cardLastNum must be non-null
        // for this length check.
        if (!AccountHelper.getInstance(context).getSessionUser().isCanRebill() && cardLastNum.length() > 0)
            AccountHelper.getInstance(context).getSessionUser().setCanRebill(true);

        new BuyAndDownloadAsyncTask(context, book).execute();
        long bookPrice = (long) Math.ceil(book.getPrice());
        AnalyticsHelper.getInstance(context).trackPurchase("Кредитная карта", bookPrice);
        AppsFlyerLib.sendTrackingWithEvent(context, "Кредитная карта", String.valueOf(bookPrice));
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        progressDialog.dismiss();
    }

}
