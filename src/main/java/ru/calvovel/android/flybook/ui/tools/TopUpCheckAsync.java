/*
 * Polls the state of a balance top-up order every 5 seconds for up to 300 seconds and, on success,
 * writes the returned account balance into the session user. A pending state keeps the polling
 * going. Unknown or failed states, a timeout and connection errors each set a message and cancel
 * the task, so onCancelled shows that message as a toast and onPostExecute does not run. The class
 * is abstract, so callers use a subclass, which can reach the protected context.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Toast;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.entities.SessionUser;
import ru.calvovel.android.catalit.client.entities.TopUpState;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;

public abstract class TopUpCheckAsync extends AsyncTask<Void, Void, Double> {

	private static final int CHECK_INTERVAL = 5;
	private static final int MAX_TIME = 5*60;
	
	protected Context context;
	private String orderId;
	private SessionUser user;
	
	private int count;
	private String errorMessage;
	
	public TopUpCheckAsync(Context context, String orderId) {
		this.context = context;
		this.orderId = orderId;
	}

	@Override
	protected void onPreExecute() {
		count = 0;
		// Taken on the UI thread, so onPostExecute updates the same session user object that was
		// current when the task started.
		user = AccountHelper.getInstance(context).getSessionUser();
	}

	@Override
	protected Double doInBackground(Void... params) {
		SystemClock.sleep(1000);
		TopUpState state = checkStatus();
		// Any status other than pending, unknown or failed counts as success, and its account
		// value goes to onPostExecute.
		if ("unknown".equals(state.status)) {
			errorMessage = context.getString(R.string.top_up_status_unknown);
			cancel(false);
		} else if ("failed".equals(state.status)) {
			errorMessage = context.getString(R.string.top_up_status_declined);
			cancel(false);
		}
		return state.account;
	}

	@Override
	protected void onPostExecute(Double account) {
		user.setBalance(account);		
	}

	@Override
	protected void onCancelled() {
		if (errorMessage != null) {
			Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
		}
	}
	
	// Polls the top-up state while it is pending, up to MAX_TIME seconds
	private TopUpState checkStatus() {		
		// Every branch assigns state, so a fresh TopUpState comes back after a timeout, an error
		// or an earlier cancel; its values never reach onPostExecute, because the task is
		// cancelled by then.
		TopUpState state;
		if (count < MAX_TIME && !isCancelled()) {
			try {
				state = CatalitClient.getInstance().getTopUpState(context, orderId);
				if ("pending".equals(state.status)) {
					count += CHECK_INTERVAL;
					SystemClock.sleep(CHECK_INTERVAL*1000);
					state = checkStatus();
				}
			} catch (LitresConnectionException e) {
				errorMessage = e.getMessage();
				cancel(false);
				state = new TopUpState();
			}			
		} else if (!isCancelled()) {
			errorMessage = context.getString(R.string.top_up_status_timeout);
			cancel(false);
			state = new TopUpState();
		} else {
			state = new TopUpState();
		}
		return state;
	}
	
}
