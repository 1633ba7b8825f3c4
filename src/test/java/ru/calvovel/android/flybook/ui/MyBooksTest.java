/*
 * Exercises the My books screen against the hosted test server. loginOwning registers a fresh
 * user, buys the given hub ids and runs the bought-books sync. The tests then open
 * MyBooksPagerActivity and read its tabs through MyBooksPagerActivityLike, while row and
 * contextItem fire a row's context menu the way a long press would. Results are checked in the
 * local database through DbUtils and, for the archive, in the server's folder listing as well. One
 * test covers StoredBook's parcel, equality and ordering without any screen, and the last one
 * points the client at a local HttpServer that feeds the sync chosen pages.
 */
package ru.calvovel.android.flybook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.entities.Book;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.tools.BookDownloadManager;
import ru.calvovel.android.flybook.ui.utils.DbUtils;

/** Job 20: My books tabs, the sync of bought books, delete and move to archive. */
public class MyBooksTest extends HostedTest {

    /** Signs a new user in (as the app's re-authentication does), buys the books and syncs My books. */
    public static String loginOwning(long... hubs) {
        Context ctx = RuntimeEnvironment.getApplication();
        // The nanoTime suffix gives every call a login the server has not seen, so tests never
        // share a user or its purchases.
        String login = "mb" + System.nanoTime();
        // The user must exist on the server before tryAuthenticate below, which signs in with the
        // same "pw" password.
        server().addUser(login, "pw", null, 10000);
        try {
            // Authentication has to come first, because each buyBook call takes the session user
            // it leaves in AccountHelper.
            AccountHelper.getInstance(ctx).tryAuthenticate(ctx, login, "pw");
            for (long hub : hubs) {
                // One purchase per hub id, in argument order; with no ids the loop is skipped and
                // only the sync below runs.
                CatalitClient.getInstance().buyBook(ctx, AccountHelper.getInstance(ctx).getSessionUser(), hub, "", "");
            }
        } catch (Exception e) {
            // Checked failures from sign-in or purchase are rethrown unchecked, so a failed buy
            // fails the calling test at once and callers need not declare exceptions.
            throw new RuntimeException(e);
        }
        // The sync runs once, after every purchase, so a single load sees all the bought books;
        // settle() lets its queued work finish before the login is returned.
        AccountHelper.getInstance(ctx).loadUserBooks(ctx);
        settle();
        return login;
    }

    /** The row of a My books / Archive tab showing the book, or null. */
    static View row(MyBooksPagerActivityLike activity, int tab, long hub) {
        // Each row is built fresh through the adapter's getView, and the StoredBook under
        // R.id.book_tag decides the match. Every activity.list(tab) call also re-selects the tab
        // and settles, so this happens for every row checked.
        for (int i = 0; i < activity.list(tab).getAdapter().getCount(); i++) {
            View row = activity.list(tab).getAdapter().getView(i, null, activity.list(tab));
            if (((StoredBook) row.getTag(R.id.book_tag)).getHubId() == hub) return row;
        }
        return null;
    }

