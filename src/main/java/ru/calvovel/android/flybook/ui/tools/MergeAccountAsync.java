/*
 * Merges the account held in mergeUser into the account identified by login and password. On the
 * worker thread it logs in with those credentials, merges, and then logs out the local account.
 * Back on the main thread it either logs in locally again with the new sid and reports onSuccess,
 * or, if any step threw, reports onFail with that exception's message. A non-cancelable progress
 * dialog covers the run and is dismissed on both paths.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.entities.SessionUser;
import ru.calvovel.android.catalit.client.exceptions.AccountMergeException;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.LoginException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;

public class MergeAccountAsync extends AsyncTask<Void, Void, SessionUser> {

    /**
     * onSuccess is called from onPostExecute and onFail from onCancelled, both on the main thread.
     */
    public interface OnMergeAccountListener {
        public void onSuccess(SessionUser user);
        public void onFail(String errorMessage);
    }

    private Context context;
    private ProgressDialog progressDialog;
    private SessionUser mergeUser;
    private OnMergeAccountListener mergeListener;
    /**
     * errorMessage is written on the worker thread just before cancel(false) and read in
     * onCancelled; it stays null on success.
     */
    private String login, password, errorMessage;

    public MergeAccountAsync(Context context, SessionUser mergeUser, String login,
                             String password, OnMergeAccountListener mergeListener) {
        this.context = context;
        this.mergeUser = mergeUser;
        this.login = login;
        this.password = password;
        this.mergeListener = mergeListener;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getString(R.string.loading));
        progressDialog.show();
    }

    @Override
    protected SessionUser doInBackground(Void... params) {
        SessionUser sessionUser = null;
        try {
            // Logging in first supplies the sid that mergeUsers needs. If login throws, the merge
            // and the local logout are both skipped.
            sessionUser = CatalitClient.getInstance().login(context, login, password, "");
            CatalitClient.getInstance().mergeUsers(context, sessionUser.getSid(),
                    mergeUser.getLogin(), mergeUser.getPassword());
            // The local logout happens only after the server login and the merge have succeeded.
            AccountHelper.getInstance(context).logout();
        } catch (LitresConnectionException e) {
            errorMessage = e.getMessage();
            // Because of cancel(false), onPostExecute runs only when the login, the merge and the
            // local logout all completed.
            cancel(false);
        } catch (LoginException e) {
            errorMessage = e.getMessage();
            cancel(false);
        } catch (AccountMergeException e) {
            errorMessage = e.getMessage();
            cancel(false);
        }
        return sessionUser;
    }

    @Override
    protected void onPostExecute(SessionUser sessionUser) {
        progressDialog.dismiss();
        Toast.makeText(context, R.string.login_merge_success, Toast.LENGTH_SHORT).show();
        // The local login is stored with the sid from this task's server login, replacing the
        // session dropped by the logout in doInBackground.
        AccountHelper.getInstance(context).login(context, login, password, sessionUser.getSid());
        mergeListener.onSuccess(sessionUser);
    }

    @Override
    protected void onCancelled() {
        progressDialog.dismiss();
        mergeListener.onFail(errorMessage);
    }

}
