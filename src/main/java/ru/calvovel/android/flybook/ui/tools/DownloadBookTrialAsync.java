/*
 * Downloads a book's trial as a single stream without a session id and marks it as a loaded
 * preview.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import ru.calvovel.android.catalit.client.BookStreamHolder;
import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.exceptions.BookDownloadException;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.flybook.client.entitys.StoredBook;

public class DownloadBookTrialAsync extends DownloadBookAsyncAbstract {
	/**
	 * Cleared on the first request, so only one stream is fetched even if that request fails.
	 */
	boolean hasNextStream = true;
	public DownloadBookTrialAsync(StoredBook book, Context context) {
		super(book, context);
	}

	@Override
	protected void onDownloaded() {
		// Only sets the status and broadcasts it; the base saves the book afterwards.
		storedBook.setStatus(StoredBook.STATUS_PREVIEW_LOADED);
		LocalBroadcastManager.getInstance(context).sendBroadcast(buildBroadcastIntent().putExtra("book_status", StoredBook.STATUS_PREVIEW_LOADED));
	}

	@Override
	protected BookStreamHolder getNextStream() throws LitresConnectionException, BookDownloadException {
		hasNextStream = false;
		return CatalitClient.getInstance().downloadTrialBook(context, storedBook.getHubId());
	}

	@Override
	protected boolean hasNextStream() {
		return hasNextStream;
	}

}
