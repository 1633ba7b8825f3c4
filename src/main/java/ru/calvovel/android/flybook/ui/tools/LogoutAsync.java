/*
 * Logs the user out. Under a non-cancelable progress dialog, the worker thread first deletes books
 * that were not loaded. Then, on the main thread, it stops the account update task and wipes user
 * preferences, the cache, the remembered user and the stored users. Finally it broadcasts the
 * logout action locally and deletes the saved credentials.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class LogoutAsync extends AsyncTask<Void, Void, Void> {

    private Context context;
    private ProgressDialog progressDialog;

    public LogoutAsync(Context context) {
        this.context = context;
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
        DbUtils.deleteNotLoadedBooks();
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        progressDialog.dismiss();

        AccountHelper.getInstance(context).cancelUpdateTask();
        PrefUtils.clearUserPrefs(context);
        AccountHelper.getInstance(context).clearAllCache();
        AccountHelper.getInstance(context).forgetUser();
        DbUtils.deleteAllUsers();

        // LocalBroadcastManager dispatches on the main thread after this method returns, so
        // receivers run only after Utils.deleteCredentials below has also run.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ru.calvovel.android.flybook.logout"));
        Utils.deleteCredentials();
    }

}
