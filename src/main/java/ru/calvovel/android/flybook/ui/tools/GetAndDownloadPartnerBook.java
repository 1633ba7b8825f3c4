/*
 * Asks the catalog client to issue a subscription book for the session user while a non-cancelable
 * progress dialog is shown, then announces the book locally and starts its download. getBook runs
 * on the worker thread. Any failure is stored in exc and the task cancels itself, so onCancelled
 * shows the stored message in place of the broadcast and the download. A LoginException triggers a
 * re-authentication with the login stored in the database and a retry of the same request.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.exceptions.GetSubscriptionBookException;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.LoginException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.client.entitys.StoredUser;
import ru.calvovel.android.flybook.client.entitys.UserLogin;
import ru.calvovel.android.flybook.ui.utils.DbUtils;

public class GetAndDownloadPartnerBook extends AsyncTask<Void, Void, Void> {
	private Context context;
	private StoredBook book;
	private ProgressDialog progressDialog;
	/**
	 * Failure recorded by getBook before it cancels the task. onCancelled reads its message, so it
	 * is set before each cancel call.
	 */
	private Exception exc;

	public GetAndDownloadPartnerBook(Context context, StoredBook book) {
		this.context = context;
		this.book = book;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(context.getString(R.string.loading));
		progressDialog.show();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Void doInBackground(Void... params) {
		getBook();
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Void result) {
		progressDialog.dismiss();
		// A local broadcast with action "bought_book" carries the book, so receivers in the same
		// process see it before the download starts.
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent("bought_book").putExtra("book", book));
		BookDownloadManager.getInstance().downloadBook(book, context);

	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {
		progressDialog.dismiss();
		Toast.makeText(context, exc.getMessage(), Toast.LENGTH_SHORT).show();
	}

	private void getBook() {
		try {

			CatalitClient.getInstance().getSubscriptionBook(context,
					AccountHelper.getInstance(context).getSessionUser().getSid(), book.getBookId());

		} catch (LitresConnectionException e) {
			exc = e;
			// cancel(false) lets the worker finish normally. AsyncTask then calls onCancelled
			// instead of onPostExecute.
			this.cancel(false);
		} catch (GetSubscriptionBookException e) {
			// A purchase failure whose description starts with this fixed prefix is treated as
			// success: execution falls through and onPostExecute still downloads the book. Any
			// other description, including an empty one, cancels the task.
			if (!TextUtils.isEmpty(e.getDescription())
					&& e.getDescription().startsWith(
							"Вы пытаетесь повторно приобрести книгу")) {
				// book is already owned, go on with the download
			} else {
				exc = e;
				this.cancel(false);
			}
		} catch (LoginException e) {

			try {
				// Re-reads the stored credentials and re-authenticates, then repeats the whole
				// request recursively, so the session id is fetched again for the retry.
				StoredUser user = DbUtils.getUser();
				UserLogin userLogin = AccountHelper.compareDbUser(user);

				AccountHelper.getInstance(context).tryAuthenticate(context, userLogin.getLogin(),
						userLogin.getPassword());
				getBook();
			} catch (LitresConnectionException e1) {
				exc = e1;
				this.cancel(false);
			} catch (LoginException e1) {
				exc = e1;
				// A login failure during re-authentication also clears the session before the task
				// cancels.
				AccountHelper.getInstance(context).logout();
				this.cancel(false);
			}
		}
	}

}
