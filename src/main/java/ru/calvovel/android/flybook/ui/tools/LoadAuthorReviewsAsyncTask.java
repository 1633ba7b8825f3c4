/*
 * Fetches an author's reviews from CatalitClient on a worker thread and announces them on the main
 * thread as a local broadcast. The broadcast has action "author_reviews_loaded" and carries the
 * list under the extra "author_reviews". Receivers must register with LocalBroadcastManager for
 * that action to get the list.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.entities.Review;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;

public class LoadAuthorReviewsAsyncTask extends AsyncTask<Void, Void, List<Review>>{
	
	private String authorId;
    private Context context;

    public LoadAuthorReviewsAsyncTask(String authorId, Context context){
    	this.authorId = authorId;
        this.context = context;
    }

    @Override
    protected List<Review> doInBackground(Void... params) {
    	List<Review> reviews = null;
    	try {
			reviews = CatalitClient.getInstance().getReviewListForAuthor(context, authorId );
		} catch (LitresConnectionException e) {
			e.printStackTrace();
			// cancel(false) makes AsyncTask call onCancelled instead of onPostExecute, so a failed
			// fetch sends no broadcast at all.
			cancel(false);
		}	    	
    	return reviews;
    }
    
    @Override
    protected void onPostExecute(List<Review> reviews) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("author_reviews_loaded").putParcelableArrayListExtra("author_reviews", (ArrayList<? extends Parcelable>) reviews));
    }

}
