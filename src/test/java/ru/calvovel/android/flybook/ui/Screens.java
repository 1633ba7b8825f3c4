/*
 * Static helpers the store-screen tests share: they launch the catalog, reach its ViewPager tabs
 * and their book lists, click rows and scroll. frame() is the common wait. It advances the main
 * looper by 100 ms and then settles, and showTab and scrollToEnd call it so that pager pages and
 * list layout exist before a fragment or row is looked up. titles() reads the adapter rather than
 * the child views, so rows that are off screen are still counted.
 */
package ru.calvovel.android.flybook.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;

/** Lookups the store-screen tests share (test helper, not a test). */
final class Screens {

    /**
     * Private constructor: the class holds only static helpers.
     */
    private Screens() {
    }

    /** Starts the launcher screen as the system does and lets its start-up work finish. */
    static CatalogActivity startCatalog() {
        // ACTION_MAIN with CATEGORY_LAUNCHER gives the activity the same intent a home-screen
        // launch carries.
        CatalogActivity activity = Robolectric.buildActivity(CatalogActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        HostedTest.settle();
        return activity;
    }

    /** The catalog pane of CatalogActivity / GenreBookListActivity. */
    static CatalogFragment catalog(FragmentActivity activity) {
        // Returns null if the activity has no fragment in that container, and throws
        // ClassCastException if the fragment there is of another type.
        return (CatalogFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_book_list);
    }

    /** Selects a tab of a catalog page and returns its fragment. */
    static Fragment showTab(CatalogFragment catalog, int position) {
        ((ViewPager) catalog.getView().findViewById(R.id.genre_book_list_pager)).setCurrentItem(position);
        // Changing the page needs a frame before the page's fragment is attached and can be found
        // by tag.
        frame();
        // The pages belong to the catalog fragment, so the lookup uses its child fragment manager,
        // not the activity's.
        return tab(catalog.getChildFragmentManager(), R.id.genre_book_list_pager, position);
    }

    /** The fragment of a ViewPager tab, by the tag FragmentPagerAdapter gives it. */
    static Fragment tab(FragmentManager fm, int pagerId, int position) {
        // Builds the tag from the pager id and the position, for example
        // "android:switcher:<pagerId>:2" for the third tab. This matches FragmentPagerAdapter only
        // while item ids equal positions, and gives null for a page not yet created.
        return fm.findFragmentByTag("android:switcher:" + pagerId + ":" + position);
    }

    static AbsListView list(Fragment fragment) {
        return (AbsListView) fragment.getView().findViewById(R.id.books_list);
    }

    /** Clicks a row the way a tap does (the row must be on screen). */
    static void click(AbsListView list, int position) {
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible one: with row 10 first and position 12, child 2 is clicked. If the row is off
        // screen, the view is null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Scrolls to the last row and lets the list lay out, as a user reaching the end does. */
    static void scrollToEnd(AbsListView list) {
        // count - 1 is the last adapter item, which may be the trailing loading or retry row. An
        // empty adapter would give -1.
        list.setSelection(list.getAdapter().getCount() - 1);
        frame();
    }

    /** Lets a frame pass (layout, pager pages) and the work it starts finish. */
    static void frame() {
        // Moves the main looper's clock 100 ms ahead so delayed posts such as layout passes run,
        // then settle() lets the work they start finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        HostedTest.settle();
    }

    /** Titles of the book rows (the trailing loading / retry row has no book). */
    static List<String> titles(AbsListView list) {
        Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Items that are not StoredBook, such as the trailing loading row, are skipped.
            if (item instanceof StoredBook) {
                titles.add(((StoredBook) item).getTitle());
            }
        }
        return titles;
    }
}
