/*
 * Asks the catalit client, using the session user's sid, whether the given hub id is among the
 * user's books. It reports the first returned book to the listener, or null when the response is
 * empty. A connection failure keeps its message and cancels the task, so onCancelled shows that
 * message in a toast and the listener is not called.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.entities.Book;
import ru.calvovel.android.catalit.client.entities.BookResponse;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.flybook.AccountHelper;

public class CheckUserBookAsyncTask extends AsyncTask<Void, Void, Book > {
    
    private long bookHubId;
    private Context context;
    private String errorMessage;
    private CheckFinishedListener checkUserBookListener;
    
    public CheckUserBookAsyncTask(Context context, long bookHubId, CheckFinishedListener checkUserBookListener){
        this.bookHubId = bookHubId;
        this.context = context;
        this.checkUserBookListener = checkUserBookListener;
    }
    
    
    @Override
    protected Book  doInBackground(Void... params) {
        // Stays null when the response holds no books, so the listener must accept null as "not
        // owned".
        Book book = null;
        
        try {
            BookResponse bookResponse = CatalitClient.getInstance().getMyBook(context, AccountHelper.getInstance(context).getSessionUser().getSid(), bookHubId);
            if(!bookResponse.isEmpty()){
                // Only the first entry of the response is passed on, and any further books are
                // ignored.
                book = bookResponse.getBooks().get(0);
            }
            
        } catch (LitresConnectionException e) {
            errorMessage = e.getMessage();
            cancel(false);
        }
        
        return book;
    }
    
    
    @Override
    protected void onPostExecute(Book result) {
        checkUserBookListener.onCheckUserBookFinishedListener(result);
    }
    
    
    @Override
    protected void onCancelled() {
        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
    }
    
    public interface CheckFinishedListener{
        void onCheckUserBookFinishedListener(Book book);
    }

}
