/*
 * Registers a new account in the background behind a non-cancelable progress dialog and reports
 * the outcome to a listener on the UI thread. doInBackground returns the server's result string,
 * and onPostExecute passes it on as the session id. On a registration or connection failure it
 * stores the exception message and cancels itself, so AsyncTask calls onCancelled instead, which
 * hands that message to onFail.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.RegistrationException;
import ru.calvovel.android.flybook.R;

public class RegistrationAsync extends AsyncTask<Void, Void, String> {
	
	private Context context;
	private String login;
	private String password;
	private ProgressDialog progressDialog;
	private OnRegistrationCompleteListener registrationCompleteListener;
	
	/**
	 * Set on the worker thread just before cancel(false) and read in onCancelled; it stays null on
	 * success.
	 */
	private String errorMsg;
	
	public RegistrationAsync(Context context, String login, String password,
							 OnRegistrationCompleteListener listener) {
		this.context = context;
		this.login = login;
		this.password = password;
		registrationCompleteListener = listener;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(context.getString(R.string.loading));
		progressDialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {	
		try {
			// The login is sent both as the second and as the fourth argument.
			return CatalitClient.getInstance().registerUser(context,login,password,login);
		} catch (LitresConnectionException e) {
			errorMsg = e.getMessage();
			cancel(false);
		} catch (RegistrationException e) {
			errorMsg = e.getMessage();
			cancel(false);
		}
		// Only reached after cancel(false), so this empty string never gets to onPostExecute.
		return "";
	}

	@Override
	protected void onPostExecute(String sid) {
		progressDialog.dismiss();	
		registrationCompleteListener.onSuccess(sid);
	}

	@Override
	protected void onCancelled() {
		progressDialog.dismiss();	
		registrationCompleteListener.onFail(errorMsg);
	}

	public interface OnRegistrationCompleteListener {
		public void onSuccess(String sid);
		public void onFail(String errorMessage);
	}
	
}
