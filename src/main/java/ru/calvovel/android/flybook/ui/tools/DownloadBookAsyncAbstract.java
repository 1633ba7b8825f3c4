/*
 * Downloads a book's file streams on a background thread into local storage while a horizontal
 * progress dialog shows how far the current stream has got. Subclasses decide which streams exist
 * through hasNextStream and getNextStream, where each file goes through openOutputStreamForBook,
 * and what happens on success through onDownloaded. Byte counts reach the dialog indirectly: the
 * read loop stores them in a DownloadProgressUpdateTimer, whose ticks on the main thread call
 * setProgress, which publishes them to onProgressUpdate. A cancel from the dialog button or from
 * an error ends in onCancelled, which deletes the written files and reports the failure; otherwise
 * onPostExecute saves the book and opens it.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ru.calvovel.android.catalit.client.BookStreamHolder;
import ru.calvovel.android.catalit.client.exceptions.BookDownloadException;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.LoginException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.client.entitys.StoredBookMedia;
import ru.calvovel.android.flybook.client.entitys.StoredUser;
import ru.calvovel.android.flybook.client.entitys.UserLogin;
import ru.calvovel.android.flybook.ui.MyBooksListFragment;
import ru.calvovel.android.flybook.ui.utils.CryptoException;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.FileUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

public abstract class DownloadBookAsyncAbstract extends AsyncTask<Void, Integer, Void>{
	/**
	 * Upper bound on each read; the last read of a stream is shrunk to the bytes still declared,
	 * so a 12,000-byte stream is read as 5120, 5120, then 1760 bytes.
	 */
	private static final int DOWNLOAD_PART = 1024 * 5; //5 kB;
	protected Context context;
	protected String errorMessage;
	protected StoredBook storedBook;
	protected ProgressDialog progressDialog;
	/**
	 * Set only by the dialog's cancel button; it stops the read loop, hides further progress
	 * updates and makes onCancelled take the quiet onDownloadCancel path instead of the error
	 * toast.
	 */
	protected boolean downloadCancelled;
	private DownloadProgressUpdateTimer timer;
	/**
	 * Used as both the countdown length and the tick interval, so each countdown gives about one
	 * tick before onFinish restarts it.
	 */
	private static final int PROGRESS_UPDATE_PERIOD = 200;
	private static final String TAG = "DownloadBookAsyncAbstract";
	public DownloadBookAsyncAbstract(StoredBook book, Context context){
		this.storedBook = book;
		this.context = context;
	}
	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(R.string.loading);
		progressDialog.setCanceledOnTouchOutside(false);
		// cancel(false) does not interrupt the worker thread, so the flag set next is what breaks
		// the byte loop.
		progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancel(false);
				downloadCancelled = true;
				progressDialog.dismiss();
			}
		});
		progressDialog.show();
		// Created and started on the main thread, so its callbacks run there and may touch the
		// dialog.
		timer = new DownloadProgressUpdateTimer(PROGRESS_UPDATE_PERIOD, PROGRESS_UPDATE_PERIOD, this);
		timer.start();
	}
	@Override
	protected Void doInBackground(Void... params) {
		// counted per stream, drives the progress
		double downloadedBytes = 0;
		BookStreamHolder streamHolder = null;
		// A failed or cancelled stream stops the loop before the next stream is fetched.
		while(hasNextStream() && !isCancelled()){
			try {
				streamHolder = getNextStream();
			} catch (LoginException e) {
				//check user login/password
				StoredUser dbUser = DbUtils.getUser();
				UserLogin user;
				try {
					// Re-authenticates with the stored credentials and retries the same stream
					// once; a second login failure logs the user out, and each failure here sets
					// errorMessage so the check below ends the download.
					user = AccountHelper.compareDbUser(dbUser);
					AccountHelper.getInstance(context).tryAuthenticate(context, user.getLogin(), user.getPassword());
					streamHolder = getNextStream();
				} catch (LitresConnectionException e1) {
					errorMessage = e1.getMessage();
				} catch (LoginException e1) {
					AccountHelper.getInstance(context).logout();
					errorMessage = e1.getMessage();
				} catch (BookDownloadException e1) {
					errorMessage = e1.getMessage();
				}
			} catch (Exception e) {
					e.printStackTrace();
					errorMessage =  e.getMessage();
			}
			// errorMessage is never reset, so an error from fetching ends the whole download;
			// cancel(false) routes the result to onCancelled instead of onPostExecute.
			if(errorMessage != null){
				cancel(false);
				break;
			}
			// A null holder from getNextStream skips writing and moves on to the next stream.
			if(streamHolder !=null){
				byte[] buf  ;
				int readBytes;
				OutputStream out = null;
				try {
					// The dialog counts in thousands of bytes: a 2,500,000-byte stream sets the
					// maximum to 2500, and downloadedBytes restarts at zero so each stream fills
					// the bar anew.
					progressDialog.setMax((int) (streamHolder.getLength() / 1000));
					downloadedBytes = 0;
					out = openOutputStreamForBook(streamHolder.getFilename());
					
					// Reads never ask for bytes past the declared length; the loop also ends as
					// soon as the cancel button sets downloadCancelled.
					while(!downloadCancelled){
						if(streamHolder.getLength() - downloadedBytes > DOWNLOAD_PART){
							buf = new byte[DOWNLOAD_PART];
						}
						else{
							buf = new byte[(int) (streamHolder.getLength() - downloadedBytes)];
						}
						readBytes = streamHolder.read(buf);
						// An empty buffer, once the declared length is in, reads 0.
						if(readBytes <= 0){
							break;
						}
						out.write(buf, 0, readBytes);
						// Only the timer's stored value changes here, and the dialog sees it on
						// the next tick; the value is taken before this read is added, so it
						// trails by one chunk.
						timer.setProgress((int)downloadedBytes/1000);
						downloadedBytes += readBytes;
					}
				} catch(CryptoException e){
					errorMessage = context.getString(R.string.crypto_error);
					cancel(false);
				} catch (Exception e) {
					e.printStackTrace();
					errorMessage = e.getMessage();
					cancel(false);
				}finally {
					try {
						streamHolder.getInputStream().close();
						if(out != null){
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
						errorMessage = e.getMessage();
						cancel(false);
					}
				}
			}
		}
		return null;
	}
	protected abstract BookStreamHolder getNextStream() throws LitresConnectionException, BookDownloadException, LoginException;
	@Override
	protected void onProgressUpdate(Integer... values) {
		if(!downloadCancelled){
			progressDialog.setProgress(values[0]);
		}
	}
	
	@Override
	protected void onCancelled() {
		timer.cancel();
		progressDialog.dismiss();
		
		FileUtils.deleteFile(storedBook.getPath());
		
		for(StoredBookMedia media :storedBook.getBookMedia()){
			FileUtils.deleteFile(media.getPath());
		}
		AccountHelper.getInstance(context).getDownloadingPreview().remove(storedBook);
		AccountHelper.getInstance(context).getDownloadingBooks().remove(storedBook);
		if(downloadCancelled){
			onDownloadCancel();
		}else{
			if(errorMessage == null || "".equals(errorMessage)){
				errorMessage = context.getString(R.string.file_download_error);
			}
			Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("book_download_fail"));
	}
	
	@Override
	protected void onPostExecute(Void result) {
		progressDialog.dismiss();
		onDownloaded();
		DbUtils.saveBook(storedBook);
		AccountHelper.getInstance(context).addUserBook(storedBook);
		MyBooksListFragment.startBookViewActivity(context, storedBook);
	}
	/**
	 * Keeps only the last path segment of the server filename and falls back to the hub id for
	 * null, empty, "." or "..", so "a/b/book.txt" becomes "book.txt"; external storage is used
	 * when mounted, else the app's private files directory, and the path is set on storedBook
	 * before the file is opened so onCancelled can delete it.
	 */
	protected OutputStream openOutputStreamForBook(String filename) throws FileNotFoundException, CryptoException{
		OutputStream out;
		if(filename != null){
			filename = new File(filename).getName();
		}
		if(filename == null || filename.length() == 0 || ".".equals(filename) || "..".equals(filename)){
			filename = String.valueOf(storedBook.getHubId());
		}
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){

			storedBook.setPath(getAppBookPath() + "/" + filename);
			out = new FileOutputStream(storedBook.getPath());
		}else{
			storedBook.setPath(context.getFilesDir().getAbsolutePath() + "/" + filename);
			out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		}
		return out;
	}
	protected String getAppBookPath(){
		// Builds the folder from the external storage root and the two BookDownloadManager
		// constants, creating any missing parent folders.
		String directoryPath = Environment.getExternalStorageDirectory().getPath() + BookDownloadManager.LITRES_ROOT + BookDownloadManager.READ_PATH;
		File directory = new File(directoryPath);
		if(!directory.exists()){
			directory.mkdirs();
		}
		return  directory.getPath();
	}
	protected Intent buildBroadcastIntent(){
		Intent intent = new Intent();
		intent.setAction("book_download");
		intent.putExtra("book", storedBook);
		return intent;
	}

	/**
	 * Called from the timer on the main thread; publishProgress hands the value to
	 * onProgressUpdate.
	 */
	public void setProgress(int progress){
		this.publishProgress(progress);
	}
	protected abstract void onDownloaded();
	protected abstract boolean hasNextStream();
	protected void onDownloadCancel(){};
	/**
	 * Broadcasts the book under get_free_book only when Utils.isFreeBook accepts it; some
	 * subclasses call this after success or a user cancel.
	 */
	protected void sendFreeBookBroadCast(){
		if (Utils.isFreeBook(storedBook)){
			Intent intent = new Intent("get_free_book");
			intent.putExtra("book", storedBook);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}
}
