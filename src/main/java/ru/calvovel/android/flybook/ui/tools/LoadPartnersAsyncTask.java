/*
 * Does the fetch, the check and the file write on the background thread. PartnerHelper is touched
 * and the broadcast sent only on the main thread, in onPostExecute. The Boolean result tells
 * whether the cache file was replaced.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import ru.calvovel.android.catalit.client.ClientConnection;
import ru.calvovel.android.catalit.client.LitresRequest;
import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.catalit.client.RequestUrl;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.flybook.partner.PartnerHelper;

/**
 * Fetches the partner list from the store host and stores it as partners.json in the files dir,
 * the file PartnerHelper reads. On success the partner is detected again and
 * PartnerHelper.ACTION_PARTNER_UPDATED is sent; on any error the old file stays.
 */
public class LoadPartnersAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = LoadPartnersAsyncTask.class.getSimpleName();

    /**
     * Path placed after the scheme, host and port taken from the BOOKS request URL.
     */
    public static final String PARTNERS_PATH = "/pages/catalit_partners/";

    private Context context;

    public LoadPartnersAsyncTask(Context context) {
        // Holds the application context, so the task does not keep the starting activity alive.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            URL base = new URL(RequestUrl.BOOKS.getValue());
            String url = new URL(base.getProtocol(), base.getHost(), base.getPort(), PARTNERS_PATH).toString();
            LitresRequest req = new LitresRequest(context);
            ClientConnection connection = req.newConnection(url, false);
            String json = LitresRequest.streamToString(req.getInputStream(connection));
            // Only a JSON array is stored, so a bad reply cannot replace a good file.
            new JSONArray(json);

            File dir = context.getFilesDir();
            // The new text goes to a separate .tmp file that is then renamed over the cache, so
            // the cache is never replaced by a partly written file.
            File tmp = new File(dir, PartnerHelper.PARTNER_CACHE_FILE + ".tmp");
            OutputStream out = new FileOutputStream(tmp);
            try {
                out.write(json.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // The rename result becomes the task result, so a failed rename reports false and
            // nothing is broadcast.
            return tmp.renameTo(new File(dir, PartnerHelper.PARTNER_CACHE_FILE));
        } catch (LitresConnectionException e) {
            LogDog.logError(TAG, "partner list load failed", e);
        } catch (JSONException e) {
            LogDog.logError(TAG, "partner list is not a JSON array", e);
        } catch (IOException e) {
            LogDog.logError(TAG, "partner list write failed", e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean updated) {
        if (updated) {
            // Released before the broadcast, so receivers that query PartnerHelper are served from
            // the new file.
            PartnerHelper.release();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(PartnerHelper.ACTION_PARTNER_UPDATED));
        }
    }
}
