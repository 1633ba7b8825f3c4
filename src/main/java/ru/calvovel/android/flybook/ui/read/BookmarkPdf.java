/*
 * Maps a page bookmark to ORM columns and exposes it to bookmark lists through ListableBookmark.
 * Identity rests only on the database id.
 */
package ru.calvovel.android.flybook.ui.read;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;
import com.umojo.orm.annotations.Index;

/**
 * Bookmark on a page of a PDF media file, persisted in BOOKMARK_PDF with an index on
 * BOOK_MEDIA_ID for per-file lookups.
 */
@Entity(table = "BOOKMARK_PDF")
public class BookmarkPdf implements ListableBookmark {
    @Column(name = "PAGE")
    private int page;
    @Column(name = "CAPTION")
    private String title;
    @Column(name = "TEXT")
    private String text;
    @Column(name = "TIMESTAMP")
    private Long timestamp;
    @Column(name = "ID")
    @Id
    private Long id;
    @Column(name = "BOOK_MEDIA_ID")
    @Index(name = "BOOKMARK_PDF_BOOK_MEDIA_ID")
    private Long bookMediaId;

    /**
     * Leaves every field at its default: page 0 and all references null.
     */
    public BookmarkPdf() {
    }

    /**
     * The timestamp is set to the creation time; the id stays null until the ORM assigns it.
     */
    public BookmarkPdf(final String title, final String text, final int page, final Long bookMediaId) {
        this.title = title;
        this.text = text;
        this.page = page;
        this.bookMediaId = bookMediaId;
        // Milliseconds since the epoch, taken when the object is built.
        this.timestamp = System.currentTimeMillis();
    }

    public int getPage() {
        return page;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Long getTimestamp() {
        return timestamp;
    }

    public Long getId() {
        return id;
    }

    public Long getBookMediaId() {
        return bookMediaId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof BookmarkPdf))
            return false;
        BookmarkPdf that = (BookmarkPdf) other;

        // Two bookmarks that are not yet stored both have a null id, so they compare equal
        // whatever their page or text; once stored, only the ids are compared.
        return this.id == null ? that.id == null : this.id.equals(that.id);
    }

    @Override
    public int hashCode() {
        // Matches equals: every unstored bookmark hashes to 0, so a hash set holds at most one of
        // them.
        return id != null ? id.hashCode() : 0;
    }
}
