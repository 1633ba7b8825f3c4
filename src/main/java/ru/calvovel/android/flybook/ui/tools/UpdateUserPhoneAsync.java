/*
 * Sends the given session user's details to the server in the background, with null as the third
 * argument. Each of the three failures prints its stack trace and cancels the task; with no
 * onPostExecute or onCancelled override, the caller learns of neither outcome.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.content.Context;
import android.os.AsyncTask;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.entities.SessionUser;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.LoginException;
import ru.calvovel.android.catalit.client.exceptions.RegistrationException;

public class UpdateUserPhoneAsync extends AsyncTask<Void, Void, Void> {

	private Context context;
	private SessionUser user;
	
	/**
	 * The user object is kept and only read later, on the worker thread.
	 */
	public UpdateUserPhoneAsync(Context context, SessionUser user) {
		this.context = context;
		this.user = user;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			CatalitClient.getInstance().saveUserInfo(context, user, null);
		} catch (LitresConnectionException e) {
			e.printStackTrace();
			cancel(false);
		} catch (RegistrationException e) {
			e.printStackTrace();
			cancel(false);
		} catch (LoginException e) {
			e.printStackTrace();
			cancel(false);
		}
		return null;
	}

	
	
}
