/*
 * Downloads a bought book as a single stream and, once done, carries over the reading position
 * from any stored preview copy, marks the book fully loaded and removes its preview and bought
 * records.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import ru.calvovel.android.catalit.client.BookStreamHolder;
import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.exceptions.BookDownloadException;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.LoginException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.utils.DbUtils;

public class DownloadBookFullAsync extends DownloadBookAsyncAbstract {
	/**
	 * Cleared on the first fetch, so the base loop asks for a stream once; the retry after a login
	 * error calls getNextStream directly and is not stopped by this flag.
	 */
	private boolean hasNextStream = true;
	private final static String TAG = "DownloadBookFullAsync";
	public DownloadBookFullAsync(StoredBook book, Context context) {
		super(book, context);
	}

	@Override
	protected void onDownloaded() {
		// Copies paragraph, offset and playback position from the preview so reading resumes where
		// the preview left off.
		StoredBook previewBook = DbUtils.getBook(storedBook.getHubId(), StoredBook.STATUS_PREVIEW_LOADED);
		if(previewBook != null){
			storedBook.setParagraph(previewBook.getParagraph());
			storedBook.setOffset(previewBook.getOffset());
			storedBook.setCurrentPositionTime(previewBook.getCurrentPositionTime());
		}
		storedBook.setStatus(StoredBook.STATUS_FULL_LOADED);
		DbUtils.deletePreview(storedBook.getHubId());
		DbUtils.deleteBought(storedBook.getHubId());
		LocalBroadcastManager.getInstance(context).sendBroadcast(buildBroadcastIntent().putExtra("book_status", StoredBook.STATUS_FULL_LOADED));
		sendFreeBookBroadCast();

	}
	@Override
	protected void onDownloadCancel() {
		sendFreeBookBroadCast();
	}
	
	@Override
	protected BookStreamHolder getNextStream() throws LitresConnectionException, BookDownloadException, LoginException {
		// Cleared before the request, so a failed request still ends the loop after one attempt.
		hasNextStream = false;
		return CatalitClient.getInstance().downloadBook(context, AccountHelper.getInstance(context).getSessionUser().getSid(), storedBook.getBookId());

	}

	@Override
	protected boolean hasNextStream() {
		return hasNextStream;
	}
	/**
	 * Lets subclasses that override getNextStream stop the loop the same way.
	 */
	protected void setNoMoreStream(){
		hasNextStream = false;
	}
}
