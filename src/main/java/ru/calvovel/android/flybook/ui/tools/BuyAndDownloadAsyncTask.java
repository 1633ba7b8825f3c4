/*
 * Buys a book through the catalit client in the background behind a non-cancelable progress
 * dialog. On success it tracks the transaction, broadcasts "bought_book" and passes the book to
 * BookDownloadManager for download. Each failure stores its exception in exc and calls
 * cancel(false), so onCancelled runs instead. A LoginException makes buyBook re-authenticate with
 * the user stored in the database and then call itself again.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.exceptions.BuyBookException;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.LoginException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.client.entitys.StoredUser;
import ru.calvovel.android.flybook.client.entitys.UserLogin;
import ru.calvovel.android.flybook.partner.PartnerHelper;
import ru.calvovel.android.flybook.ui.utils.AnalyticsHelper;
import ru.calvovel.android.flybook.ui.utils.DbUtils;

public class BuyAndDownloadAsyncTask extends AsyncTask<Void, Void, Void> {
	
	private Context context;
	private StoredBook book;
	private ProgressDialog progressDialog;	
	/**
	 * Read by onCancelled; every assignment is paired with cancel(false).
	 */
	private Exception exc;

	public BuyAndDownloadAsyncTask(Context context, StoredBook book) {
		this.context = context;
		this.book = book;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);	
		progressDialog.setMessage(context.getString(R.string.loading));
		progressDialog.show();	
		
	}

	@Override
	protected Void doInBackground(Void... params) {
		buyBook();
		return null;
	}

	@Override
	protected void onPostExecute(Void res) {
		// Analytics is recorded only on the success path, because onPostExecute does not run once
		// the task is cancelled.
		AnalyticsHelper.getInstance(context).trackTransactions(book.getHubId(), book.getTitle(), book.getPrice());
		progressDialog.dismiss();

	    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("bought_book").putExtra("book", book));
		BookDownloadManager.getInstance().downloadBook(book, context);
	}

	@Override
	protected void onCancelled() {
		progressDialog.dismiss();
		// Only a BuyBookException with status 1 becomes the NO_MONEY broadcast carrying the book.
		// Any other status, and every other exception, ends in a short toast with the exception's
		// message.
		if(exc instanceof BuyBookException && ((BuyBookException) exc).getStatus() == 1){	
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ru.calvovel.android.flybook.NO_MONEY").putExtra("book", book));
		}else {
			Toast.makeText(context, exc.getMessage(), Toast.LENGTH_SHORT).show();
		}
		
	}

	private void buyBook() {
		try {
			CatalitClient.getInstance().buyBook(context, AccountHelper.getInstance(context).getSessionUser(), book.getHubId(), PartnerHelper.getInstance().getPartnerIdLitres(), Build.MODEL);
		} catch (LitresConnectionException e) {
			exc = e;
			cancel(false);
		} catch (BuyBookException e) {
			exc = e;
			cancel(false);
		} catch (LoginException e) {

			// The nested buyBook call handles its own failures, so these catches cover the
			// database lookup and re-authentication. A LoginException here also logs the account
			// out before cancelling.
			try {

				StoredUser user = DbUtils.getUser();
				UserLogin login = AccountHelper.compareDbUser(user);
				AccountHelper.getInstance(context).tryAuthenticate(context, login.getLogin(), login.getPassword());

				buyBook();

			} catch (LitresConnectionException ex) {
				exc = ex;
				cancel(false);
			} catch (LoginException loginException) {
				exc = loginException;
				AccountHelper.getInstance(context).logout();
				cancel(false);
			}
			
			
		}

	}

}
