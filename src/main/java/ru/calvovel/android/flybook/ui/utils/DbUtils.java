/*
 * Keeps the local book library in the ORM-backed database. Books are written together with their
 * author, category and media rows, and read back with those rows reattached from the join tables.
 * Deletion runs the other way: files, bookmarks, highlights, sync maps, media and join rows go
 * before the book row itself, and an author is dropped only once no other book links to it.
 * Bookmark and highlight removal either deletes the matching LastSyncMap row or keeps it, unlinked
 * and flagged as deleted, so sync can still see the removal. Bulk save and delete paths open one
 * transaction on a single EntityManager and hand it down to the per-book helpers.
 */
package ru.calvovel.android.flybook.ui.utils;

import com.umojo.orm.EntityManager;
import com.umojo.orm.EntityManagerFactory;
import com.umojo.orm.core.query.Query;

import java.util.ArrayList;
import java.util.List;

import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.flybook.LitresApp;
import ru.calvovel.android.flybook.client.entitys.BookCategory;
import ru.calvovel.android.flybook.client.entitys.BookToAuthor;
import ru.calvovel.android.flybook.client.entitys.InappPurchase;
import ru.calvovel.android.flybook.client.entitys.LastSyncMap;
import ru.calvovel.android.flybook.client.entitys.StoredAuthor;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.client.entitys.StoredBookMedia;
import ru.calvovel.android.flybook.client.entitys.StoredUser;
import ru.calvovel.android.flybook.litres_book.BookPosition;
import ru.calvovel.android.flybook.ui.read.Bookmark;
import ru.calvovel.android.flybook.ui.read.BookmarkPdf;
import ru.calvovel.android.flybook.ui.read.Highlight;

/**
 * Static helpers over the ORM for books, authors, categories, media, bookmarks, highlights, sync
 * maps, in-app purchases and the user. Each helper gets its EntityManager from getEm(), except
 * where one is passed in so that several steps share a transaction. The purchase, preview and
 * subscription checks compare status and group numbers as plain literals, so changing a StoredBook
 * status or a StoredBookMedia group value means updating them too.
 */
public final class DbUtils {
    /**
     * Log tag, used only by the timing message in getMyBooks.
     */
    private final static String TAG = "DbUtils";

    /**
     * Begins no transaction of its own. Bulk callers use the overload below with their own
     * EntityManager.
     */
    public static void saveBook(StoredBook book) {
        EntityManager em = getEm();
        saveBook(em, book);
    }

    /**
     * Creates the book row first so book.getId() is set for the join and media rows that follow.
     * Stored authors are reused: external ones match on first and last name, plus middle name when
     * set, and others match on AUTHOR_ID.
     */
    public static void saveBook(EntityManager em, StoredBook book) {
        em.create(book);

        List<StoredAuthor> authors = book.getAuthorList();
        for (StoredAuthor author : authors) {
            Query<StoredAuthor> authorQuery = em.createQuery(StoredAuthor.class);

            // An external author lacking a first or last name can't be matched by name, so the
            // query is dropped and a new author row is created.
            if (author.isExternal()) {
                if(author.getFirstName() != null && author.getLastName() != null) {
                    authorQuery = authorQuery.where("FIRST_NAME").isEqualTo(author.getFirstName()).and("LAST_NAME").isEqualTo(author.getLastName());
                    if(author.getMiddleName() != null) authorQuery = authorQuery.and("MIDDLE_NAME").isEqualTo(author.getMiddleName());
                } else authorQuery = null; // not matched by name: a new author
            } else {
                authorQuery = authorQuery.where("AUTHOR_ID").isEqualTo(author.getAuthorId());
            }

            // When a stored author matches, the loop variable is replaced by it, so the join row
            // uses the stored author's id rather than the incoming one's.
            if (authorQuery != null && authorQuery.loadCount() > 0) {
                author = authorQuery.loadSingle();
            } else {
                em.create(author);
            }

            BookToAuthor bookToAuthor = new BookToAuthor(book.getId(), author.getId());
            // Checking the pair first keeps a repeated author in one book's list from adding a
            // second identical join row.
            if (!isBookToAuthorExist(em, bookToAuthor))
                em.create(bookToAuthor);
        }

        // Adds one BookCategory row per category id, with no check for an existing pair.
        for (long category : book.getCategories()) {
            BookCategory bookCategory = new BookCategory(book.getId(), category);
            em.create(bookCategory);
        }

        // Runs last because media rows need the book's id from the create above.
        setBookMedia(book, em);
    }

    /**
     * Media rows are stored only for fully loaded, preview loaded or bought books; for any other
     * status the media list is not written. Each row gets both the local id and the hub id, which
     * later queries filter on (BOOK_ID, BOOK_HUB_ID).
     */
    private static void setBookMedia(StoredBook book, EntityManager em) {
        if (book.getStatus() == StoredBook.STATUS_FULL_LOADED ||
                book.getStatus() == StoredBook.STATUS_PREVIEW_LOADED ||
                book.getStatus() == StoredBook.STATUS_BOUGHT) {

            for (StoredBookMedia m : book.getBookMediaList()) {
                m.setBookId(book.getId());
                m.setBookHubId(book.getHubId());
                em.create(m);
            }
        }
    }

