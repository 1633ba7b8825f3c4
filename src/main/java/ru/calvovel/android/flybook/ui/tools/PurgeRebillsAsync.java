/*
 * Asks the server to purge rebills for the signed-in account. The outcome reaches
 * OnPurgeCompleteListener on the main thread: onSuccess from onPostExecute, onFail from
 * onCancelled. Every failure path calls cancel(false), so the listener hears one of the two.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.content.Context;
import android.os.AsyncTask;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.LoginException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;

public class PurgeRebillsAsync extends AsyncTask<Void, Void, Void> {

    public interface OnPurgeCompleteListener {
        public void onSuccess();
        public void onFail(Exception exception);
    }

    private Context context;
    private OnPurgeCompleteListener onPurgeListener;
    /**
     * Stays null when the task is cancelled because no user is authenticated, so onFail can
     * receive null.
     */
    private Exception errorException;


    public PurgeRebillsAsync(Context context, OnPurgeCompleteListener onPurgeListener){
        this.context = context;
        this.onPurgeListener = onPurgeListener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            if(!AccountHelper.getInstance(context).isAuthenticated()){
                // No server call is made for a signed-out user.
                cancel(false);
            } else {
                boolean purged = CatalitClient.getInstance().purgeRebills(context,
                        AccountHelper.getInstance(context).getSessionUser().getSid());
                // A false reply from the server becomes an Exception carrying the localized
                // purge_rebill_fail text.
                if(!purged) {
                    errorException = new Exception(context.getString(R.string.purge_rebill_fail));
                    cancel(false);
                }

            }
        } catch (LitresConnectionException e) {
            errorException = e;
            cancel(false);
        } catch (LoginException e) {
            errorException = e;
            cancel(false);
        }

        return null;
    }

    @Override
    protected void onCancelled(){
        onPurgeListener.onFail(errorException);
    }

    @Override
    protected void onPostExecute(Void param){
        onPurgeListener.onSuccess();
    }
}
