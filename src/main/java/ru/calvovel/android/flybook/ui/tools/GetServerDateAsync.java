/*
 * Fetches the server's current date through ReadCatalitClient on a worker thread and passes it to
 * the listener's onGetDate. A connection error is printed and cancels the task, so the listener
 * gets onFail with no details.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Date;

import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.flybook.client.ReadCatalitClient;

public class GetServerDateAsync extends AsyncTask<Void, Void, Date>{

    private Context context;
    private GetServerDateListener dateListener;

    public GetServerDateAsync(Context context, GetServerDateListener dateListener){
        this.context = context;
        this.dateListener = dateListener;
    }

    @Override
    protected Date doInBackground(Void... voids) {
        Date resultDate = null;
        try {
            resultDate = ReadCatalitClient.getInstance().getServerDate(context);
        } catch (LitresConnectionException e) {
            e.printStackTrace();
            // After cancel, the null resultDate is still returned but discarded, because AsyncTask
            // calls onCancelled rather than onPostExecute.
            cancel(false);
        }
        return resultDate;
    }

    @Override
    protected void onPostExecute(Date date) {
        dateListener.onGetDate(date);
    }

    @Override
    protected void onCancelled() {
        dateListener.onFail();
    }

    public interface GetServerDateListener{
        void onGetDate(Date date);
        void onFail();
    }
}
