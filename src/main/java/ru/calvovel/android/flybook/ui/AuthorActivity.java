/*
 * Shows one author's pages as four tabs: popular books, new books, series, and an about page. Each
 * fragment is built from the launching intent's extras. Reselecting a tab scrolls it to the top,
 * and the title comes from a title extra. On e-ink devices the page keys become local broadcasts,
 * as in ArchivePagerActivity.
 */
package ru.calvovel.android.flybook.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.viewpagerindicator.TabPageIndicator;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.adapters.BookListPagerAdapter;
import ru.calvovel.android.flybook.ui.adapters.BookListType;
import ru.calvovel.android.flybook.ui.groups.BaseActivity;
import ru.calvovel.android.flybook.ui.interfaces.ScrolledTabContent;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class AuthorActivity extends BaseActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.author_pager);

        ViewPager pager = (ViewPager) findViewById(R.id.author_book_list_pager);
        final BookListPagerAdapter bookListPagerAdapter = new BookListPagerAdapter(getSupportFragmentManager(), pager);

        // Each tab gets its own Bundle from intentToFragmentArguments; the two book tabs also
        // carry a BookListType under the book_page_code key so BookListFragment knows which list
        // it shows.
        Bundle args = intentToFragmentArguments(getIntent());
        args.putParcelable("ru.calvovel.android.flybook.book_page_code", BookListType.AUTHOR_POPULAR_BOOKS);
        bookListPagerAdapter.addTab(BookListFragment.class, args, getString(R.string.popular_books));

        args = intentToFragmentArguments(getIntent());
        args.putParcelable("ru.calvovel.android.flybook.book_page_code", BookListType.AUTHOR_NEW_BOOKS);
        bookListPagerAdapter.addTab(BookListFragment.class, args, getString(R.string.new_books));

        bookListPagerAdapter.addTab(SequenceListFragment.class, intentToFragmentArguments(getIntent()), getString(R.string.sequences));

        bookListPagerAdapter.addTab(AuthorFragment.class, intentToFragmentArguments(getIntent()), getString(R.string.about_author));

        TabPageIndicator titleIndicator = (TabPageIndicator) findViewById(R.id.pager_tabs);

        titleIndicator.setViewPager(pager);
        titleIndicator.setOnTabReselectedListener(new TabPageIndicator.OnTabReselectedListener() {
            @Override
            public void onTabReselected(int position) {
                ScrolledTabContent tab = (ScrolledTabContent) bookListPagerAdapter.instantiateItem(pager, position);
                tab.scrollViewUp();
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Set on each resume and only when the intent carries a title; otherwise the default title
        // stays.
        if(getIntent().hasExtra("title")){
            setTitle(getIntent().getStringExtra("title"));
        }
    }

    /**
     * On e-ink devices a key-down of page up or page down sends the matching local broadcast, and
     * both key-down and key-up are consumed; elsewhere the keys fall through to normal handling.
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

}
