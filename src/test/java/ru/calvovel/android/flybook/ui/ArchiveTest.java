/*
 * Sets up archived books through the shared server and checks the three ways back out of the
 * archive. archivedFor logs in a user owning the given books with MyBooksTest.loginOwning and
 * moves each one to folder 0 on the server. It then reloads the account's books so the app picks
 * up the change. The tests restore through ArchivePagerActivity's context menu, by tapping an
 * archived row, and by reading the book from a BookListActivity. They check the screen, the local
 * hidden books, the account's archive list, and the server list from myHubs.
 */
package ru.calvovel.android.flybook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.utils.DbUtils;

/** Job 21: the archive screen, restore, and restore with download. */
public class ArchiveTest extends HostedTest {

    /** A user whose bought books were moved to the archive on the server, synced by the app. */
    private static String archivedFor(long... hubs) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        MyBooksTest.loginOwning(hubs);
        String sid = AccountHelper.getInstance(ctx).getSessionUser().getSid();
        for (long hub : hubs) {
            // The move happens on the server directly, not through the app; loadUserBooks below
            // brings the change into the app.
            CatalitClient.getInstance().moveBookToFolder(ctx, hub, 0, sid);
        }
        AccountHelper.getInstance(ctx).loadUserBooks(ctx);
        settle();
        return sid;
    }

    private static List<Long> myHubs(Context ctx, String sid) throws Exception {
        List<Long> hubs = new ArrayList<Long>();
        // Reads only the first 30 of the user's books from the server, which is enough for these
        // single-book tests.
        for (ru.calvovel.android.catalit.client.entities.Book book : CatalitClient.getInstance().getUserBooks(ctx, sid, 0, 30).getBooks()) {
            hubs.add(book.getHubId());
        }
        return hubs;
    }

    @Test
    public void restoreFromTheArchiveScreen() throws Exception {
        String sid = archivedFor(100003);
        ArchivePagerActivity activity = Robolectric.buildActivity(ArchivePagerActivity.class).setup().get();
        MyBooksTest.MyBooksPagerActivityLike screen = new MyBooksTest.MyBooksPagerActivityLike(activity);
        // Page 0 of the archive screen lists the one archived book by its title.
        assertEquals(List.of("The Last Ferry"), screen.titles(0));

        // The context menu item and the row for 100003 come from MyBooksTest helpers and are
        // passed straight to the activity.
        activity.onContextItemSelected(MyBooksTest.contextItem(R.id.archive_books_restore_menu, MyBooksTest.row(screen, 0, 100003)));
        settle();

        assertTrue(screen.titles(0).isEmpty());
        assertTrue(DbUtils.getHiddenBooks().isEmpty());
        assertNotNull(DbUtils.getBook(100003L, 5));
        // After the restore, the server's book list holds 100003 again.
        assertEquals(List.of(100003L), myHubs(activity, sid));
    }

    @Test
    public void tappingAnArchivedBookRestoresAndDownloadsIt() throws Exception {
        archivedFor(100003);
        ArchivePagerActivity activity = Robolectric.buildActivity(ArchivePagerActivity.class).setup().get();
        AbsListView list = new MyBooksTest.MyBooksPagerActivityLike(activity).list(0);

        // Clicks the first row using a view built fresh by the adapter; this path both restores
        // the book and downloads it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle();

        StoredBook full = DbUtils.getBook(100003L, 2);
        // The downloaded file must exist and have content; File.length gives 0 for a missing file.
        assertTrue(new File(full.getPath()).length() > 0);
        assertTrue(DbUtils.getHiddenBooks().isEmpty());
        assertTrue(AccountHelper.getInstance(activity).getArchiveBooks().isEmpty());
    }

    /** Issue 9 item 11: reading an archived book from a store list restores the stored row, so it leaves the archive. */
    @Test
    public void readingAnArchivedBookFromAStoreListRestoresTheStoredRow() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        archivedFor(100003);
        ArrayList<StoredBook> books = new ArrayList<StoredBook>();
        books.add(new StoredBook(CatalitClient.getInstance().getBook(ctx, 100003)));
        BookListActivity activity = Robolectric.buildActivity(BookListActivity.class,
                new Intent(ctx, BookListActivity.class).putParcelableArrayListExtra("books", books)).setup().get();
        settle();
        AbsListView list = (AbsListView) activity.findViewById(R.id.books_list);
        View row = list.getAdapter().getView(0, null, list);

        // The read button on a store list row must also take the stored row out of the archive.
        row.findViewById(R.id.book_read_button).performClick();
        settle();

        assertTrue(DbUtils.getHiddenBooks().isEmpty());
        assertNotNull(DbUtils.getBook(100003L, 2));
        assertTrue(AccountHelper.getInstance(ctx).getArchiveBooks().isEmpty());
    }
}
