/*
 * Builds search suggestions for a query string taken from the last segment of the request URI, as
 * a read-only provider. query first lists matching books from the user's own and archive lists,
 * then fills the rest of the same cursor from a catalog search through CatalitClient. Each row's
 * intent data names its kind, and its data id is the key for looking the item up. Catalog authors,
 * books and sequences are also kept in static maps that are rebuilt on each catalog search and
 * read back through the static getters.
 */
package ru.calvovel.android.flybook.providers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.catalit.client.SortOrder;
import ru.calvovel.android.catalit.client.entities.Book;
import ru.calvovel.android.catalit.client.entities.BookResponse;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.SequenceHolder;
import ru.calvovel.android.flybook.client.entitys.StoredAuthor;
import ru.calvovel.android.flybook.client.entitys.StoredBook;

public class BookSuggestionProvider extends ContentProvider {
    /**
     * These strings go into each row's intent data column to mark its kind. READ_SEGMENT marks an
     * own book keyed by book id, BOOK_SEGMENT a catalog book keyed by hub id, AUTHOR_SEGMENT an
     * author keyed by author id, and SEQUENCE_SEGMENT a sequence keyed by the row's own _ID.
     */
    public static final String READ_SEGMENT = "read";
    public static final String SEQUENCE_SEGMENT = "sequence";
    public static final String BOOK_SEGMENT = "book";
    public static final String AUTHOR_SEGMENT = "author";

    private static final String TAG = "BookSuggestionProvider";
    // Количество книг, запрашиваемых из каталога для подсказок
    private static final int SUGGEST_LENGTH = 5;
    /**
     * The caches are static, so all callers of the getters share them. They stay null until the
     * first catalog search builds its rows, and each later search replaces them with new maps, so
     * they hold only the latest results.
     */
    private static HashMap<Long, StoredBook> suggestCache;
    private static HashMap<String, StoredAuthor> authorCache;
    private static HashMap<Integer, SequenceHolder> sequenceCache;

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        MatrixCursor cursor;

