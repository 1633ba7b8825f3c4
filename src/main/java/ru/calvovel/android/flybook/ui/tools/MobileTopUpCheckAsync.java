/*
 * Adds a user-cancelable progress dialog to the top-up check. On success it starts buying and
 * downloading the book and reports the purchase to analytics and AppsFlyer. The order check itself
 * and the context field come from TopUpCheckAsync, and each override calls the parent hook first.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.appsflyer.AppsFlyerLib;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.utils.AnalyticsHelper;

public class MobileTopUpCheckAsync extends TopUpCheckAsync {

    private ProgressDialog progressDialog;
    private StoredBook book;

    public MobileTopUpCheckAsync(Context context, StoredBook book, String orderId) {
        super(context, orderId);
        this.book = book;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(context.getString(R.string.mobile_wait_description));
        // The negative button is the only way to close this dialog. It cancels the task without
        // interrupting it, which leads to onCancelled, where the parent hook runs and the dialog
        // is dismissed.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                context.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel(false);
                        progressDialog.dismiss();
                    }
                });
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Double account) {
        super.onPostExecute(account);
        progressDialog.dismiss();
        new BuyAndDownloadAsyncTask(context, book).execute();

        // The reported price is rounded up to a whole number, so 49.05 is reported as 50.
        long price = (long) Math.ceil(book.getPrice());

        AnalyticsHelper.getInstance(context).trackPurchase(
                "\u041c\u043e\u0431\u0438\u043b\u044c\u043d\u0430\u044f \u043a\u043e\u043c\u043c\u0435\u0440\u0446\u0438\u044f", price);

        AppsFlyerLib.sendTrackingWithEvent(context,
                "\u041c\u043e\u0431\u0438\u043b\u044c\u043d\u0430\u044f \u043a\u043e\u043c\u043c\u0435\u0440\u0446\u0438\u044f",
                String.valueOf(price));
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        progressDialog.dismiss();
    }
}
