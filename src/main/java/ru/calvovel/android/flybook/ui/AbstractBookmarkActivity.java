/*
 * Base screen listing the bookmarks of one book. Subclasses supply the bookmarks and what a tap
 * does. This class builds the list, a header with the book's title and authors, a long-press menu
 * and analytics tracking. The book is picked by the "book_id" intent extra.
 */
package ru.calvovel.android.flybook.ui;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.adapters.BookmarkListAdapter;
import ru.calvovel.android.flybook.ui.read.ListableBookmark;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

abstract public class AbstractBookmarkActivity extends SherlockActivity implements AdapterView.OnItemClickListener {

    protected BookmarkListAdapter bookmarkListAdapter;
    protected ListView bookmarkListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The e-ink theme is chosen before super.onCreate so it applies to the inflated layout.
        if (Utils.isEinkDevice()) {
            setTheme(R.style.EinkLitresTheme);
        }
        super.onCreate(savedInstanceState);
        if (Utils.isEinkDevice()) {
            setContentView(R.layout.eink_bookmark_list);
        } else {
            setContentView(R.layout.bookmark_list);
        }
        // getBookmarks is called here, inside onCreate, so a subclass must be able to return its
        // bookmarks before any of its own code that runs after calling super.onCreate.
        bookmarkListAdapter = new BookmarkListAdapter(this);
        bookmarkListAdapter.setBookmarks(getBookmarks());
        bookmarkListView = (ListView) findViewById(R.id.bookmark_list);
        bookmarkListView.setAdapter(bookmarkListAdapter);
        bookmarkListView.setOnItemClickListener(this);
        // Long-pressing a bookmark opens the menu inflated in onCreateContextMenu; this class does
        // not handle the menu's items.
        registerForContextMenu(bookmarkListView);
        // This must run after setContentView because it looks up the header text views.
        initBookInfo();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        setTitle(R.string.bookmarks);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics start here is paired with the stop call in onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    public void initBookInfo() {
        // A missing extra gives 0, which is passed to DbUtils.getBook unchanged.
        Long bookId = getIntent().getLongExtra("book_id", 0);
        StoredBook book = DbUtils.getBook(bookId);
        TextView titleText = (TextView) findViewById(R.id.bookmark_book_title_txt);
        TextView authorText = (TextView) findViewById(R.id.bookmark_book_authors_txt);
        titleText.setText(book.getTitle());
        authorText.setText(book.getAuthorListAsString());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.context_menu_bookmarks, menu);
    }

    /**
     * Supplies the items shown by the adapter; it is called once, from onCreate.
     */
    abstract protected List<? extends ListableBookmark> getBookmarks();

    /**
     * Subclasses decide what tapping a bookmark does; this activity is registered as the list's
     * click listener in onCreate.
     */
    @Override
    abstract public void onItemClick(AdapterView<?> adapterView, View view, int position, long id);
}
