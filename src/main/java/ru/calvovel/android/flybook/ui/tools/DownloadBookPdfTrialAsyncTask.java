/*
 * Downloads the trial PDF parts of a book, picked from its media by the trial group id, one stream
 * per part, and marks the book as a loaded preview on success. Unlike the full PDF task it sends
 * no session id, names each file after the media item's own filename, and its onDownloaded deletes
 * no database records.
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
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.client.entitys.StoredBookMedia;

public class DownloadBookPdfTrialAsyncTask extends DownloadBookAsyncAbstract {

	private Iterator<StoredBookMedia> bookFilesIterator;
	private StoredBookMedia currentBookMedia;
	private int fileCount;
	public DownloadBookPdfTrialAsyncTask(StoredBook book, Context context) {
		super(book, context);
		List<StoredBookMedia> bookMediaList = book.getBookMedia();
		List<StoredBookMedia> pdfBooks = new LinkedList<StoredBookMedia>();
		for(StoredBookMedia media : bookMediaList){
			if(media.getGroupId() == StoredBookMedia.PDF_BOOK_TRIAL_GROUP_ID){
				pdfBooks.add(media);
				fileCount++;
			}
		}
		bookFilesIterator = pdfBooks.iterator();
	}

	@Override
	protected void onDownloaded() {
		storedBook.setStatus(StoredBook.STATUS_PREVIEW_LOADED);
		LocalBroadcastManager.getInstance(context).sendBroadcast(buildBroadcastIntent().putExtra("book_status", StoredBook.STATUS_PREVIEW_LOADED));
	}
	@Override
	protected BookStreamHolder getNextStream() throws LitresConnectionException, BookDownloadException {
		// No retry flag is kept: this fetch cannot throw LoginException, so the base loop's retry
		// path never runs for it.
		currentBookMedia = bookFilesIterator.next();
		BookStreamHolder streamHolder =  CatalitClient.getInstance().downloadPdfBookTrial(context, currentBookMedia.getMediaId());
		// Overwrites the stream's filename with the media item's, so openOutputStreamForBook names
		// the file after the item.
		streamHolder.setFilename(currentBookMedia.getFilename());
		return streamHolder;
	}
	@Override
	protected boolean hasNextStream() {
		return bookFilesIterator.hasNext();
	}
	@Override
	protected OutputStream openOutputStreamForBook(String filename) throws FileNotFoundException {
		if(filename != null){
			filename = new File(filename).getName();
		}
		if(filename == null || filename.length() == 0 || ".".equals(filename) || "..".equals(filename)){
			filename = String.valueOf(storedBook.getHubId());
		}
		OutputStream out;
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
	protected void onProgressUpdate(Integer... values) {
		// Scaled by the number of trial parts, e.g. 600 with two parts shows 300.
		int progress = values[0]/fileCount;
		if(!downloadCancelled){
			progressDialog.setProgress(progress);
		}
	}
}