    /**
     * Filters first, then writes the accepted books. A status-5 book is skipped when its hub id
     * already exists at status 2 or 5. A status-9 book is skipped when its hub id exists at status
     * 9. Books with any other status are never saved. Example: hub 42 at status 5 with a stored
     * row at hub 42 status 2 is skipped, while hub 43 at status 9 with no stored status-9 row is
     * saved.
     */
    public static void saveBoughtBooks(List<StoredBook> books) {
        List<StoredBook> newBooks = new ArrayList<StoredBook>();
        for (StoredBook b : books) {
            if (5 == b.getStatus() && !haveBook(b.getHubId(), 2, 5)) {
                newBooks.add(b);
            } else {
                if (9 == b.getStatus() && !haveBook(b.getHubId(), 9))
                    newBooks.add(b);
            }
        }

        // The filtering queries run before the transaction opens, so only the writes share it.
        EntityManager em = getEm();
        em.beginTransaction();
        for (StoredBook b : newBooks) {
            DbUtils.saveBook(em, b);
        }
        em.commit();
    }

    /**
     * For each bought book, deletePreview removes the preview-loaded copy with the same hub id,
     * together with its files and rows. The bought row itself stays.
     */
    public static void cleanBoughtPreviews() {
        EntityManager em = getEm();
        List<StoredBook> bought = em.createQuery(StoredBook.class).where("STATUS").isEqualTo(StoredBook.STATUS_BOUGHT).load();

        for (StoredBook b : bought) {
            DbUtils.deletePreview(b.getHubId());
        }
    }

    /**
     * Status 5 is set on the caller's object before the check. The object is therefore changed
     * even when nothing is saved because a row at status 2 or 5 already exists.
     */
    public static void saveBoughtBook(StoredBook book) {
        book.setStatus(5);
        if (!DbUtils.haveBook(book.getHubId(), 2, 5))
            DbUtils.saveBook(book);
    }

    /**
     * Changes STATUS only in the database, matched by local id. The passed object keeps its old
     * status.
     */
    public static void updateBookStatus(StoredBook book, int newStatus) {
        getEm().createQuery(StoredBook.class).where("ID").isEqualTo(book.getId())
                .update("STATUS", newStatus);
    }

    public static void updateBook(StoredBook book) {
        getEm().save(book);
    }

    /**
     * The varargs are boxed into an Integer array for the IN clause. The result is true when at
     * least one row has this hub id and any of the given statuses. Example: haveBook(42, 2, 5) is
     * true if a row at hub 42 has status 5.
     */
    public static boolean haveBook(Long hubId, int... statuses) {
        boolean result = false;
        EntityManager em = getEm();
        Integer[] stats = new Integer[statuses.length];
        int i = 0;
        for (int stat : statuses) {
            stats[i] = stat;
            i++;
        }
        Query<StoredBook> query = em.createQuery(StoredBook.class).where("HUB_ID").isEqualTo(hubId).and("STATUS").in(stats);
        if (query.loadCount() > 0) {
            result = true;
        }
        return result;
    }

    public static StoredBook getBookByPath(String path) {
        EntityManager em = getEm();
        // Authors and categories are attached from the join tables, but the media list is not
        // loaded here, unlike getBook(long).
        StoredBook book = em.createQuery(StoredBook.class).where("PATH").isEqualTo(path).loadSingle();
        if (book != null) {
            setAuthors(em, book);
            setBookCategory(em, book);
        }
        return book;
    }

    /**
     * Looks up the single row for this hub id and status pair. It gets authors and categories but
     * no media list.
     */
    public static StoredBook getBook(Long hubId, int bookStatus) {
        EntityManager em = getEm();
        StoredBook book = em.createQuery(StoredBook.class).where("HUB_ID").isEqualTo(hubId).and("STATUS").isEqualTo(bookStatus).loadSingle();
        if (book != null) {
            setAuthors(em, book);
            setBookCategory(em, book);
        }
        return book;
    }

    /**
     * Unlike getMyBooks, this leaves out preview-loaded and expired-subscription books. A bought
     * book is added, with its media, only when contains (StoredBook.equals) finds no match in the
     * list. Authors and categories are attached once, to the merged list.
     */
    public static List<StoredBook> getMyBooksProvider() {
        EntityManager em = getEm();

        List<StoredBook> downloadedBooks = em.createQuery(StoredBook.class).where("STATUS").in(new Integer[]{StoredBook.STATUS_FULL_LOADED, StoredBook.STATUS_USER_BOOK, StoredBook.STATUS_SUBSCRIPTION_BOOK}).load();

        for (StoredBook b : downloadedBooks) {
            b.setBookMediaList(getBookMediaList(b.getId()));
        }

        List<StoredBook> boughtBook = em.createQuery(StoredBook.class).where("STATUS").isEqualTo(StoredBook.STATUS_BOUGHT).load();
        for (StoredBook b : boughtBook) {
            if (!downloadedBooks.contains(b)) {
                b.setBookMediaList(getBookMediaList(b.getId()));
                downloadedBooks.add(b);
            }
        }

        setAuthors(em, downloadedBooks);
        return downloadedBooks;
    }

