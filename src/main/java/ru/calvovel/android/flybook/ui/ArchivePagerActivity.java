/*
 * Shows the archived books in two tabs, one sorted by title and one by author, each a
 * MyBooksListFragment that reads the list through getBooksCopy. The list is reloaded from
 * AccountHelper on every resume and then kept current by two local broadcasts, one adding books
 * and one removing them. After each change a my_books_updated broadcast tells listeners to
 * refresh. A context-menu item restores the chosen book, and on e-ink devices the page keys become
 * broadcasts.
 */
package ru.calvovel.android.flybook.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.google.analytics.tracking.android.EasyTracker;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.adapters.BookListPagerAdapter;
import ru.calvovel.android.flybook.ui.groups.BaseActivity;
import ru.calvovel.android.flybook.ui.interfaces.ScrolledTabContent;
import ru.calvovel.android.flybook.ui.tools.RestoreBookAsync;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class ArchivePagerActivity extends BaseActivity implements MyBooksListFragment.BooksProvider {

    private Context context;
    private List<StoredBook> archiveBooks;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The e-ink theme is set before super.onCreate and setContentView so the views are
        // inflated with it.
        if(Utils.isEinkDevice())
            setTheme(R.style.EinkLitresTheme);

        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.my_books_pager);

        ViewPager pager = (ViewPager) findViewById(R.id.my_books_pager);
        final BookListPagerAdapter bookListPagerAdapter = new BookListPagerAdapter(getSupportFragmentManager(), pager);

        Bundle args = new Bundle();
        // The two tabs share the archive title and differ only in sort type.
        args.putParcelable("my_books_sort", MyBooksListFragment.SortType.BY_TITLE);
        args.putInt(MyBooksListFragment.MY_BOOKS_LIST_TITLE, R.string.menu_archive);
        bookListPagerAdapter.addTab(MyBooksListFragment.class, args,
                getString(R.string.by_title));

        args = new Bundle();
        args.putParcelable("my_books_sort", MyBooksListFragment.SortType.BY_AUTHOR);
        args.putInt(MyBooksListFragment.MY_BOOKS_LIST_TITLE, R.string.menu_archive);
        bookListPagerAdapter.addTab(MyBooksListFragment.class, args,
                getString(R.string.by_author));

        TabPageIndicator titleIndicator = (TabPageIndicator) findViewById(R.id.pager_tabs);

        titleIndicator.setViewPager(pager);
        titleIndicator.setOnTabReselectedListener(new TabPageIndicator.OnTabReselectedListener() {
            @Override
            public void onTabReselected(int position) {
                // The adapter's fragment for that position must implement ScrolledTabContent;
                // reselecting a tab scrolls its content back to the top.
                ScrolledTabContent tab = (ScrolledTabContent) bookListPagerAdapter.instantiateItem(pager, position);
                tab.scrollViewUp();
            }
        });

        setTitle(R.string.menu_archive);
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

    @Override
    protected void onResume() {
        super.onResume();

        // Copied into a new list so the receivers' additions and removals change only this
        // screen's list; changes broadcast while paused are seen only after the next resume
        // reloads it.
        archiveBooks = new ArrayList<>(AccountHelper.getInstance(context).getArchiveBooks());

        LocalBroadcastManager.getInstance(context).registerReceiver(archiveBookReceiver,
                new IntentFilter("update_archive_books"));
        LocalBroadcastManager.getInstance(context).registerReceiver(removeBooksReceiver,
                new IntentFilter("remove_archive_books"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(archiveBookReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(removeBooksReceiver);
    }

    private BroadcastReceiver archiveBookReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only books not already present by StoredBook equality are added, so a repeated
            // broadcast adds no duplicates; without a books extra nothing is sent.
            List<StoredBook> books = intent.getParcelableArrayListExtra("books");

            if(books != null){
                for(StoredBook book : books){
                    if(!archiveBooks.contains(book)){
                        archiveBooks.add(book);
                    }
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("my_books_updated"));
            }
        }
    };

    private BroadcastReceiver removeBooksReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<StoredBook> books = intent.getParcelableArrayListExtra("books");
            // Removes every entry equal to any book in the extra, then asks listeners to refresh.
            archiveBooks.removeAll(books);
            Intent bookIntent = new Intent("my_books_updated");
            LocalBroadcastManager.getInstance(context).sendBroadcast(bookIntent);
        }
    };

    /**
     * On e-ink devices page up and page down are consumed here: the key-down sends a local
     * broadcast and the key-up is swallowed. On other devices the keys go through normal handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_PAGE_UP:
                if(Utils.isEinkDevice()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(
                                new Intent("ru.calvovel.android.flybook.KEYCODE_PAGE_UP_ACTION"));
                    }
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                if(Utils.isEinkDevice()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(
                                new Intent("ru.calvovel.android.flybook.KEYCODE_PAGE_DOWN_ACTION"));
                    }
                    return true;
                }
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.context_menu_archive_books, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean res;
        switch (item.getItemId()){
            case R.id.archive_books_restore_menu:
                // The book is read from a tag on the long-pressed row view.
                StoredBook book = (StoredBook) info.targetView.getTag(R.id.book_tag);
                new RestoreBookAsync(this, book, false).execute();
                res = true;
                break;
            default:
                res = super.onContextItemSelected(item);
                break;
        }
        return res;
    }

    @Override
    public List<StoredBook> getBooksCopy() {
        // Returns a copy, empty before the first resume, so callers can sort or change it without
        // touching archiveBooks.
        return archiveBooks == null ? new ArrayList<StoredBook>() : new ArrayList<>(archiveBooks);
    }
}
