/*
 * Moves an archived book back to the default folder on the server, then, on the UI thread, updates
 * the local status, the account's book lists and any screens listening for broadcasts. A false
 * server reply or a connection error sets errorMessage and cancels the task, so onPostExecute and
 * all its local changes are skipped and onCancelled shows a toast instead. The optional download
 * starts only after the local records are updated.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.util.ArrayList;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.utils.AnalyticsHelper;
import ru.calvovel.android.flybook.ui.utils.DbUtils;

public class RestoreBookAsync extends AsyncTask<Void, Void, Void> {
	
	/**
	 * Sent to the server as the target folder id.
	 */
	private static final int DEFAULT_FOLDER_ID = -1;
	private Context context;
	private StoredBook book;
	private boolean isDownload;
	
	private String errorMessage;
	
	public RestoreBookAsync(Context context, StoredBook book, boolean isDownload) {
		this.isDownload = isDownload;
		this.context = context;
		this.book = book;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			boolean result = CatalitClient.getInstance().moveBookToFolder(context, book.getHubId(), DEFAULT_FOLDER_ID, AccountHelper.getInstance(context).getSessionUser().getSid());
			// A call that completes but reports failure is handled like a connection error.
			if (!result) {
				errorMessage = context.getString(R.string.restore_book_error);
				cancel(false);
			}			
		} catch (LitresConnectionException e) {
			errorMessage = e.getMessage();
			cancel(false);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void param) {
		book.setStatus(StoredBook.STATUS_BOUGHT);
        DbUtils.updateBookStatus(book, StoredBook.STATUS_BOUGHT);
        AccountHelper.getInstance(context).removeArchiveBook(book);
        AccountHelper.getInstance(context).addUserBook(book);
        
		// Two broadcasts: one asks the owned-books list to reload, the other carries a one-element
		// list holding this book under the key books.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("my_books_updated"));
		Intent restoreBookIntent = new Intent("remove_archive_books");
		ArrayList<StoredBook> bookList = new ArrayList<StoredBook>();
		bookList.add(book);
		restoreBookIntent.putParcelableArrayListExtra("books", bookList);
		LocalBroadcastManager.getInstance(context).sendBroadcast(restoreBookIntent);
		
		if (isDownload) BookDownloadManager.getInstance().downloadBook(book,context);
		
		// Records a button click with a fixed label.
		AnalyticsHelper.getInstance(context).sendButtonClick("\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u0438\u0437 \u0430\u0440\u0445\u0438\u0432\u0430");
	}

	@Override
	protected void onCancelled() {
		// An exception without a message leaves errorMessage null or empty, and then no toast is
		// shown.
		if (errorMessage != null && errorMessage.length() > 0) {
			Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
		}
	}
	
}
