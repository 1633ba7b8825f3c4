/*
 * Queries the search suggestion provider through the content resolver, with the query text
 * appended to the suggest path, and follows picked suggestions through BookSearchableActivity. The
 * first test counts rows for a book the logged-in user owns, which carry READ_SEGMENT as intent
 * data. It then builds a read/<id> URI to open that book's card. The other tests add an own book
 * whose author lacks a last name, and clear the provider's static caches by reflection to stand
 * for a fresh process.
 */
package ru.calvovel.android.flybook.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.client.entitys.StoredAuthor;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.BookActivity;
import ru.calvovel.android.flybook.ui.BookSearchableActivity;

public class BookSuggestionProviderTest extends HostedTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** An own book whose title and author both match is suggested once (issue 9 item 12) and opens from the DB. */
    @Test
    public void ownBookMatchingTitleAndAuthorListedOnce() {
        // Uses a user expected in the server's data already, unlike tests that add their own with
        // addUser.
        AccountHelper.getInstance(context).login(context, "reader", "secret1", "");
        settle();

        // Uri.encode turns the space into %20, so both words stay in one path segment.
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://"
                + "ru.calvovel.android.flybook.providers.BookSuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY
                + "/" + Uri.encode("lighthouse vetrova")), null, null, null, null);
        int own = 0;
        String data = null;
        while (cursor.moveToNext()) {
            // Counts only own-book rows with this exact title; catalog rows for the same book
            // carry other intent data and are ignored.
            if (BookSuggestionProvider.READ_SEGMENT.equals(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)))
                    && "The Lighthouse Keeper's Secret".equals(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)))) {
                own++;
                // Rebuilt the way the search activity receives it: "read/" plus the data id
                // column, for example read/100001.
                data = "read/" + cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
            }
        }
        cursor.close();
        // Exactly one row: matching both the title and the author must not produce a second own
        // row.
        assertEquals(1, own);

        Intent pick = new Intent(Intent.ACTION_VIEW, Uri.parse(data)).setClass(context, BookSearchableActivity.class);
        // The search activity answers by starting BookActivity; the book it hands over must be the
        // owned one, 100001.
        Intent card = shadowOf(Robolectric.buildActivity(BookSearchableActivity.class, pick).setup().get()).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(100001L, (long) ((StoredBook) card.getParcelableExtra("book")).getHubId());
    }

    /** An own book whose author has no last name (issue 17) is passed over; catalog rows still come. */
    @Test
    public void ownBookAuthorWithoutLastNameIsSkipped() {
        // Only a first name is set, so the author's last name stays unset; the book is added to
        // the account locally, not on the server.
        StoredBook own = new StoredBook();
        own.setHubId(900001L);
        own.setTitle("Notes");
        StoredAuthor author = new StoredAuthor();
        author.setFirstName("Anon");
        own.addAuthor(author);
        AccountHelper.getInstance(context).addUserBook(own);

        Cursor cursor = context.getContentResolver().query(Uri.parse("content://"
                + "ru.calvovel.android.flybook.providers.BookSuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY
                + "/lighthouse"), null, null, null, null);
        // The query must still return catalog rows instead of failing on this book.
        assertTrue(cursor.getCount() > 0);
        cursor.close();
    }

    /** A suggestion picked before any catalog search of the process, as after a restart (issue 17), opens nothing. */
    @Test
    public void suggestionBeforeAnyCatalogSearchOpensNothing() throws Exception {
        // Clears the three static caches as a new process would have them; the names must match
        // the provider's fields, or getDeclaredField throws.
        for (String cache : new String[]{"suggestCache", "authorCache", "sequenceCache"}) {
            Field field = BookSuggestionProvider.class.getDeclaredField(cache);
            field.setAccessible(true);
            field.set(null, null);
        }
        // One URI per kind (book, author, sequence); with the caches empty, none of them may start
        // an activity.
        for (String data : new String[]{"book/100001", "author/a1", "sequence/3"}) {
            Intent pick = new Intent(Intent.ACTION_VIEW, Uri.parse(data)).setClass(context, BookSearchableActivity.class);
            assertNull(shadowOf(Robolectric.buildActivity(BookSearchableActivity.class, pick).setup().get()).getNextStartedActivity());
        }
    }
}
