/*
 * Loads a book by id from the catalog client and wraps it in a StoredBook. It sends the result in
 * a local broadcast for the book card, behind a non-cancelable progress dialog. Success and
 * failure use the same broadcast action: success puts the book under "book", while failure shows a
 * toast with errorMessage and puts true under "book_card_load_fail". A null book and a connection
 * error both end in cancellation.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.entities.Book;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.RobotHost;
import ru.calvovel.android.flybook.client.entitys.StoredBook;

public class GetBookAsyncTask extends AsyncTask<Void, Void, StoredBook> {
	private Context context;
	private String errorMessage;
	private long bookId;
	/**
	 * Created in onPreExecute and dismissed in both onPostExecute and onCancelled, so either
	 * ending closes it.
	 */
	ProgressDialog progressDialog;

	public GetBookAsyncTask(long bookId, Context context) {
		this.bookId = bookId;
		this.context = context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(context.getString(R.string.loading));
		progressDialog.show();
        // Runs on the UI thread before doInBackground starts, so it completes before the book
        // request is made.
        RobotHost.updateHost();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected StoredBook doInBackground(Void... param) {
		try {
			Book book = CatalitClient.getInstance().getBook(context, bookId);
			if (book != null)
				return new StoredBook(book);
			errorMessage = context.getString(R.string.no_book_exc);
			cancel(false);
		} catch (LitresConnectionException e) {
			errorMessage = e.getMessage();
			cancel(false);
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {
		progressDialog.dismiss();
		Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
		// Receivers tell failure from success by this boolean extra, because both broadcasts share
		// one action.
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent("ru.calvovel.android.flybook.book_card")
						.putExtra("book_card_load_fail", true));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(StoredBook result) {
		progressDialog.dismiss();
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent("ru.calvovel.android.flybook.book_card").putExtra(
						"book", result));
	}

}