    /**
     * Does the same merge as getMyBooksProvider over a wider status set. Here the media list is
     * loaded for every bought book before the duplicate check. The elapsed milliseconds are logged
     * at debug level.
     */
    public static List<StoredBook> getMyBooks() {
        long responseTime = System.currentTimeMillis();
        EntityManager em = getEm();
        List<StoredBook> downloadedBooks = em.createQuery(StoredBook.class).where("STATUS").in(new Integer[]{StoredBook.STATUS_FULL_LOADED, StoredBook.STATUS_USER_BOOK, StoredBook.STATUS_PREVIEW_LOADED, StoredBook.STATUS_SUBSCRIPTION_BOOK, StoredBook.STATUS_EXPIRED_SUBSCRIPTION}).load();
        for (StoredBook b : downloadedBooks) {
            b.setBookMediaList(getBookMediaList(b.getId()));
        }

        List<StoredBook> boughtBook = em.createQuery(StoredBook.class).where("STATUS").isEqualTo(StoredBook.STATUS_BOUGHT).load();
        for (StoredBook b : boughtBook) {
            b.setBookMediaList(getBookMediaList(b.getId()));
            if (!downloadedBooks.contains(b)) {
                downloadedBooks.add(b);
            }
        }

        setAuthors(em, downloadedBooks);
        long interval = System.currentTimeMillis() - responseTime;
        LogDog.logDebug(TAG, String.format("getMyBooks: %d ms", interval));
        return downloadedBooks;
    }

    /**
     * The list overload of setAuthors fills both authors and categories; media lists are loaded
     * afterwards.
     */
    public static List<StoredBook> getBoughtBooks() {
        EntityManager em = getEm();
        List<StoredBook> bookList = em.createQuery(StoredBook.class).where("STATUS").isEqualTo(StoredBook.STATUS_BOUGHT).load();
        setAuthors(em, bookList);

        for (StoredBook b : bookList) {
            b.setBookMediaList(getBookMediaList(b.getId()));
        }
        return bookList;
    }

    public static List<StoredBook> getDownloadedSubscriptionBooks() {
        EntityManager em = getEm();
        // Rows are selected by the status literals 2 and 7. Each one gets authors, categories and
        // its media list.
        List<StoredBook> books = em.createQuery(StoredBook.class).where("STATUS").in(new Integer[]{2, 7}).load();
        setAuthors(em, books);
        for (StoredBook b : books) {
            b.setBookMediaList(getBookMediaList(b.getId()));
        }
        return books;
    }

    public static List<StoredBook> getHiddenBooks() {
        EntityManager em = getEm();
        List<StoredBook> books = em.createQuery(StoredBook.class).where("STATUS").isEqualTo(StoredBook.STATUS_HIDDEN).load();
        setAuthors(em, books);
        for (StoredBook b : books) {
            b.setBookMediaList(getBookMediaList(b.getId()));
        }
        return books;
    }

    public static void deleteBook(long id) {
        EntityManager em = getEm();
        deleteBook(em, id);
    }

    /**
     * Book files, bookmarks and highlights are removed only for fully loaded, preview loaded and
     * user-book statuses. For every found book, media files with their PDF bookmarks, author links
     * (with orphaned authors) and category links go next, and the book row goes last. An unknown
     * id does nothing.
     */
    public static void deleteBook(EntityManager em, long id) {
        StoredBook book = em.find(StoredBook.class, id);
        if (book != null) {
            if (StoredBook.STATUS_FULL_LOADED == book.getStatus()
                    || StoredBook.STATUS_PREVIEW_LOADED == book.getStatus()
                    || StoredBook.STATUS_USER_BOOK == book.getStatus()) {
                FileUtils.deleteBookFiles(book);
                deleteBookmarksAndHighlights(id);
            }
            // These helpers take their own EntityManager from getEm rather than using em.
            deleteBookMediaAndFiles(id);
            deleteBookToAuthor(id);
            deleteBookCategory(id);
            em.delete(book);
        }
    }

