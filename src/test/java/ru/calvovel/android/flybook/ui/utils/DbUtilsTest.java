/*
 * Exercises DbUtils directly on the app's storage through its entities. book() makes a minimal
 * book with one author. The tests use it to check that repeated syncs don't duplicate books or
 * authors, and that author matching handles an own book's nameless external author and an
 * author-less book. They also check that deleting a book takes its media files, bookmarks and
 * highlights with it, and how highlights are picked for a page range.
 */
package ru.calvovel.android.flybook.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.client.entitys.StoredAuthor;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.client.entitys.StoredBookMedia;
import ru.calvovel.android.flybook.litres_book.BookPosition;
import ru.calvovel.android.flybook.ui.read.Bookmark;
import ru.calvovel.android.flybook.ui.read.Highlight;

/** The storage rules My books, downloads and the reader rest on (issue 4: the ORM through the app's entities). */
public class DbUtilsTest extends HostedTest {

    /**
     * Title and author follow the arguments: book(3, 9, "a2") gives Book 3 by author a2 with last
     * name Last a2, and a null author id gives the last name Last null.
     */
    private static StoredBook book(long hub, int status, String authorId) {
        StoredBook book = new StoredBook();
        book.setHubId(hub);
        book.setStatus(status);
        book.setTitle("Book " + hub);
        StoredAuthor author = new StoredAuthor();
        author.setAuthorId(authorId);
        author.setLastName("Last " + authorId);
        book.addAuthor(author);
        return book;
    }

    @Test
    public void repeatedSyncSavesEachBookOnceWithSharedAuthors() {
        // The same three books are saved twice; the counts below show the second pass adds no
        // rows.
        for (int sync = 0; sync < 2; sync++) {
            List<StoredBook> books = new ArrayList<StoredBook>();
            books.add(book(1, 5, "a1"));
            books.add(book(2, 5, "a1"));
            books.add(book(3, 9, "a2"));
            DbUtils.saveBoughtBooks(books);
        }
        List<StoredBook> bought = DbUtils.getBoughtBooks();
        // 2 and 1 match the two books saved with status 5 and the single one with status 9.
        assertEquals(2, bought.size());
        assertEquals(1, DbUtils.getHiddenBooks().size());
        // Both bought books have author a1, so they must point to one author row whichever order
        // they come in.
        Long first = DbUtils.getBookAuthors(bought.get(0).getId()).get(0).getId();
        assertEquals(first, DbUtils.getBookAuthors(bought.get(1).getId()).get(0).getId());
        // The author list is filled on the books getBoughtBooks returns, not only through
        // getBookAuthors.
        assertEquals("Last a1", bought.get(1).getAuthorList().get(0).getLastName());
        // Hub 3 was saved with 9: haveBook finds it for 9 and not for 2 or 5.
        assertTrue(DbUtils.haveBook(3L, 9) && !DbUtils.haveBook(3L, 2, 5));
    }

    /** An own book's author without a first name (issue 12) is stored as its own, not matched to another. */
    @Test
    public void externalAuthorWithoutFirstNameIsNotMatched() {
        // An author with an id is stored first, so a loose match would have another author to land
        // on.
        DbUtils.saveBook(book(5, 2, "a4"));
        // Hub -1 and a null author id; its only name is the last name set below.
        StoredBook own = book(-1, 2, null);
        own.getAuthorList().get(0).setExternal(true);
        own.getAuthorList().get(0).setLastName("Holm");
        DbUtils.saveBook(own);
        // saveBook wrote the new row's id into the object, which this lookup relies on.
        assertEquals("Holm", DbUtils.getBookAuthors(own.getId()).get(0).getLastName());
    }

    /** A book without authors (issue 17) lists none, not every stored author. */
    @Test
    public void bookWithoutAuthorsListsNone() {
        // Stored first so that a query for an author-less book would have an author to return
        // wrongly.
        DbUtils.saveBook(book(8, 2, "a5"));
        StoredBook none = book(9, 2, null);
        none.getAuthorList().clear();
        DbUtils.saveBook(none);
        assertTrue(DbUtils.getBookAuthors(none.getId()).isEmpty());
    }

    @Test
    public void deletingADownloadedBookRemovesFilesMediaAndMarks() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        StoredBook book = book(4, 2, "a3");
        book.setType(4);
        // The main file 4.pdf is never created, so deleting has to cope with a file that is not
        // there.
        book.setPath(new File(dir, "4.pdf").getPath());
        StoredBookMedia media = new StoredBookMedia();
        media.setGroupId(10);
        media.setPath(new File(dir, "4-1.pdf").getPath());
        book.getBookMedia().add(media);
        // Only the media file is created, so its removal can be checked.
        new FileOutputStream(media.getPath()).close();
        DbUtils.saveBook(book);
        DbUtils.saveBookmark(new Bookmark(3, 0, "mark", "text", 4L, book.getId()));
        DbUtils.saveHighlight(new Highlight(new BookPosition(1, 0), new BookPosition(1, 5), "quote", null, book.getId()));
        // The media row is in place before the delete.
        assertEquals(1, DbUtils.getBookMediaListFiltered(DbUtils.getBook(book.getId())).size());

        DbUtils.deleteBook(book.getId());

        assertFalse(new File(media.getPath()).exists());
        assertTrue(DbUtils.getBookMediaList(book.getId()).isEmpty());
        assertTrue(DbUtils.getBookmarksByBookId(book.getId()).isEmpty());
        assertTrue(DbUtils.getHighlightsByBookId(book.getId()).isEmpty());
        // The book row itself is gone too.
        assertEquals(null, DbUtils.getBook(book.getId()));
    }

    @Test
    public void highlightsOfAPageAreFoundByPosition() {
        // No book row is saved for id 7; the highlights are stored against the bare id.
        Long bookId = 7L;
        DbUtils.saveHighlight(new Highlight(new BookPosition(1, 0), new BookPosition(1, 5), "before", null, bookId));
        DbUtils.saveHighlight(new Highlight(new BookPosition(3, 12), new BookPosition(3, 20), "inside", null, bookId));
        DbUtils.saveHighlight(new Highlight(new BookPosition(5, 0), new BookPosition(6, 0), "after", "my note", bookId));
        DbUtils.saveHighlight(new Highlight(new BookPosition(2, 0), new BookPosition(3, 11), "into", null, bookId));

        // The page runs from (3, 10) up to (5, 0). before ends at (1, 5) and is left out. into
        // runs from (2, 0) to (3, 11), reaches into the page and counts. after starts exactly at
        // (5, 0) and is left out, so the end is exclusive.
        List<String> page = texts(DbUtils.getHighlights(bookId, new BookPosition(3, 10), new BookPosition(5, 0)));
        // With no end, everything reaching past (3, 10) comes back, after included.
        List<String> rest = texts(DbUtils.getHighlights(bookId, new BookPosition(3, 10), null));

        // Range results come in the order they were saved, not by position: into starts earliest
        // but was saved last, so it comes last.
        assertEquals(List.of("inside", "into"), page);
        assertEquals(List.of("inside", "after", "into"), rest);
        // In position order (before, into, inside, after) index 3 is after, the highlight with the
        // note; in save order it would be into.
        assertEquals("my note", DbUtils.getHighlightsByBookId(bookId).get(3).getUserNote());
    }

    private static List<String> texts(List<Highlight> highlights) {
        List<String> texts = new ArrayList<String>();
        for (Highlight h : highlights) texts.add(h.getText());
        return texts;
    }
}
