/*
 * Refreshes the session user's balance from the server, saves the user to the database and reports
 * to a listener. If the server throws LoginException, the task logs in again with the credentials
 * stored in the database, and a successful retry counts as success. Connection errors, or a second
 * login failure (which also logs the user out), cancel the task so the listener's onFail receives
 * the exception.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.content.Context;
import android.os.AsyncTask;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.entities.SessionUser;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.LoginException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.client.entitys.StoredUser;
import ru.calvovel.android.flybook.client.entitys.UserLogin;
import ru.calvovel.android.flybook.ui.utils.DbUtils;

public class UpdateUserBalanceAsync extends AsyncTask<Void, Void, Void> {
	
	private Context context;
	private OnUpdateCompleteListener onUpdateListener;
	
	/**
	 * Set before each cancel(false) and passed to onFail; it stays null on success.
	 */
	private Exception errorException;
	
	public UpdateUserBalanceAsync(Context context, OnUpdateCompleteListener onUpdateListener) {
		this.context = context;
		this.onUpdateListener = onUpdateListener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			double balance = CatalitClient.getInstance().getUserBalance(context, AccountHelper.getInstance(context).getSessionUser().getSid());
        	SessionUser user = AccountHelper.getInstance(context).getSessionUser();
        	user.setBalance(balance);
			DbUtils.updateUser(new StoredUser(user));		
		} catch (LitresConnectionException e) {
			errorException = e;
			cancel(false);
		} catch (LoginException e) {
			// Session expired: log in again with the stored credentials
			try {
				StoredUser dbUser = DbUtils.getUser();
				UserLogin login = AccountHelper.compareDbUser(dbUser);
				// When this call returns normally the task ends without cancelling, so onSuccess
				// runs.
				AccountHelper.getInstance(context).tryAuthenticate(context, login.getLogin(), login.getPassword());
				AccountHelper.getInstance(context).getSessionUser().getBalance();	
			} catch (LitresConnectionException ex) {
				errorException = ex;
				cancel(false);
			} catch (LoginException ex) {
				// The stored credentials no longer work, so the session is ended before the
				// failure is reported.
				AccountHelper.getInstance(context).logout();
				errorException = ex;
				cancel(false);
			}
		}
		return null;
	}

	@Override
	protected void onCancelled() {
		onUpdateListener.onFail(errorException);
	}

	@Override
	protected void onPostExecute(Void param) {
		onUpdateListener.onSuccess();
	}

	public interface OnUpdateCompleteListener {
		public void onSuccess();
		public void onFail(Exception e);
	}
	
}