    /**
     * Removes the rows but, unlike deleteBook, leaves book files and media rows in place.
     * Bookmarks and highlights are also cleared for subscription books.
     */
    public static void removeBookFromDb(long id) {
        EntityManager em = getEm();
        StoredBook book = em.find(StoredBook.class, id);
        if (StoredBook.STATUS_FULL_LOADED == book.getStatus()
                || StoredBook.STATUS_PREVIEW_LOADED == book.getStatus()
                || StoredBook.STATUS_USER_BOOK == book.getStatus()
                || StoredBook.STATUS_SUBSCRIPTION_BOOK == book.getStatus()) {
            deleteBookmarksAndHighlights(id);
        }
        deleteBookToAuthor(id);
        deleteBookCategory(id);
        em.delete(book);
    }

    /**
     * Removes the preview-loaded row for a hub id, in this order: its file, then its trial-group
     * media with their files and PDF bookmarks, then bookmarks, highlights, sync maps, author
     * links and category links, and the row itself last. Nothing happens when no preview row
     * exists.
     */
    public static void deletePreview(Long hubId) {
        Query<StoredBook> delQuery = getEm().createQuery(StoredBook.class).where("HUB_ID").isEqualTo(hubId)
                .and("STATUS").isEqualTo(StoredBook.STATUS_PREVIEW_LOADED);
        StoredBook book = delQuery.loadSingle();
        if (book != null) {
            FileUtils.deleteFile(book.getPath());

            Query<StoredBookMedia> mediaQuery = getEm().createQuery(StoredBookMedia.class)
                    .where("BOOK_HUB_ID").isEqualTo(hubId)
                    .and("GROUP_ID").isEqualTo(StoredBookMedia.PDF_BOOK_TRIAL_GROUP_ID);
            List<StoredBookMedia> bookMediaList = mediaQuery.load();
            for (StoredBookMedia file : bookMediaList) {
                FileUtils.deleteFile(file.getPath());
                deletePdfBookmarks(file.getId());
            }
            // Deletes through the same query, so only trial-group media of this hub id are
            // removed; other media with that hub id stay.
            mediaQuery.delete();

            deleteBookmarksAndHighlights(book.getId());
            deleteBookToAuthor(book.getId());
            deleteBookCategory(book.getId());
            delQuery.delete();
        }
    }

    /**
     * Author and category links are cleared only when a bought row is found, but the delete query
     * runs either way.
     */
    public static void deleteBought(Long hubId) {
        Query<StoredBook> delQuery = getEm().createQuery(StoredBook.class).where("HUB_ID").isEqualTo(hubId)
                .and("STATUS").isEqualTo(StoredBook.STATUS_BOUGHT);
        StoredBook book = delQuery.loadSingle();
        if (book != null) {
            deleteBookToAuthor(book.getId());
            deleteBookCategory(book.getId());
        }
        delQuery.delete();
    }

    /**
     * Builds one query with an ID equality per join row: the first is added with where, the rest
     * with or. Authors come back in whatever order the database returns them.
     */
    public static List<StoredAuthor> getBookAuthors(Long bookId) {
        EntityManager em = getEm();
        List<BookToAuthor> bookToAuthorList = em.createQuery(BookToAuthor.class).where("BOOK_ID").isEqualTo(bookId).load();
        Query<StoredAuthor> authorQuery = em.createQuery(StoredAuthor.class);
        boolean isWhere = true;
        for (BookToAuthor b : bookToAuthorList) {
            if (isWhere) {
                authorQuery.where("ID").isEqualTo(b.getAuthorId());
                isWhere = false;
            } else authorQuery.or("ID").isEqualTo(b.getAuthorId());
        }
        // without join rows there is no condition, and the query would return every author
        return isWhere ? new ArrayList<StoredAuthor>() : authorQuery.load();
    }

    /**
     * Despite its name, this fills both authors and categories for each book.
     */
    private static void setAuthors(EntityManager em, List<StoredBook> books) {
        for (StoredBook book : books) {
            setAuthors(em, book);
            setBookCategory(em, book);
        }
    }

    /**
     * Join rows whose author row no longer exists are skipped.
     */
    private static void setAuthors(EntityManager em, StoredBook book) {
        Query<BookToAuthor> query = em.createQuery(BookToAuthor.class).where("BOOK_ID").isEqualTo(book.getId());
        List<BookToAuthor> bookToAuthorList = query.load();
        for (BookToAuthor b : bookToAuthorList) {
            StoredAuthor author = em.find(StoredAuthor.class, b.getAuthorId());
            if (author != null) book.addAuthor(author);
        }
    }

    private static void setBookCategory(EntityManager em, StoredBook book) {
        Query<BookCategory> query = em.createQuery(BookCategory.class).where("BOOK_ID").isEqualTo(book.getId());
        for (BookCategory b : query.load()) {
            book.addCategory(b.getCategoryId());
        }
    }

