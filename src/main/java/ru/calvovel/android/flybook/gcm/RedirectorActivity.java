/*
 * Dispatches an incoming intent by its command extra and closes without showing anything itself.
 * onCreate retargets a copy of the intent at a book, author, collection or book list screen, or
 * swaps it for a view intent on a URL, and starts it. It then hands the pack code to a background
 * task that calls trackNotificationOpened with the session id, if any.
 */
package ru.calvovel.android.flybook.gcm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.AuthorActivity;
import ru.calvovel.android.flybook.ui.BookListActivity;
import ru.calvovel.android.flybook.ui.BookLoadActivity;
import ru.calvovel.android.flybook.ui.CollectionActivity;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class RedirectorActivity extends Activity {
    public static final String COMMAND_CODE = "command";
    public static final String URL = "url";
    public static final String BOOK = "book";
    public static final String AUTHOR = "author";
    public static final String COLLECTION = "collection";
    public static final String URL_CODE = "url";
    public static final String SEQUENCE = "sequence";
    public static final String PACK_CODE = "pack_code";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it is in place before the window and its
        // views are built.
        if (Utils.isEinkDevice()) {
            setTheme(R.style.EinkLitresTheme);
        }
        super.onCreate(savedInstanceState);

        String action = getIntent().getStringExtra(COMMAND_CODE);
        // The copy keeps every extra of the incoming intent, so the target screens receive them.
        // An unknown or missing command starts nothing.
        Intent intent = new Intent(getIntent());
        // Read before the branches because the URL case replaces the intent with a new one that
        // carries no extras.
        String packId = intent.getStringExtra(PACK_CODE);

        if (BOOK.equals(action)) {
            // setFlags replaces any flags copied from the incoming intent rather than adding to
            // them.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.setClass(this, BookLoadActivity.class);
        } else if (AUTHOR.equals(action)) {
            intent.setClass(this, AuthorActivity.class);
        } else if (COLLECTION.equals(action)) {
            intent.setClass(this, CollectionActivity.class);
        } else if (URL_CODE.equals(action)) {
            String url = intent.getStringExtra(URL);
            // The fresh view intent drops the copied extras, and the link opens in whatever
            // activity handles the URI; if none does, the catch below logs it.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (SEQUENCE.equals(action)) {
            intent.setClass(this, BookListActivity.class);
        } else {
            // the copy would target this activity and start it again with the same extras
            intent = null;
        }

        try {
            if (intent != null) startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogDog.logError(getClass().getSimpleName(), "ActivityNotFoundException", e);
        }

        // Runs for every command, unknown ones included, and gets the application context so the
        // work does not use this activity, which finishes on the next line.
        new TrackNotificationAsync(getApplicationContext(), packId).execute();
        finish();
    }

    private class TrackNotificationAsync extends AsyncTask<Void, Void, Void> {

        private String packId;
        private Context context;

        private TrackNotificationAsync(Context context, String packId) {
            this.packId = packId;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Stays null when no user is signed in, so the call goes out without a session id.
            String sid = null;
            if (AccountHelper.getInstance(context).isAuthenticated()) {
                sid = AccountHelper.getInstance(context).getSessionUser().getSid();
            }
            try {
                CatalitClient.getInstance().trackNotificationOpened(context, sid, packId);
            } catch (LitresConnectionException e) {
                // A connection failure is swallowed, and its stack trace is printed only when
                // LogDog reports debug mode.
                if (LogDog.isDebug()) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
}
