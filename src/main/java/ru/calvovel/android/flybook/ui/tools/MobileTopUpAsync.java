/*
 * Requests a top-up of the user's mobile account for a book's price. Once the server returns an
 * order id, it hands that id to MobileTopUpCheckAsync, which waits for the payment. Any failure
 * cancels the task and shows the exception message as a toast instead. handleActivityResult is the
 * entry point after the user had to enter a phone number first: it starts this task with the
 * number returned by the edit-phone screen.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.LoginException;
import ru.calvovel.android.catalit.client.exceptions.MobileTopUpException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;

public class MobileTopUpAsync extends AsyncTask<Void, Void, Void>{

    /**
     * Payment opens the phone editor with this request code, and handleActivityResult matches on
     * it.
     */
    public static final int RC_EDIT_PHONE_NUMBER = 11000;

    private Context context;
    private ProgressDialog progressDialog;
    private String sid;
    private String phone;
    private StoredBook book;

    private String orderId;
    private String exceptionMessage;

    public MobileTopUpAsync(Context context, String sid, String phone, StoredBook book) {
        this.context = context;
        this.sid = sid;
        this.phone = phone;
        this.book = book;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getString(R.string.loading));
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Adding 0.9 before truncating rounds up only fractions of at least 0.1: 49.5 gives 50,
        // 49.05 gives 49. Any price below 10, such as 4.0, is raised to 10.
        int price = (int)(book.getPrice() + 0.9);
        if(price < 10) price = 10;
        try {
            orderId = CatalitClient.getInstance().requestMobileTopUp(context, sid, price, phone);
        } catch (LitresConnectionException e) {
            exceptionMessage = e.getMessage();
            cancel(false);
        } catch (LoginException e) {
            exceptionMessage = e.getMessage();
            cancel(false);
        } catch (MobileTopUpException e) {
            exceptionMessage = e.getMessage();
            cancel(false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        progressDialog.dismiss();
        // This is reached only when requestMobileTopUp returned normally, so orderId holds the
        // server's id for the check.
        new MobileTopUpCheckAsync(context, book, orderId).execute();
    }

    @Override
    protected void onCancelled() {
        progressDialog.dismiss();
        Toast.makeText(context, exceptionMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true whenever requestCode is RC_EDIT_PHONE_NUMBER, even when data is null and no
     * task starts, so the caller treats the result as handled. Any other code returns false. The
     * new task uses the current session's sid.
     */
    public static boolean handleActivityResult(Context context, int requestCode, Intent data) {
        if(RC_EDIT_PHONE_NUMBER  == requestCode){
            if(data != null) {
                String phone = data.getStringExtra("phone_number");
                StoredBook book = data.getParcelableExtra("book");
                new MobileTopUpAsync(context,
                        AccountHelper.getInstance(context).getSessionUser().getSid(),
                        phone,
                        book).execute();
            }
            return true;
        }
        return false;
    }
}
