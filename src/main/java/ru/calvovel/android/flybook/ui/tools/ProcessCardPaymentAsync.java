/*
 * Sends a card payment built from processing parameters obtained earlier and maps the server's
 * result code to an outcome. Code 0 hands control to the caller's OnProcessCardListener. Code 6001
 * opens ThreedSecureActivity with the card-check data plus the term URL and order id from the
 * parameters. Every other code picks a localized error shown as a toast. A connection failure
 * cancels the task and shows its message instead.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.entities.CardPaymentResponse;
import ru.calvovel.android.catalit.client.entities.ProcessingResponse;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.ThreedSecureActivity;

public class ProcessCardPaymentAsync extends AsyncTask<Void, Void, CardPaymentResponse> {

    /**
     * Called on the main thread, and only for result code 0.
     */
    public interface OnProcessCardListener {
        public void onSuccess();
    }

    private Activity activity;
    private ProgressDialog progressDialog;
    private StoredBook book;
    private ProcessingResponse processingParams;
    private OnProcessCardListener processCardListener;
    /**
     * Set either by a connection failure in doInBackground or by the code mapping in
     * onPostExecute. It stays null for codes 0 and 6001.
     */
    private String errorMessage;

    public ProcessCardPaymentAsync(Activity context, StoredBook book, ProcessingResponse processingParams,
                                   OnProcessCardListener processCardListener) {
        this.activity = context;
        this.book = book;
        this.processingParams = processingParams;
        this.processCardListener = processCardListener;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(activity.getString(R.string.loading));
        progressDialog.show();
    }

    @Override
    protected CardPaymentResponse doInBackground(Void... voids) {
        CardPaymentResponse paymentResponse = null;

        try {
            paymentResponse = CatalitClient.getInstance().makeCardPayment(activity, processingParams);
        } catch (LitresConnectionException e) {
            errorMessage = e.getMessage();
            cancel(false);
        }
        return paymentResponse;
    }

    @Override
    protected void onPostExecute(CardPaymentResponse paymentResponse) {
        progressDialog.dismiss();

        // A connection failure never reaches this switch, because cancel(false) makes AsyncTask
        // call onCancelled instead.
        switch (paymentResponse.getCode()) {
            case -3:
                errorMessage = activity.getString(R.string.purchase_card_request_error);
                break;

            case -2:
                errorMessage = activity.getString(R.string.purchase_card_protocol_error);
                break;

            case 0:
                processCardListener.onSuccess();
                break;

            case 4004:
                errorMessage = activity.getString(R.string.purchase_card_bad_number);
                break;

            // These four codes share one declined-card message.
            case 4014:
            case 5301:
            case 5411:
            case 6100:
                errorMessage = activity.getString(R.string.purchase_card_declined);
                break;

            case 4017:
                errorMessage = activity.getString(R.string.purchase_card_bad_email);
                break;

            case 6001:
                ThreedSecureActivity.showActivityForResult(activity, paymentResponse.getAscUrl(),
                        paymentResponse.getPaReq(), paymentResponse.getMD(), processingParams.termUrl, processingParams.orderId, book);
                break;

            // Any code not listed above, including other negative codes, falls back to the
            // bad-data message.
            default:
                errorMessage = activity.getString(R.string.purchase_card_bad_data);
                break;
        }

        // A null or empty message shows no toast, which is what happens after success or the
        // hand-off to ThreedSecureActivity.
        if (errorMessage != null && errorMessage.length() > 0) {
            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCancelled() {
        progressDialog.dismiss();
        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
    }

}