    /**
     * For each author of the book, counts links from other books and deletes the author when there
     * are none. The book's own links are removed only afterwards, so isNotEqualTo keeps them out
     * of the count. Example: author 7 is linked to books 1 and 2; deleting book 1 keeps the
     * author, and deleting book 2 later removes it.
     */
    private static void deleteBookToAuthor(long bookId) {
        EntityManager em = getEm();
        Query<BookToAuthor> query = em.createQuery(BookToAuthor.class).where("BOOK_ID").isEqualTo(bookId);
        List<BookToAuthor> bookToAuthorList = query.load();
        for (BookToAuthor b : bookToAuthorList) {
            Query<BookToAuthor> lastAuthorsQuery = em.createQuery(BookToAuthor.class).where("BOOK_ID")
                    .isNotEqualTo(bookId)
                    .and("AUTHOR_ID")
                    .isEqualTo(b.getAuthorId());
            if (lastAuthorsQuery.loadCount() == 0) {
                em.delete(StoredAuthor.class, b.getAuthorId());
            }
        }
        query.delete();
    }

    private static void deleteBookCategory(long bookId) {
        EntityManager em = getEm();
        Query<BookCategory> query = em.createQuery(BookCategory.class).where("BOOK_ID").isEqualTo(bookId);
        query.delete();
    }

    /* ======================= Media Files part begin ===========================*/
    public static boolean havePreview(Long hubId) {
        // Treats a hub id as having a preview when a row with status literal 1 exists.
        return getEm().createQuery(StoredBook.class)
                .where("HUB_ID").isEqualTo(hubId)
                .and("STATUS").isEqualTo(1)
                .loadCount() > 0;
    }

    public static List<StoredBookMedia> getBookMediaList(Long bookId) {
        return getEm().createQuery(StoredBookMedia.class)
                .where("BOOK_ID").isEqualTo(bookId)
                .load();
    }

    /**
     * Picks one media group by status: 5 or 2 maps to group 10, and 1 maps to group 9. Any other
     * status returns null rather than an empty list, so callers must check for null.
     */
    public static List<StoredBookMedia> getBookMediaListFiltered(StoredBook book) {
        int groupId;
        if (book.getStatus() == 5 || book.getStatus() == 2) {
            groupId = 10;
        } else if (book.getStatus() == 1) {
            groupId = 9;
        } else {
            return null;
        }

        return getEm().createQuery(StoredBookMedia.class)
                .where("BOOK_ID").isEqualTo(book.getId())
                .and("GROUP_ID").isEqualTo(groupId)
                .load();

    }

    /**
     * Files and PDF bookmarks are deleted before the rows, because their paths and ids are read
     * from those rows.
     */
    public static void deleteBookMediaAndFiles(Long bookId) {
        EntityManager em = getEm();
        Query<StoredBookMedia> query = em.createQuery(StoredBookMedia.class).where("BOOK_ID").isEqualTo(bookId);
        List<StoredBookMedia> bookMediaList = query.load();
        for (StoredBookMedia file : bookMediaList) {
            FileUtils.deleteFile(file.getPath());
            deletePdfBookmarks(file.getId());
        }
        query.delete();
    }

    /**
     * Removes media rows only. Unlike deleteBookMediaAndFiles, it leaves files on disk and PDF
     * bookmarks in place.
     */
    public static void deleteBookMedia(Long bookId) {
        getEm().createQuery(StoredBookMedia.class)
                .where("BOOK_ID").isEqualTo(bookId)
                .delete();
    }
    /* ======================= Media Files part end ===========================*/

    /* ====================== Pdf Bookmarks begin =========================*/
    private static void deletePdfBookmarks(Long id) {
        // The id passed here is a media id, matched against BOOK_MEDIA_ID.
        getEm().createQuery(BookmarkPdf.class)
                .where("BOOK_MEDIA_ID").isEqualTo(id)
                .delete();
    }
    /* ====================== Pdf Bookmarks end =========================*/

    /* ====================== Bookmarks begin =========================*/
    private static EntityManager getEm() {
        // Every helper calls this afresh, passing the application context from LitresApp to the
        // factory.
        return EntityManagerFactory.getEntityManager(LitresApp.getContext());
    }

    /**
     * A bookmark counts as present when a row has the same book id, paragraph and offset. Other
     * fields are not compared.
     */
    public static boolean havingBookmark(Bookmark bookmark) {
        return getEm().createQuery(Bookmark.class)
                .where("BOOK_ID").isEqualTo(bookmark.getBookId())
                .and("PARAGRAPH").isEqualTo(bookmark.getParagraph())
                .and("OFFSET").isEqualTo(bookmark.getOffset())
                .loadCount() > 0;
    }

    /**
     * Returns the book the new bookmark belongs to, found by local id or otherwise by hub id.
     */
    public static StoredBook saveBookmark(Bookmark bookmark) {
        EntityManager em = getEm();
        em.create(bookmark);
        return DbUtils.getBookmarkBook(bookmark);
    }

