/*
 * Requests payment processing parameters for the amount summ and the rebill flag while a progress
 * dialog is shown, then hands the response to a listener. getProcessing runs on the worker thread.
 * On a LoginException it re-authenticates with the credentials stored in the database, calls
 * itself again and returns that result. Connection errors and a failed re-login set errorMessage
 * and cancel the task, so onCancelled shows the message as a toast and calls onFail. A failed
 * re-login also logs the user out.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.entities.ProcessingResponse;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.LoginException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredUser;
import ru.calvovel.android.flybook.client.entitys.UserLogin;
import ru.calvovel.android.flybook.ui.utils.DbUtils;

public class GetProcessingParamsAsync extends AsyncTask<Void, Void, ProcessingResponse> {

    private Context context;
    private String errorMessage;
    private ProgressDialog progressDialog;
    /**
     * Amount passed unchanged to getProcessingParams.
     */
    private int summ;
    private boolean rebill;
    /**
     * Must be non-null, because both onPostExecute and onCancelled call it without a check.
     */
    private OnProcessingParamsListener processingParamsListener;

    public GetProcessingParamsAsync(Context context, int summ, boolean rebill, OnProcessingParamsListener processingParamsListener){
        this.context = context;
        this.summ = summ;
        this.rebill = rebill;
        this.processingParamsListener = processingParamsListener;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getString(R.string.loading));
        progressDialog.show();
    }

    @Override
    protected ProcessingResponse doInBackground(Void... voids) {
        // The result is null whenever getProcessing cancelled the task, but onPostExecute is not
        // reached in that case.
        return getProcessing();
    }

    @Override
    protected void onPostExecute(ProcessingResponse response) {
        progressDialog.dismiss();
        processingParamsListener.onSuccess(response);
    }

    @Override
    protected void onCancelled() {
        progressDialog.dismiss();
        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
        processingParamsListener.onFail();
    }

    private ProcessingResponse getProcessing(){
        try {
            // The fourth argument is always false here; only summ and rebill vary per task.
            return CatalitClient.getInstance().getProcessingParams(context,
                        AccountHelper.getInstance(context).getSessionUser().getSid(), summ, false, rebill);
        } catch (LitresConnectionException e) {
            errorMessage = e.getMessage();
            cancel(false);
        } catch (LoginException e){
            try {
                StoredUser user = DbUtils.getUser();
                UserLogin userLogin = AccountHelper.compareDbUser(user);
                AccountHelper.getInstance(context).tryAuthenticate(context, userLogin.getLogin(), userLogin.getPassword());
                // getSessionUser is read again on this call, so the retry picks up any session set
                // by tryAuthenticate.
                return getProcessing();
            } catch (LitresConnectionException e1) {
                errorMessage = e1.getMessage();
                cancel(false);
            } catch (LoginException loginException) {
                errorMessage = loginException.getMessage();
                AccountHelper.getInstance(context).logout();
                cancel(false);
            }
        }
        // Reached only after a cancel call, so this null never reaches the listener.
        return null;
    }

    public interface OnProcessingParamsListener{
        void onSuccess(ProcessingResponse response);
        void onFail();
    }
}
