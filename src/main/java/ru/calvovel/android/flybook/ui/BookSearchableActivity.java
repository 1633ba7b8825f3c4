/*
 * Routes a search either to a picked suggestion or to a list of results. When the intent action is
 * ACTION_VIEW, the data URI's first path segment selects one of four launchers. That launcher gets
 * the second segment as an id, finds the item in BookSuggestionProvider's cache or the local
 * database, and starts the matching screen; the activity then finishes without a layout. Otherwise
 * the query in the intent feeds a BookListAdapter. Local broadcasts, registered from onResume to
 * onPause, update that list when nothing is found or a book is bought. onActivityResult passes
 * purchase results through a chain of handlers.
 */
package ru.calvovel.android.flybook.ui;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.billing.IabHelper;
import ru.calvovel.android.flybook.client.entitys.SequenceHolder;
import ru.calvovel.android.flybook.client.entitys.StoredAuthor;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.providers.BookSuggestionProvider;
import ru.calvovel.android.flybook.ui.adapters.BookListAdapter;
import ru.calvovel.android.flybook.ui.adapters.BookListType;
import ru.calvovel.android.flybook.ui.groups.BaseActivity;
import ru.calvovel.android.flybook.ui.tools.GoogleBuy;
import ru.calvovel.android.flybook.ui.tools.MobileTopUpAsync;
import ru.calvovel.android.flybook.ui.utils.AnalyticsHelper;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

/**
 * This activity adds ability to search books.
 */
public class BookSearchableActivity extends BaseActivity {

    /**
     * Set to this activity in onCreate, because inside the anonymous launcher and receiver classes
     * `this` is not the activity; the launchers build their intents with it.
     */
    private Context context;
    /**
     * Assigned only in the result-list branch of onCreate; both receivers rely on it, one to hide
     * it and one to reach its adapter.
     */
    private AbsListView bookListView;

