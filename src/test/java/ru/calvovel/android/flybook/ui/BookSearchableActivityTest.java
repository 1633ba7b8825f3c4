/*
 * Covers search: a query intent to BookSearchableActivity, the suggestion content provider queried
 * by URI, and the VIEW intent sent when a suggestion is picked. suggestions() reads the provider
 * the way the search framework does and joins each row's intent data and data id into one string.
 * pick() passes that string back as the data of an ACTION_VIEW intent and returns whatever the
 * activity started before it finished. The order of suggestions() calls matters, because a later
 * query decides whether an earlier series row still resolves.
 */
package ru.calvovel.android.flybook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.adapters.BookListType;

public class BookSearchableActivityTest extends HostedTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private BookSearchableActivity search(String query) {
        // ACTION_SEARCH with the text under SearchManager.QUERY is how a typed search reaches the
        // searchable activity.
        Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(context, BookSearchableActivity.class)
                .putExtra(SearchManager.QUERY, query);
        BookSearchableActivity activity = Robolectric.buildActivity(BookSearchableActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Suggestion rows as the search framework reads them: text and "kind/id" intent data. */
    static List<String[]> suggestions(Context context, String query) {
        // The URI is built from the provider authority, the standard suggestion query path and the
        // URL-encoded query, so a query with a space, such as the l, arrives as one path segment.
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://"
                + "ru.calvovel.android.flybook.providers.BookSuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY
                + "/" + Uri.encode(query)), null, null, null, null);
        List<String[]> rows = new ArrayList<String[]>();
        // Each row becomes a pair of the display text and data/id, and pick() uses the second part
        // as its intent's data URI.
        while (cursor.moveToNext()) {
            rows.add(new String[]{cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)),
                    cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)) + "/"
                            + cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID))});
        }
        // The cursor is closed after reading, since only the copied strings are returned.
        cursor.close();
        return rows;
    }

    /** Picks a suggestion: the framework sends ACTION_VIEW with the row's data to the searchable activity. */
    static Intent pick(Context context, String data) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data)).setClass(context, BookSearchableActivity.class);
        BookSearchableActivity activity = Robolectric.buildActivity(BookSearchableActivity.class, intent).setup().get();
        // The searchable activity must hand off and finish at once. The result is null when it
        // started nothing.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Job 4: a search lists the matching books; one hit opens its card; no hit shows the notice. */
    @Test
    public void searchListsOpensOrReportsNothing() {
        BookSearchableActivity activity = search("vetrova");
        Screens.frame();
        assertEquals("vetrova", activity.getTitle());
        assertEquals(Arrays.asList("The Lighthouse Keeper's Secret", "Fog over the Harbour", "The Last Ferry",
                "Island Without Maps"), Screens.titles((AbsListView) activity.findViewById(R.id.books_list)));

        // A search with a single hit skips the list: the activity starts the card for that book
        // and finishes.
        activity = search("crown");
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("Ember Crown", ((StoredBook) card.getParcelableExtra("book")).getTitle());
        assertTrue(activity.isFinishing());

        // A search with no hit hides the list and shows the not-found text.
        activity = search("zzqx");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_book_found_text).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.books_list).getVisibility());
    }

    /** Catalog suggestions: an author, a book and a series row each open their screen. */
    @Test
    public void suggestionsOpenAuthorBookAndSeries() {
        List<String[]> rows = suggestions(context, "vetr");
        assertEquals(1, rows.size());
        assertEquals("Anna Vetrova", rows.get(0)[0]);
        Intent author = pick(context, rows.get(0)[1]);
        assertEquals(AuthorActivity.class.getName(), author.getComponent().getClassName());
        assertEquals("a1", author.getStringExtra("author_id"));

        rows = suggestions(context, "crown");
        assertEquals("Ember Crown", rows.get(0)[0]);
        Intent book = pick(context, rows.get(0)[1]);
        assertEquals(100004L, (long) ((StoredBook) book.getParcelableExtra("book")).getHubId());

        // The query the l matches only the series, so exactly one row comes back.
        rows = suggestions(context, "the l");
        assertEquals(1, rows.size());
        assertEquals("The Lighthouse Cases", rows.get(0)[0]);
        Intent series = pick(context, rows.get(0)[1]);
        assertEquals(BookListActivity.class.getName(), series.getComponent().getClassName());
        // The series intent carries the list type under the package-qualified key, together with
        // the series name and author id that the series list needs.
        assertEquals(BookListType.SEARCH_SEQUENCE_BOOKS, series.getParcelableExtra("ru.calvovel.android.flybook.book_page_code"));
        assertEquals("The Lighthouse Cases", series.getStringExtra("sequence"));
        assertEquals("a1", series.getStringExtra("author_id"));
    }

    /** A series row picked after a newer search has replaced the suggestion cache opens nothing. */
    @Test
    public void staleSeriesSuggestionOpensNothing() {
        // The series row's data is kept, and then a newer query runs, so picking the kept row
        // afterwards must start no activity.
        String series = suggestions(context, "the l").get(0)[1];
        suggestions(context, "crown");
        assertNull(pick(context, series));
    }
}