    /** Fires a context-menu item of a list row as the framework would. */
    static RoboMenuItem contextItem(int id, final View row) {
        // onContextItemSelected reads the clicked row from getMenuInfo, so it is overridden to
        // return the given row. Position and id are both 0, so the tests rely on the handler
        // taking the book from the row view, since rows of different books are passed at the same
        // position.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
            }
        };
    }

    /** The tab lists of a pager activity (My books or Archive). */
    static class MyBooksPagerActivityLike {
        /**
         * The activity's layout must hold a ViewPager R.id.my_books_pager whose pages each contain
         * a list R.id.my_books_list.
         */
        final android.support.v4.app.FragmentActivity activity;

        MyBooksPagerActivityLike(android.support.v4.app.FragmentActivity activity) {
            this.activity = activity;
        }

        AbsListView list(int tab) {
            ViewPager pager = (ViewPager) activity.findViewById(R.id.my_books_pager);
            // The page is selected and settled first so its fragment is created and laid out; only
            // then does fragment.getView() have a list to find.
            pager.setCurrentItem(tab);
            settle();
            PagerAdapter adapter = pager.getAdapter();
            Fragment fragment = (Fragment) adapter.instantiateItem(pager, tab);
            return (AbsListView) fragment.getView().findViewById(R.id.my_books_list);
        }

        List<String> titles(int tab) {
            List<String> titles = new ArrayList<String>();
            AbsListView list = list(tab);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Reads the adapter's items rather than the views, so the list comes back in the
                // tab's own sort order.
                titles.add(((StoredBook) list.getAdapter().getItem(i)).getTitle());
            }
            return titles;
        }
    }

    @Test
    public void syncedBooksShowInRecentTitleAndAuthorTabs() {
        loginOwning(100009, 100012);
        MyBooksPagerActivityLike screen = new MyBooksPagerActivityLike(Robolectric.buildActivity(MyBooksPagerActivity.class).setup().get());
        settle();

        // Tab 0 holds both bought books. Tab 1 lists them in title order, and tab 2 lists them the
        // other way round, so its order is not taken from the title.
        assertEquals(2, screen.titles(0).size());
        assertEquals(List.of("Hidden Atlas", "Island Without Maps"), screen.titles(1));
        assertEquals(List.of("Island Without Maps", "Hidden Atlas"), screen.titles(2));
        // The synced record is looked up with 5 as the second getBook argument and must carry
        // status 5.
        assertEquals(5, DbUtils.getBook(100012L, 5).getStatus());
    }

    @Test
    public void moveToArchiveAndDelete() throws Exception {
        loginOwning(100003);
        // This first activity only serves as the Context for fetching and downloading the trial
        // book.
        MyBooksPagerActivity activity = Robolectric.buildActivity(MyBooksPagerActivity.class).setup().get();
        StoredBook trial = new StoredBook(CatalitClient.getInstance().getBook(activity, 100002));
        BookDownloadManager.getInstance().downloadTrialBook(trial, activity);
        settle();
        // The screen is built again after the download so its tab lists load the trial book
        // alongside the bought one.
        activity = Robolectric.buildActivity(MyBooksPagerActivity.class).setup().get();
        MyBooksPagerActivityLike screen = new MyBooksPagerActivityLike(activity);
        // The path is read before the delete, so afterwards the test can check that the file
        // itself is gone.
        String trialPath = DbUtils.getBook(100002L, 1).getPath();

        // Both rows come from tab 1: the bought book goes to the archive and the trial book is
        // deleted.
        activity.onContextItemSelected(contextItem(R.id.my_books_archive_menu, row(screen, 1, 100003)));
        settle();
        activity.onContextItemSelected(contextItem(R.id.my_books_delete_menu, row(screen, 1, 100002)));
        settle();

        assertTrue(screen.titles(1).isEmpty());
        // The archived book leaves the tab but stays in the database among the hidden books, with
        // status 9.
        assertEquals(9, DbUtils.getHiddenBooks().get(0).getStatus());
        assertNull(DbUtils.getBook(100002L, 1));
        assertFalse(new File(trialPath).exists());
        String sid = AccountHelper.getInstance(activity).getSessionUser().getSid();
        // The archive is also checked on the server: the folder listing for this session's sid
        // must return the archived hub id first, so the action reached the server and not only the
        // local database.
        List<Book> archive = CatalitClient.getInstance().getFolderBooks(activity, 0, sid, 0, 30).getBooks();
        assertEquals(100003L, (long) archive.get(0).getHubId());
    }

    /** A book without a hub id, and an own book not saved yet, go through a parcel, compare and sort. */
    @Test
    public void booksWithoutHubIdOrLocalIdParcelCompareAndSort() {
        // Three cases: none has no hub id at all, own has -1, and store has a real hub id.
        StoredBook none = new StoredBook();
        StoredBook own = new StoredBook();
        own.setHubId(-1L);
        StoredBook store = new StoredBook();
        store.setHubId(100003L);

        Parcel parcel = Parcel.obtain();
        none.writeToParcel(parcel, 0);
        // The parcel is rewound before reading; otherwise createFromParcel would start at the end
        // of the written data.
        parcel.setDataPosition(0);
        // A null hub id must survive writeToParcel and CREATOR as null rather than turn into a
        // number.
        assertNull(((StoredBook) StoredBook.CREATOR.createFromParcel(parcel)).getHubId());
        assertFalse(own.equals(none));
        assertFalse(none.equals(own));
        // Two empty books with no hub id and no local id are not equal, so equality is not decided
        // by matching empty fields.
        assertFalse(none.equals(new StoredBook()));
        List<StoredBook> books = new ArrayList<StoredBook>(List.of(store, none, own));
        // The expected order puts the book with a null hub id first, then -1, then 100003.
        Collections.sort(books);
        assertEquals(List.of(none, own, store), books);
    }

    /** Issue 9 item 9: paging ends on the server's empty page, not on a page whose books are all time-limited. */
    @Test
    public void syncKeepsBoughtBooksAfterAPageOfTimeLimitedBooks() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        loginOwning(100003);
        // Precondition: the first sync stored the bought book.
        assertNotNull(DbUtils.getBook(100003L, 5));
        String host = System.getProperty("flybook.host");
        String bookXml;
        // The real book page is fetched once. The (?s) flag lets "." cross line breaks, so the
        // group captures the whole fb2-book element even across lines.
        try (InputStream in = new URL("http://" + host + "/pages/catalit_browser/?art=100003").openStream()) {
            bookXml = new String(in.readAllBytes(), "UTF-8").replaceAll("(?s).*?(<fb2-book .*</fb2-book>).*", "$1");
        }
        StringBuilder rented = new StringBuilder();
        // Thirty copies get hub ids 200000 to 200029 plus a valid_till attribute; together they
        // form a full first page of time-limited books.
        for (int i = 0; i < 30; i++) {
            rented.append(bookXml.replace("hub_id=\"100003\"", "hub_id=\"" + (200000 + i) + "\" valid_till=\"2030-01-01\""));
        }
        // Page 0 holds the thirty time-limited books and page 1 holds the real bought book.
        final String[] pages = {rented.toString(), bookXml};
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", ex -> {
            // The client sends its parameters in the request body, so the body is decoded before
            // it is matched.
            String query = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
            // Requests with my=1 and limit=0, get page 0, and with limit=30, get page 1. Anything
            // else, such as a third request at limit=60, gets -1, which is answered below with
            // pages="0" and no books.
            int page = query.contains("my=1") && query.contains("limit=0,") ? 0 : query.contains("my=1") && query.contains("limit=30,") ? 1 : -1;
            // Real pages announce pages="2".
            byte[] body = ("<catalit-fb2-books pages=\"" + (page < 0 ? 0 : 2) + "\">" + (page < 0 ? "" : pages[page])
                    + "</catalit-fb2-books>").getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            // The length is the exact byte count of the encoded body, so the client reads a
            // complete response.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        fake.start();
        try {
            // Port 0 let the system choose a free port; getAddress().getPort() reads back the port
            // that was actually bound.
            CatalitClient.getInstance().setHost("127.0.0.1:" + fake.getAddress().getPort());
            AccountHelper.getInstance(ctx).loadUserBooks(ctx);
            settle();
        } finally {
            CatalitClient.getInstance().setHost(host);
            fake.stop(0);
        }
        // The sync went past the all-time-limited first page, so the bought book is still stored
        // and still in the user's books, while no time-limited copy was saved.
        assertNotNull(DbUtils.getBook(100003L, 5));
        assertTrue(AccountHelper.getInstance(ctx).getUserBooks().contains(DbUtils.getBook(100003L, 5)));
        assertNull(DbUtils.getBook(200000L, 5));
    }
}
