/*
 * Lazily created singleton that picks a download task for a book and announces the request on the
 * app-local broadcast bus. downloadBook uses the subscription task when Utils reports a
 * subscription book, and otherwise chooses by type, text or PDF. downloadTrialBook chooses by type
 * only. In both methods the broadcast is sent after the choice, even when the type matches neither
 * branch and no task is started.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class BookDownloadManager {
    
    public static final String BOOK_DOWNLOAD_REQ_ACTION     = "ru.calvovel.android.flybook.loadBookReq";
    public static final String PREVIEW_DOWNLOAD_REQ_ACTION  = "ru.calvovel.android.flybook.loadTrialBookReq";

    public static final String LITRES_ROOT = "/Litres";
    public static final String READ_PATH = "/Read";


    private static BookDownloadManager instance = null;
    
    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static BookDownloadManager getInstance() {
        if (instance == null) {
            instance = new BookDownloadManager();
        }
        return instance;
    }
    
    public void downloadBook(StoredBook book, Context context) {
        // The subscription check comes first, so a subscription book uses the subscription task
        // whatever its type.
        if (Utils.isSubscriptionBook(context, book)) {
            new DownloadBookSubscriptionAsync(book, context).execute();
        } else if (book.getType() == StoredBook.TYPE_TEXT) {
            new DownloadBookFullAsync(book, context).execute();
        } else if (book.getType() == StoredBook.TYPE_PDF) {
            new DownloadBookPdfAsync(book, context).execute();
        }
        
        sendDownloadBookBroadcast(BOOK_DOWNLOAD_REQ_ACTION, book, context);
    }
    
    public void downloadTrialBook(StoredBook book, Context context) {
        if (book.getType() == StoredBook.TYPE_TEXT) {
            new DownloadBookTrialAsync(book, context).execute();
        } else if (book.getType() == StoredBook.TYPE_PDF) {
            new DownloadBookPdfTrialAsyncTask(book, context).execute();
        }
        
        sendDownloadBookBroadcast(PREVIEW_DOWNLOAD_REQ_ACTION, book, context);

    }
    
    /**
     * Receivers find the book under the extra key "book"; LocalBroadcastManager delivers only to
     * receivers registered inside this app's process.
     */
    private void sendDownloadBookBroadcast(String action, StoredBook book, Context context){
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("book", book);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
}
