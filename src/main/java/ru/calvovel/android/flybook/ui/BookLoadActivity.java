/*
 * Turns a hub id into a book screen. The id from the incoming intent goes to GetBookAsyncTask. The
 * task answers with a local broadcast on BOOK_CARD_ACTION, and the receiver registered here reads
 * from it either the loaded StoredBook or a failure flag.
 */
package ru.calvovel.android.flybook.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import ru.calvovel.android.flybook.LitresApp;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.tools.GetBookAsyncTask;

/**
 * Opens the card of a book known only by its hub id (push "book" command): loads the book, then
 * starts BookActivity with it. Closes itself in both cases; a failure is toasted by the task.
 */
public class BookLoadActivity extends Activity {

    private BroadcastReceiver bookCardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag defaults to false, so a broadcast without it counts as success and must
            // carry the book.
            if (!intent.getBooleanExtra(LitresApp.BOOK_CARD_LOAD_FAIL_CODE, false)) {
                StoredBook book = intent.getParcelableExtra(LitresApp.BOOK_CODE);
                startActivity(new Intent(BookLoadActivity.this, BookActivity.class)
                        .putExtra(LitresApp.BOOK_CODE, book)
                        .putExtra(LitresApp.PAGE_TITLE, book.getTitle()));
            }
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before the task starts, so the task's broadcast always has a
        // listener; onDestroy removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(bookCardReceiver,
                new IntentFilter(LitresApp.BOOK_CARD_ACTION));
        // A missing extra gives hub id 0, which is passed to the task unchanged.
        new GetBookAsyncTask(getIntent().getLongExtra(LitresApp.BOOK_HUB_ID_CODE, 0L), this).execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bookCardReceiver);
    }
}