        // The search text is the lowercased last path segment. Text shorter than two characters
        // gives a null cursor rather than an empty one.
        final String searchPattern = uri.getLastPathSegment().toLowerCase();
        if (searchPattern.length() < 2) {
            cursor = null;
        } else {
            // The column order must match the Object arrays passed to addRow below: id, title
            // line, subtitle line, action, data, data id, icon.
            final String[] columns = new String[]{BaseColumns._ID,
                    SearchManager.SUGGEST_COLUMN_TEXT_1,
                    SearchManager.SUGGEST_COLUMN_TEXT_2,
                    SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
                    SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                    SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                    SearchManager.SUGGEST_COLUMN_ICON_1};
            cursor = new MatrixCursor(columns);
            // Own books are added first, and the list of matched ones goes to the catalog step so
            // those books are not suggested twice.
            List<StoredBook> myBooks = searchMyBooks(searchPattern, cursor);
            searchCatalog(searchPattern, cursor, myBooks);
        }
        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    /**
     * Only querying is supported; insert, delete and update always throw.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues contentValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(final Uri uri, final String s, final String[] strings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(final Uri uri, final ContentValues contentValues, final String s, final String[] strings) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns true when the author's last name starts with any of the space-separated pattern
     * words, ignoring case; a null last name never matches. For example, "ivan petr" matches the
     * last name "Petrova".
     */
    private boolean isAuthor(StoredAuthor author, String searchPattern) {
        final String[] searchPatterns = searchPattern.toLowerCase().split(" ");
        boolean retVal = false;
        for (String pattern: searchPatterns) {
            final String lastname = author.getLastName();
            if (lastname != null && lastname.toLowerCase().startsWith(pattern)) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    /**
     * Uses the same rule as isAuthor, applied to a sequence name.
     */
    private boolean isSequence(String sequenceName, String searchPattern) {
        final String[] searchPatterns = searchPattern.toLowerCase().split(" ");
        boolean retVal = false;
        for (String pattern: searchPatterns) {
            if (sequenceName.toLowerCase().startsWith(pattern)) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    /**
     * Merges user and archive books into a TreeSet, so a book present in both appears once and
     * books are visited in StoredBook's own ordering. It adds a row for each matching book and
     * returns those books.
     */
    private List<StoredBook> searchMyBooks(final String searchPattern, final MatrixCursor cursor) {
        final Set<StoredBook> myBooks = new TreeSet<StoredBook>(AccountHelper.getInstance(getContext()).getUserBooks());
        myBooks.addAll(AccountHelper.getInstance(getContext()).getArchiveBooks());
        final List<StoredBook> suggestMyBookList = new ArrayList<StoredBook>();

        final String[] searchPatterns = searchPattern.toLowerCase().split(" ");
        // From query the cursor is empty, so counter starts at 1 and the limit is 2. After the
        // first row counter is 2, which is not over the limit; after the second it is 3 and the
        // loop stops, so at most two own-book rows are added.
        int counter = cursor.getCount() + 1;
        final int myBookLimit = counter + 1;
        bookLoop:
        for (StoredBook storedBook : myBooks) {
            titleLoop:
            for (String titleWord: storedBook.getTitle().toLowerCase().split(" ")) {
                for (String pattern: searchPatterns) {
                    if (titleWord.startsWith(pattern)) {
                        suggestMyBookList.add(storedBook);
                        cursor.addRow(new Object[]{
                                counter,
                                storedBook.getTitle(),
                                storedBook.getAuthorListAsString(),
                                Intent.ACTION_VIEW,
                                READ_SEGMENT,
                                String.valueOf(storedBook.getId()),
                                R.drawable.ic_suggest_my_book
                        });
                        counter++;

                        if (counter > myBookLimit) {
                            break bookLoop;
                        }
                        // Only the first matching title word adds a row, and the book is not
                        // checked again by author.
                        continue bookLoop;
                    }
                }
            }
            // This is reached only when no title word matched. The book then matches when any
            // author's last name starts with a pattern word.
            for (StoredAuthor author : storedBook.getAuthorList()) {
                for (String pattern : searchPatterns) {
                    String lastName = author.getLastName();
                    if (lastName != null && lastName.toLowerCase().startsWith(pattern)) {
                        suggestMyBookList.add(storedBook);
                        cursor.addRow(new Object[]{
                                counter,
                                storedBook.getTitle(),
                                storedBook.getAuthorListAsString(),
                                Intent.ACTION_VIEW,
                                READ_SEGMENT,
                                String.valueOf(storedBook.getId()),
                                R.drawable.ic_suggest_my_book
                        });
                        counter++;

                        if (counter > myBookLimit) {
                            break bookLoop;
                        }
                        continue bookLoop;
                    }
                }
            }
        }
        return suggestMyBookList;
    }

    /**
     * Requests up to SUGGEST_LENGTH catalog books from offset 0 and turns each one into an author,
     * sequence or book suggestion. The rows are appended after the rows already in the cursor.
     */
    private void searchCatalog(final String searchPattern, final MatrixCursor cursor,
                               final List<StoredBook> myBookList) {
        try {

            BookResponse bookResponse = CatalitClient.getInstance().
                    searchBooks(getContext(), 0, SUGGEST_LENGTH, searchPattern, false, SortOrder.DEFAULT);
            final List<StoredBook> booksList = new ArrayList<StoredBook>();
            final List<StoredAuthor> authorList = new ArrayList<StoredAuthor>();
            final List<SequenceHolder> sequenceList = new ArrayList<SequenceHolder>();

            // Each catalog book not already suggested goes to exactly one bucket. If one of its
            // authors has a matching last name, that author is used; otherwise its sequence is
            // used if the name matches; otherwise the book itself. Authors and sequences repeated
            // across books are kept once, using contains.
            for (Book book : bookResponse.getBooks()) {

                final StoredBook storedBook = new StoredBook(book);
                // The comparison relies on StoredBook equality between the catalog copy and the
                // own-book entries.
                if (!myBookList.contains(storedBook)) {
                    boolean isAuthor = false;
                    for (StoredAuthor author : storedBook.getAuthorList()) {
                        if (isAuthor(author, searchPattern)) {
                            isAuthor = true;
                            if (!authorList.contains(author)) {
                                authorList.add(author);
                            }
                            break;
                        }
                    }
                    boolean isSequence = false;
                    if (!isAuthor) {
                        if (isSequence(book.getSequence(), searchPattern)) {
                            isSequence = true;
                            // книга из последовательности
                            final SequenceHolder sequenceHolder = new SequenceHolder();
                            sequenceHolder.setName(book.getSequence());
                            // The holder gets the first author's id only when the book has
                            // authors; otherwise it has no author id.
                            if (book.getAuthorList().size() > 0) {
                                sequenceHolder.setAuthorId(book.getAuthorList().get(0).getAuthorId());
                            }
                            if (!sequenceList.contains(sequenceHolder)) {
                                sequenceList.add(sequenceHolder);
                            }
                        }
                    }
                    if (!isAuthor && !isSequence) {
                        booksList.add(storedBook);
                    }
                }
            }
            // Ids continue after the existing rows so each _ID stays unique. Authors come first,
            // then books, then sequences.
            int counter = cursor.getCount() + 1;
            authorCache = new HashMap<String, StoredAuthor>();
            for (StoredAuthor authorHolder : authorList) {
                authorCache.put(authorHolder.getAuthorId(), authorHolder);
                cursor.addRow(new Object[]{
                        counter,
                        authorHolder.getFullName(),
                        null,
                        Intent.ACTION_VIEW,
                        AUTHOR_SEGMENT,
                        authorHolder.getAuthorId(),
                        R.drawable.ic_suggest_author
                });
                counter++;
            }
            suggestCache = new HashMap<Long, StoredBook>();
            for (StoredBook storedBook : booksList) {
                suggestCache.put(storedBook.getHubId(), storedBook);
                cursor.addRow(new Object[]{
                        counter,
                        storedBook.getTitle(),
                        storedBook.getAuthorListAsString(),
                        Intent.ACTION_VIEW,
                        BOOK_SEGMENT,
                        String.valueOf(storedBook.getHubId()),
                        R.drawable.ic_suggest_book
                });
                counter++;
            }
            sequenceCache = new HashMap<Integer, SequenceHolder>();
            for (SequenceHolder sequenceHolder : sequenceList) {
                // Sequences are keyed by their row _ID, which is also their data id. For example,
                // with two own-book rows, one author and two books, the sequence row gets id 6. It
                // is cached under 6, its data id is "6", and it is read back with
                // getCacheSequence(6).
                sequenceCache.put(counter, sequenceHolder);
                cursor.addRow(new Object[]{
                        counter,
                        sequenceHolder.getName(),
                        null,
                        Intent.ACTION_VIEW,
                        SEQUENCE_SEGMENT,
                        String.valueOf(counter),
                        R.drawable.ic_suggest_serie
                });
                counter++;
            }
        } catch (final LitresConnectionException e) {
            if (LogDog.isDebug()) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns the book from the latest catalog search, or null for a hub id not in it or before any
     * search succeeded.
     */
    public static StoredBook getCacheBook(long hubId) {
        return suggestCache == null ? null : suggestCache.get(hubId);
    }

    /**
     * Returns the author from the latest catalog search by author id, or null when the id is not
     * there or no search has filled the cache.
     */
    public static StoredAuthor getCacheAuthor(String authorId) {
        return authorCache == null ? null : authorCache.get(authorId);
    }

    /**
     * The key is the number sent as the sequence row's data id; returns null for any other number
     * or before a search.
     */
    public static SequenceHolder getCacheSequence(int keyId) {
        return sequenceCache == null ? null : sequenceCache.get(keyId);
    }
}
