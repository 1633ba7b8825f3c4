/*
 * Downloads a subscription book as one encrypted stream by reusing the full-download flow. The
 * output file is wrapped in an AES encrypting stream, the book is requested with the server's
 * current time, and the result is marked as a subscription book. The reading position from a
 * stored preview is carried over and the preview record removed, while the bought record is kept.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.Date;

import ru.calvovel.android.catalit.client.BookStreamHolder;
import ru.calvovel.android.catalit.client.exceptions.BookDownloadException;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.LoginException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.client.ReadCatalitClient;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.utils.AES;
import ru.calvovel.android.flybook.ui.utils.CryptoException;
import ru.calvovel.android.flybook.ui.utils.DbUtils;

public class DownloadBookSubscriptionAsync extends DownloadBookFullAsync {

	public DownloadBookSubscriptionAsync(StoredBook storedBook, Context context) {
		super(storedBook, context);
	}

	@Override
	protected OutputStream openOutputStreamForBook(String filename) throws FileNotFoundException, CryptoException {
		// The parent picks and records the file path; a failure setting up encryption surfaces as
		// CryptoException, which the base loop turns into its crypto error message.
		return AES.encryptOutputStream(super.openOutputStreamForBook(filename));
	}
	@Override
	protected void onDownloaded() {
		StoredBook previewBook = DbUtils.getBook(storedBook.getHubId(), StoredBook.STATUS_PREVIEW_LOADED);
		if(previewBook != null){
			storedBook.setParagraph(previewBook.getParagraph());
			storedBook.setOffset(previewBook.getOffset());
			storedBook.setCurrentPositionTime(previewBook.getCurrentPositionTime());
		}
		storedBook.setStatus(StoredBook.STATUS_SUBSCRIPTION_BOOK);
		DbUtils.deletePreview(storedBook.getHubId());
		LocalBroadcastManager.getInstance(context).sendBroadcast(buildBroadcastIntent().putExtra("book_status", StoredBook.STATUS_SUBSCRIPTION_BOOK));
	}

	@Override
	protected BookStreamHolder getNextStream() throws LitresConnectionException, BookDownloadException, LoginException {
		// Called before the requests so the loop ends after this single attempt even if it fails.
		setNoMoreStream();
		Date serverDate = ReadCatalitClient.getInstance().getServerDate(context);
		String lastDate = "";
		if(serverDate != null){
			// Server time in whole seconds, e.g. 1,234,567 ms becomes "1234"; left as an empty
			// string when no date comes back.
			lastDate = String.valueOf(serverDate.getTime() / 1000);
		}
		return ReadCatalitClient.getInstance().downloadSubscriptionBook(context, 
																		AccountHelper.getInstance(context).getSessionUser().getSid(), 
																		storedBook.getHubId(),
																		lastDate);
	}

}
