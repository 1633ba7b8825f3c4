/*
 * Downloads each media item of a book whose group id marks it as a PDF book part, one stream per
 * item, each into its own file. The constructor builds that list once, and getNextStream and
 * hasNextStream share one iterator over it. Each written path is stored on the current media item,
 * where onCancelled later finds and deletes it. Success marks the book fully loaded and removes
 * its preview and bought records.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ru.calvovel.android.catalit.client.BookStreamHolder;
import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.exceptions.BookDownloadException;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.LoginException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.client.entitys.StoredBookMedia;
import ru.calvovel.android.flybook.ui.utils.DbUtils;

public class DownloadBookPdfAsync extends DownloadBookAsyncAbstract {
	private Iterator<StoredBookMedia> bookFilesIterator;
	private StoredBookMedia currentBookMedia;
	/** False while the current file's stream is asked for, so the retry after a login error asks for that file again. */
	private boolean fileFetched = true;
	/**
	 * Number of PDF items found in the constructor; onProgressUpdate divides by it.
	 */
	private int fileCount;
	public DownloadBookPdfAsync(StoredBook book, Context context) {
		super(book, context);
		List<StoredBookMedia> bookMediaList = book.getBookMedia();
		List<StoredBookMedia> pdfBooks = new LinkedList<StoredBookMedia>();
		for(StoredBookMedia media : bookMediaList){
			if(media.getGroupId() == StoredBookMedia.PDF_BOOK_GROUP_ID){
				pdfBooks.add(media);
				fileCount++;
			}
		}
		bookFilesIterator = pdfBooks.iterator();
	}

	@Override
	protected void onDownloaded() {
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
		// next() is reached only through the base loop, which checks hasNextStream first; the
		// login retry finds fileFetched false and reuses currentBookMedia.
		if (fileFetched)
			currentBookMedia = bookFilesIterator.next();
		fileFetched = false;
		BookStreamHolder stream = CatalitClient.getInstance().downloadPdfBook(context, AccountHelper.getInstance(context).getSessionUser().getSid(), currentBookMedia.getMediaId(), storedBook.getHubId());
		fileFetched = true;
		return stream;
	}

	@Override
	protected OutputStream openOutputStreamForBook(String filename) throws FileNotFoundException {
		OutputStream out;
		if(filename != null){
			filename = new File(filename).getName();
		}
		if(filename == null || filename.length() == 0 || ".".equals(filename) || "..".equals(filename)){
			filename = String.valueOf(storedBook.getHubId());
		}
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){

			currentBookMedia.setPath(getAppBookPath() + "/" + filename);
			out = new FileOutputStream(currentBookMedia.getPath());
		}else{
			currentBookMedia.setPath(context.getFilesDir().getAbsolutePath() + "/" + filename);
			out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		}
		return out;
	}
	
	@Override
	protected boolean hasNextStream() {
		return bookFilesIterator.hasNext();
	}
	@Override
	protected void onProgressUpdate(Integer... values) {
		// Integer division by the file count, e.g. 900 with three files shows 300.
		int progress = values[0]/fileCount;
		if(!downloadCancelled){
			progressDialog.setProgress(progress);
		}
	}
}