    /**
     * With no local book id, looks up by hub id. When more than one row has that hub id, the query
     * is narrowed to fully loaded or preview loaded status. Returns null for a null bookmark or
     * when nothing matches.
     */
    private static StoredBook getBookmarkBook(Bookmark bookmark) {
        EntityManager em = getEm();

        StoredBook book = null;
        if (bookmark != null) {
            if (bookmark.getBookId() != null) {
                book = em.createQuery(StoredBook.class).where("ID").isEqualTo(bookmark.getBookId()).loadSingle();
            } else {
                Query<StoredBook> query = em.createQuery(StoredBook.class).where("HUB_ID").isEqualTo(bookmark.getBookHubId());
                book = query.loadCount() > 1 ?
                        query.where("STATUS").isEqualTo(StoredBook.STATUS_FULL_LOADED).or("STATUS").isEqualTo(StoredBook.STATUS_PREVIEW_LOADED).loadSingle() :
                        query.loadSingle();
            }
        }
        return book;
    }

    public static List<Bookmark> getBookmarksByBookId(Long bookId) {
        return getEm().createQuery(Bookmark.class)
                .where("BOOK_ID").isEqualTo(bookId)
                .load();
    }

    /**
     * Ordered by start paragraph only, so highlights within one paragraph come in no set order.
     */
    public static List<Highlight> getHighlightsByBookId(Long bookId) {
        return getEm().createQuery(Highlight.class)
                .where("BOOK_ID").isEqualTo(bookId)
                .orderBy("START_PARAGRAPH", "ASC")
                .load();
    }

    public static long getHighlightCount(Long bookId) {
        return getEm().createQuery(Highlight.class)
                .where("BOOK_ID").isEqualTo(bookId)
                .loadCount();
    }

    public static void saveHighlight(Highlight highlight) {
        EntityManager em = getEm();
        em.create(highlight);
        em.save(highlight);
    }

    public static void updateHighlight(Highlight highlight){
        getEm().save(highlight);
    }

    /**
     * With delSyncMap false, the sync row is kept with its highlight id set to 0 and flagged
     * deleted, so getDeletedSyncMaps still returns it. With true, the sync row is removed. The
     * highlight is deleted in both cases, even when there is no sync row.
     */
    public static void deleteHighlight(long id, boolean delSyncMap) {
        EntityManager em = getEm();
        LastSyncMap syncMap = em.createQuery(LastSyncMap.class)
                .where("HIGHLIGHT_ID").isEqualTo(id).loadSingle();
        if(syncMap != null) {
            if(delSyncMap) {
                em.delete(syncMap);
            } else {
                syncMap.setHighlightId(0l);
                syncMap.setDeleted(true);
                updateLastSyncMap(syncMap);
            }
        }

        getEm().delete(Highlight.class, id);
    }

    public static void deleteHighlight(long id) {
        deleteHighlight(id, false);
    }

    private static void deleteBookHighlights(Long bookId) {
        getEm().createQuery(Highlight.class)
                .where("BOOK_ID").isEqualTo(bookId)
                .delete();
    }

    /**
     * Every parameter is bound as a string, filling the placeholders in order. With no end
     * position, seven values select highlights whose start or end is at or after the begin
     * position. Example: with begin 3:10, a highlight starting at 3:12 or ending at 4:0 is kept.
     */
    public static List<Highlight> getHighlights(Long bookId, BookPosition bookPositionBegin, BookPosition bookPositionEnd) {
        EntityManager em = getEm();
        List<Highlight> highlights;
        String bookIdVal = String.valueOf(bookId);
        String spVal = String.valueOf(bookPositionBegin.getParagraph());
        String soVal = String.valueOf(bookPositionBegin.getOffset());

        String statementStr = "SELECT * FROM HIGHLIGHT WHERE BOOK_ID = ? AND ";
        if(bookPositionEnd == null) { //get all highlights after bookPositionBegin (from word to end of book)
            statementStr += "((START_PARAGRAPH > ? OR START_PARAGRAPH = ? AND START_OFFSET >= ?) OR " +
                    "(END_PARAGRAPH > ? OR END_PARAGRAPH = ? AND END_OFFSET >= ?))";
            highlights = em.executeRawQuery(Highlight.class, statementStr, bookIdVal,
                    spVal, spVal, soVal, spVal, spVal, soVal);
        } else {
            String epVal = String.valueOf(bookPositionEnd.getParagraph());
            String eoVal = String.valueOf(bookPositionEnd.getOffset());
            // With an end position, a highlight matches when its start or its end lies in the
            // half-open range from begin to end, filled by thirteen values. Example: with begin
            // 3:10 and end 5:0, a highlight starting at 4:2 is kept. One running from 2:0 to 6:0
            // is not, since neither of its ends lies inside.
            statementStr += "(((START_PARAGRAPH > ? OR START_PARAGRAPH = ? AND START_OFFSET >= ?) AND " +
                            "(START_PARAGRAPH < ? OR START_PARAGRAPH = ? AND START_OFFSET < ?)) OR " +
                            "((END_PARAGRAPH > ? OR END_PARAGRAPH = ? AND END_OFFSET >= ?) AND " +
                            "(END_PARAGRAPH < ? OR END_PARAGRAPH = ? AND END_OFFSET < ?)))";
            highlights = em.executeRawQuery(Highlight.class, statementStr, bookIdVal,
                    spVal, spVal, soVal, epVal, epVal, eoVal, spVal, spVal, soVal, epVal, epVal, eoVal);
        }

        return highlights;
    }

