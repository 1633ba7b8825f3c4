/*
 * Fetches author details by id on a worker thread and broadcasts them locally under
 * "author_loaded", with the author as an extra. A null author or a connection failure sets
 * errorMessage and cancels the task. onCancelled then shows the message as a toast and nothing is
 * broadcast.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.entities.Author;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.flybook.R;

public class GetAuthorAsyncTask extends AsyncTask<Void, Void, Author> {
	private Context context;
	private String authorId;
	/**
	 * Set just before each cancel call: either the string resource for missing author info or the
	 * connection exception's message.
	 */
	private String errorMessage;

	public GetAuthorAsyncTask(String authorId, Context context) {
		this.authorId = authorId;
		this.context = context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Author doInBackground(Void... param) {
		try {
			Author author = CatalitClient.getInstance().getAuthor(context, authorId);
			if (author != null)
				return author;
			errorMessage = context.getString(R.string.not_author_info);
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
		Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Author result) {
		// Reached only when doInBackground returned a non-null author, because both paths that
		// return null cancel first.
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent("author_loaded").putExtra("author",
						result));
	}
}
