/*
 * Exercises the paged book lists: the catalog's New tab, a collection screen, a series list
 * reached from a book card, a list with no type, and a list handed its books as parcels. Each test
 * builds the activity under Robolectric, settles it and reads titles through the Screens helpers.
 * Loading state appears as extra adapter rows, either a trailing loading row or a single null row
 * that carries the retry link, so the tests compare the adapter count with the number of titles to
 * tell them apart. The collection test swaps CatalitClient's host and must put the saved one back
 * before retrying.
 */
package ru.calvovel.android.flybook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.utils.DbUtils;

public class BookListTest extends HostedTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Job 3: the New tab pages on into all books by time, then the loading row goes away. */
    @Test
    public void newTabPagesOnIntoBooksByTime() {
        CatalogActivity activity = Screens.startCatalog();
        CatalogFragment catalog = Screens.catalog(activity);
        // Tab index 1 is the New tab.
        AbsListView list = Screens.list(Screens.showTab(catalog, 1));
        // new books of well-rated authors, and a loading row after them
        assertEquals(6, Screens.titles(list).size());
        // Seven adapter rows against six titles means one row is the loading row and not a book.
        assertEquals(7, list.getAdapter().getCount());

        // After the two scrolls the list holds 6 + 13 = 19 titles. The adapter count equalling the
        // title count shows that no loading row is left.
        Screens.scrollToEnd(list);
        Screens.scrollToEnd(list);
        List<String> titles = Screens.titles(list);
        assertEquals(6 + 13, titles.size());
        assertEquals("Island Without Maps", titles.get(6));
        assertEquals(titles.size(), list.getAdapter().getCount());
    }

    /** A collection list without connection shows the retry row; retry loads the books. */
    @Test
    public void collectionRetriesAfterNoConnection() {
        // The configured host is read from a system property so it can be restored before the
        // retry.
        String host = System.getProperty("flybook.host");
        // Pointing the client at an unreachable host makes the first load of the collection fail.
        CatalitClient.getInstance().setHost("127.0.0.1:1");
        Intent intent = new Intent(context, CollectionActivity.class).putExtra("collection", 4).putExtra("title", "Free");
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
        settle();
        Screens.frame();
        AbsListView list = (AbsListView) activity.findViewById(R.id.books_list);
        // A failed load leaves exactly one row whose item is null, and that row's view holds the
        // retry link.
        assertEquals(1, list.getAdapter().getCount());
        assertNull(list.getAdapter().getItem(0));
        View retry = list.getChildAt(0).findViewById(R.id.no_connect_link_text);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // The host is restored before the click, so the retry reaches the catalogue and loads the
        // collection's three books into the same list.
        CatalitClient.getInstance().setHost(host);
        retry.performClick();
        settle();
        assertEquals(Arrays.asList("Moonlit Tales", "The Clockwork Fox", "Stars for Beginners"), Screens.titles(list));
        assertEquals("Free", activity.getTitle());
    }

    /** The series button of a book card lists the series with the books' numbers. */
    @Test
    public void seriesListFromBookCard() throws Exception {
        StoredBook book = new StoredBook(CatalitClient.getInstance().getBook(context, 100002));
        Intent card = new Intent(context, BookActivity.class).putExtra("book", book).putExtra("title", book.getTitle());
        BookActivity activity = Robolectric.buildActivity(BookActivity.class, card).setup().get();
        settle();
        // The series button records a start of BookListActivity, which is then built from that
        // same intent so the series list sees the extras the card sent.
        activity.findViewById(R.id.find_by_sequence_but).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookListActivity.class.getName(), next.getComponent().getClassName());

        BookListActivity series = Robolectric.buildActivity(BookListActivity.class, next).setup().get();
        settle();
        Screens.frame();
        AbsListView list = (AbsListView) series.findViewById(R.id.books_list);
        assertEquals(Arrays.asList("The Lighthouse Keeper's Secret", "Fog over the Harbour", "The Last Ferry"),
                Screens.titles(list));
        assertEquals("The Lighthouse Cases", series.getTitle());
        // Row 1 is the second book of the series, so its number label must read #2 and be visible.
        TextView number = (TextView) list.getChildAt(1).findViewById(R.id.minicard_seq_number);
        assertEquals("#2", number.getText().toString());
        assertTrue(number.isShown());
    }

    /** A list opened without a list type ends empty and says so. */
    @Test
    public void listWithoutTypeEndsEmpty() {
        // Only a title is given and no list type. The list must end with zero rows and show the
        // not-found text instead of a loading row.
        BookListActivity activity = Robolectric.buildActivity(BookListActivity.class,
                new Intent(context, BookListActivity.class).putExtra("title", "Books")).setup().get();
        Screens.frame();
        assertEquals(0, ((AbsListView) activity.findViewById(R.id.books_list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_book_found_text).getVisibility());
    }

    /** A reused row showing a bought book with no local copy drops the read action of the book shown before. */
    @Test
    public void reusedRowDropsTheOldReadAction() throws Exception {
        // The account owns 100004, and 100002 is added as a user book with status 5 and no path
        // set, so it has no local copy.
        MyBooksTest.loginOwning(100004);
        StoredBook noCopy = new StoredBook(CatalitClient.getInstance().getBook(context, 100002));
        noCopy.setStatus(5);
        AccountHelper.getInstance(context).addUserBook(noCopy);
        ArrayList<StoredBook> books = new ArrayList<StoredBook>(Arrays.asList(DbUtils.getBook(100004L, 5), noCopy));
        BookListActivity activity = Robolectric.buildActivity(BookListActivity.class,
                new Intent(context, BookListActivity.class).putParcelableArrayListExtra("books", books)).setup().get();
        AbsListView list = (AbsListView) activity.findViewById(R.id.books_list);

        // Row 1 is built by passing row 0's view back in as the view to reuse, the way a list
        // recycles rows. After its read button is clicked, no status-2 record of 100004 may exist,
        // which shows the click did not act on the book row 0 showed.
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        row.findViewById(R.id.book_read_button).performClick();
        settle();
        assertNull(DbUtils.getBook(100004L, 2));
    }
}