    /**
     * Removes every sync map of the book, in any group and deleted or not.
     */
    public static void deleteBookmarksAndHighlights(Long bookId){
        deleteBookmarks(bookId);
        deleteBookHighlights(bookId);
        deleteBookLastSyncMap(bookId);
    }

    /**
     * Returns null when getEm yields null. Otherwise returns the found book with authors,
     * categories and its media list.
     */
    public static StoredBook getBook(long id) {
        EntityManager em = getEm();
        if (em == null) return null;
        StoredBook book = em.find(StoredBook.class, id);
        if (book != null) {
            setAuthors(em, book);
            setBookCategory(em, book);
            book.setBookMediaList(getBookMediaList(book.getId()));
        }
        return book;
    }

    private static boolean isBookToAuthorExist(EntityManager em, BookToAuthor bookToAuthor) {
        return (em.createQuery(BookToAuthor.class).where("BOOK_ID").isEqualTo(bookToAuthor.getBookId())
                .and("AUTHOR_ID").isEqualTo(bookToAuthor.getAuthorId()).loadCount() > 0);
    }

    /**
     * Handles the sync map the same way deleteHighlight does, matching on the bookmark id column
     * instead.
     */
    public static void deleteBookmark(final Long id, boolean delSyncMap){
        EntityManager em = getEm();
        LastSyncMap syncMap = em.createQuery(LastSyncMap.class).where("BOOKMARK_ID").isEqualTo(id).loadSingle();
        if(syncMap != null) {
            if(delSyncMap) {
                em.delete(syncMap);
            } else {
                syncMap.setBookmarkId(0l);
                syncMap.setDeleted(true);
                updateLastSyncMap(syncMap);
            }
        }
        em.delete(Bookmark.class, id);
    }

    public static void deleteBookmark(long id){
        deleteBookmark(id, false);
    }

    private static void deleteBookmarks(long bookId){
        getEm().createQuery(Bookmark.class)
                .where("BOOK_ID").isEqualTo(bookId)
                .delete();
    }

    /**
     * Counts bookmarks only for text books that have a local id; every other book reports 0.
     */
    public static int getBookmarksCount(StoredBook book) {
        int result = 0;
        if (book.getType() == StoredBook.TYPE_TEXT && book.getId() != null) {
            result = (int) getEm().createQuery(Bookmark.class)
                    .where("BOOK_ID").isEqualTo(book.getId())
                    .loadCount();
        }
        return result;
    }
    /* ====================== Bookmarks end =========================*/


    /* ====================== PDF Bookmarks begin =========================*/
    public static List<BookmarkPdf> getPdfBookmarksByBookId(Long bookId) {
        // The parameter is matched against BOOK_MEDIA_ID, so callers pass a media id despite the
        // name.
        return getEm().createQuery(BookmarkPdf.class)
                .where("BOOK_MEDIA_ID").isEqualTo(bookId)
                .load();
    }

    /**
     * Looks up the media row by the bookmark's media id, writes the bookmark, then saves that
     * media row and returns what save returns.
     */
    public static StoredBookMedia savePdfBookmark(BookmarkPdf bookmark) {
        EntityManager em = getEm();
        StoredBookMedia bookMedia = em.find(StoredBookMedia.class, bookmark.getBookMediaId());
        em.create(bookmark);
        em.save(bookmark);
        return em.save(bookMedia);
    }

    public static void deletePdfBookmark(Long id) {
        getEm().delete(BookmarkPdf.class, id);
    }
    /* ====================== PDF Bookmarks end =========================*/


    public static void deleteNotLoadedBooks() {
        // Collects the not loaded, bought and hidden books first, then deletes each through
        // deleteBook inside one transaction.
        EntityManager em = getEm();
        List<StoredBook> bookList = em.createQuery(StoredBook.class).where("STATUS").in(new Object[]{StoredBook.STATUS_NOT_LOADED, StoredBook.STATUS_BOUGHT, StoredBook.STATUS_HIDDEN}).load();
        em.beginTransaction();
        for (StoredBook b : bookList) {
            DbUtils.deleteBook(em, b.getId());
        }
        em.commit();

    }

    /**
     * All deletions share one transaction on em and are committed together.
     */
    public static void deleteBookList(List<StoredBook> bookList) {
        EntityManager em = getEm();
        em.beginTransaction();
        for (StoredBook b : bookList) {
            DbUtils.deleteBook(em, b.getId());
        }
        em.commit();
    }

    public static boolean isDownloaded(Long hubId) {
        return getEm().createQuery(StoredBook.class).where("HUB_ID").isEqualTo(hubId)
                .and("STATUS").isEqualTo(StoredBook.STATUS_FULL_LOADED).loadCount() > 0;
    }