    /*
     * Use this handlers if user clicked on PopUp window on search window
     */
    private SearchableLauncher authorLauncher = new SearchableLauncher() {
        // The id is passed unchanged as "author_id"; the suggestion cache only supplies the full
        // name for the title. If the author is not cached, nothing starts and no click is tracked.
        @Override
        public void start(String id) {
            StoredAuthor author = BookSuggestionProvider.getCacheAuthor(id);
            if (author != null) {
                Intent authorIntent = new Intent(context, AuthorActivity.class);
                authorIntent.putExtra("author_id", id);
                authorIntent.putExtra("title", author.getFullName());
                startActivity(authorIntent);
                // track analytics
                AnalyticsHelper.getInstance(context).sendButtonClick("Подсказка поиска, Автор");
            }
        }
    };
    private SearchableLauncher readLauncher = new SearchableLauncher() {
        @Override
        public void start(String id) {
            // The id segment must parse as a long; for example "read/123" loads book 123 from the
            // local database rather than from the suggestion cache.
            long bookId = Long.valueOf(id);
            StoredBook book = DbUtils.getBook(bookId);
            // Unlike the other launchers, this one tracks the click even when the book is not
            // found.
            if (book != null) {
                Intent bookIntent = new Intent(context, BookActivity.class);
                bookIntent.putExtra("book", book);
                bookIntent.putExtra("title", book.getTitle());
                startActivity(bookIntent);
            }
            // track analytics
            AnalyticsHelper.getInstance(context).sendButtonClick("Подсказка поиска, Купленная книга");
        }
    };
    private SearchableLauncher sequenceLauncher = new SearchableLauncher() {
        @Override
        public void start(String id) {
            Intent intent = new Intent(context, BookListActivity.class);
            // The cast picks the Parcelable overload of putExtra for the list type.
            intent.putExtra("ru.calvovel.android.flybook.book_page_code", (Parcelable) BookListType.SEARCH_SEQUENCE_BOOKS);
            Integer sequenceId = Integer.valueOf(id);
            SequenceHolder sequence = BookSuggestionProvider.getCacheSequence(sequenceId);
            // The intent is already built but is dropped here, so a sequence missing from the
            // cache starts nothing and tracks nothing.
            if (sequence == null) return; // not in the latest catalog search
            intent.putExtra("sequence", sequence.getName());
            // "author_id" is added only when the sequence has an author, so BookListActivity gets
            // no such extra otherwise.
            if (sequence.getAuthorId() != null)
                intent.putExtra("author_id", sequence.getAuthorId());
            intent.putExtra("title", sequence.getName());
            startActivity(intent);

            // track analytics
            AnalyticsHelper.getInstance(context).sendButtonClick("Подсказка поиска, Серия");
        }
    };
    private SearchableLauncher bookCardLauncher = new SearchableLauncher() {
        @Override
        public void start(String hubId) {
            // The hub id is looked up only in the suggestion cache, not in the local database as
            // in readLauncher.
            StoredBook book = BookSuggestionProvider.getCacheBook(Long.valueOf(hubId));
            if (book != null) {
                Intent bookIntent = new Intent(context, BookActivity.class);
                bookIntent.putExtra("book", book);
                bookIntent.putExtra("title", book.getTitle());
                startActivity(bookIntent);
                // track analytics
                AnalyticsHelper.getInstance(context).sendButtonClick("Подсказка поиска, Книга");
            }
        }
    };
    /*
     * This receiver listen for broadcast message
     * if nothing found by user's query.
     */
    private BroadcastReceiver noBooksBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Swaps the list for the "no book found" text; nothing in this class switches the list
            // back.
            findViewById(R.id.no_book_found_text).setVisibility(View.VISIBLE);
            bookListView.setVisibility(View.GONE);
        }
    };
    /*
     * This receiver listen for broadcast message
     * if user bought a book.
     */
    private BroadcastReceiver bookBoughtBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered for both "bought_book" and "get_free_book", so free and paid books are
            // both marked in the adapter the same way.
            StoredBook book = intent.getParcelableExtra("book");
            ((BookListAdapter) bookListView.getAdapter()).markBookAsBought(book);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme and the progress window feature are set before super.onCreate and
        // setContentView, because requestFeature must come before any content is added.
        if (Utils.isEinkDevice())
            setTheme(R.style.EinkLitresTheme);
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        context = this;
        // A suggestion click arrives as ACTION_VIEW with a data URI; this path shows no UI and
        // finishes straight after launching.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            launchSearchable();
            finish();
        } else {
            setContentView(R.layout.books);
            // Data for the list adapter
            getIntent().putExtra("ru.calvovel.android.flybook.book_page_code", (Parcelable) BookListType.ALL_SEARCH_BOOKS);
            // The list type is written into the activity's own intent first, so the adapter reads
            // both the query and ALL_SEARCH_BOOKS from the same intent.
            BookListAdapter bookListAdapter = new BookListAdapter(this, getIntent());
            bookListView = (AbsListView) findViewById(R.id.books_list);
            Utils.setUniversalListViewAdapter(bookListView, bookListAdapter);
            // The adapter also serves as the scroll and item-click listener, so list behaviour
            // lives in BookListAdapter.
            bookListView.setOnScrollListener(bookListAdapter);
            bookListView.setOnItemClickListener(bookListAdapter);

            // Only big tablets get the formatted title in the layout's title view; every device
            // gets the raw query as the window title.
            if (Utils.isBigTablet(this)) {
                String actTitle = String.format(getString(R.string.search_result_title), getIntent().getStringExtra(SearchManager.QUERY));
                ((TextView) findViewById(R.id.book_list_title)).setText(actTitle);
            }
            setTitle(getIntent().getStringExtra(SearchManager.QUERY));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered under two filters; the single unregister call in onPause
        // removes both registrations.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(bookBoughtBroadcastReceiver, new IntentFilter("bought_book"));
        LocalBroadcastManager.getInstance(this).
                registerReceiver(bookBoughtBroadcastReceiver, new IntentFilter("get_free_book"));
        LocalBroadcastManager.getInstance(this).
                registerReceiver(noBooksBroadcastReceiver, new IntentFilter("ru.calvovel.android.flybook.NO_FOUND"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bookBoughtBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(noBooksBroadcastReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Each handler returns whether it recognised the request code. The first true stops the chain,
     * so the order decides which handler sees a result, and the base class is called only if all
     * of them decline.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        boolean result = IabHelper.getInstance(this).handleActivityResult(requestCode, resultCode, data);
        if (!result) {
            result = GoogleBuy.handleActivityResult(this, requestCode);
        }
        if (!result) {
            result = MobileTopUpAsync.handleActivityResult(this, requestCode, data);
        }
        if (!result) {
            result = PurchaseSmsActivity.handleActivityResult(this, requestCode, data);
        }
        if (!result) {
            result = PurchaseCreditCardActivity.handleActivityResult(this, requestCode, data);
        }
        if (!result) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /*
     * Start selected popup item
     */
    private void launchSearchable() {
        // For a path such as "/sequence/42" the segments are ["sequence", "42"], so
        // sequenceLauncher.start("42") runs. The map is rebuilt on each call and keyed by the four
        // segment names.
        Uri uri = getIntent().getData();
        List<String> segments = uri.getPathSegments();
        Map<String, SearchableLauncher> launcher = new HashMap<String, BookSearchableActivity.SearchableLauncher>();
        launcher.put("author", authorLauncher);
        launcher.put("read", readLauncher);
        launcher.put("sequence", sequenceLauncher);
        launcher.put("book", bookCardLauncher);
        launcher.get(segments.get(0)).start(segments.get(1));
    }

    /**
     * Single-method callback chosen by the first URI path segment and given the second segment as
     * its id.
     */
    private interface SearchableLauncher {
        void start(String id);
    }

}