    /**
     * Matches the status literal 7.
     */
    public static boolean isSubscriptionBook(long hubId) {
        return getEm().createQuery(StoredBook.class).where("HUB_ID").isEqualTo(hubId)
                .and("STATUS").isEqualTo(7).loadCount() > 0;
    }

    /**
     * Matches the status literal 5.
     */
    public static boolean isBought(Long hubId) {
        return getEm().createQuery(StoredBook.class).where("HUB_ID").isEqualTo(hubId).and("STATUS").isEqualTo(5).loadCount() > 0;
    }

    public static List<StoredBook> getUserBooks(){
        return getEm().createQuery(StoredBook.class).where("STATUS").isEqualTo(StoredBook.STATUS_USER_BOOK).load();
    }

    /* ======================= Last Sync Map begin ===========================*/
    public static void deleteLastSyncMap(Long bookId, int group) {
        // Deletes only the rows of the given group for this book.
        getEm().createQuery(LastSyncMap.class)
                .where("BOOK_ID").isEqualTo(bookId)
                .and("GROUP_ID").isEqualTo(group)
                .delete();
    }

    private static void deleteBookLastSyncMap(Long bookId) {
        getEm().createQuery(LastSyncMap.class)
                .where("BOOK_ID").isEqualTo(bookId)
                .delete();
    }

    public static void saveLastSyncMap(LastSyncMap lastSyncMap) {
        getEm().create(lastSyncMap);
    }

    public static void updateLastSyncMap(LastSyncMap syncMap) {
        getEm().save(syncMap);
    }

    /**
     * Returns rows of groups 1 and 5 that are not flagged deleted.
     */
    public static List<LastSyncMap> getNotDeletedSyncMaps(Long bookId) {
        return getEm().createQuery(LastSyncMap.class)
                .where("BOOK_ID").isEqualTo(bookId)
                .and("GROUP_ID").in(new Integer[]{1, 5})
                .and("IS_DELETED").isEqualTo(false)
                .load();
    }

    /**
     * Returns flagged rows from any group.
     */
    public static List<LastSyncMap> getDeletedSyncMaps(Long bookId) {
        return getEm().createQuery(LastSyncMap.class)
                .where("BOOK_ID").isEqualTo(bookId)
                .and("IS_DELETED").isEqualTo(true)
                .load();
    }
    /* ======================= Last Sync Map end ===========================*/

    /* ====================== In-app purchase data begin =========================*/
    public static void saveInappPurchase(InappPurchase inappPurchase) {
        EntityManager em = getEm();
        em.create(inappPurchase);
    }

    public static InappPurchase getInappPurchase(String orderId) {
        return getEm().createQuery(InappPurchase.class).where("ORDER_ID").isEqualTo(orderId).loadSingle();
    }

    public static void updateInappPurchase(InappPurchase inappPurchase) {
        getEm().save(inappPurchase);
    }

    public static void deleteInappPurchase(String orderId) {
        getEm().createQuery(InappPurchase.class)
                .where("ORDER_ID").isEqualTo(orderId)
                .delete();
    }

    /**
     * The status enum is matched by its getValue number.
     */
    public static List<InappPurchase> getInappPurchaseList(int userId, InappPurchase.Status status) {
        return getEm().createQuery(InappPurchase.class)
                .where("STATUS").isEqualTo(status.getValue())
                .and("USER_ID").isEqualTo(userId).load();
    }

    public static List<InappPurchase> getInappPurchaseList(int userId, long bookHubId) {
        return getEm().createQuery(InappPurchase.class)
                .where("USER_ID").isEqualTo(userId)
                .and("ART_ID").isEqualTo(bookHubId).load();
    }
    /* ====================== In-app purchase data end =========================*/

    /* ====================== Subscription books begin =========================*/
    public static List<StoredBook> getSubscriptionBooks() {
        EntityManager em = getEm();
        // Attaches authors and categories but not media lists.
        List<StoredBook> books = em.createQuery(StoredBook.class).where("STATUS").isEqualTo(7).load();
        setAuthors(em, books);
        return books;
    }

    public static void deleteSubscriptionBook(long hubId) {
        // Deletes the rows for this hub id that have status literal 8.
        getEm().createQuery(StoredBook.class)
                .where("HUB_ID").isEqualTo(hubId)
                .and("STATUS").isEqualTo(8)
                .delete();
    }
    /* ====================== Subscription books end =========================*/

    public static void updateUser(StoredUser user) {
        // Clearing every user first keeps at most one StoredUser row, which getUser relies on when
        // it calls loadSingle.
        deleteAllUsers();
        getEm().create(user);
    }

    public static void deleteAllUsers() {
        getEm().deleteAll(StoredUser.class);
    }

    public static StoredUser getUser() {
        return getEm().createQuery(StoredUser.class).loadSingle();
    }
}
