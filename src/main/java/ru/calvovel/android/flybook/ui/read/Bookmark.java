/*
 * Persisted bookmark row in the BOOKMARK table, recording a paragraph and offset in a book plus
 * caption and text. It can also travel between Android components as a Parcelable. Identity rests
 * on the database id alone: equals and hashCode ignore position and text, so any two bookmarks
 * with a null id compare equal. Parcel writing and reading must keep the same field order.
 */
package ru.calvovel.android.flybook.ui.read;

import android.os.Parcel;
import android.os.Parcelable;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;
import com.umojo.orm.annotations.Index;

@Entity(table = "BOOKMARK")
public class Bookmark implements Parcelable, ListableBookmark {
    @Column(name = "PARAGRAPH")
    private int paragraph;
    @Column(name = "OFFSET")
    private int offset;
    @Column(name = "CAPTION")
    private String title;
    @Column(name = "TEXT")
    private String text;
    @Column(name = "TIMESTAMP")
    Long timestamp;
    @Column(name = "ID")
    @Id
    private Long id;
    @Column(name = "BOOK_ID")
    @Index(name = "BOOKMARK_BOOK_ID")
    private Long bookId;
    @Column(name = "BOOK_HUB_ID")
    @Index(name = "BOOKMARK_BOOK_HUB_ID")
    Long bookHubId;

    /**
     * Reads fields in exactly the order writeToParcel writes them. The id goes through readValue,
     * so a null id survives the trip. Timestamp, bookId and bookHubId are read as primitive longs
     * and always come back non-null.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public Bookmark createFromParcel(Parcel src) {
            Bookmark mark = new Bookmark();
            mark.paragraph = src.readInt();
            mark.offset = src.readInt();
            mark.title = src.readString();
            mark.timestamp = src.readLong();
            mark.bookId = src.readLong();
            mark.text = src.readString();
            mark.bookHubId = src.readLong();
            mark.id = (Long) src.readValue(Long.class.getClassLoader());
            return mark;
        }

        @Override
        public Bookmark[] newArray(int size) {
            return new Bookmark[size];
        }
    };

    /**
     * Leaves every reference field null. CREATOR uses it and then fills the fields from the
     * parcel.
     */
    public Bookmark() {
    }

    /**
     * Stamps the creation time in epoch milliseconds. Id stays null here, so the new bookmark
     * equals any other bookmark whose id is also null.
     */
    public Bookmark(final int paragraph, final int offset, final String caption,
                    final String text,  final Long bookHubId, final Long bookId) {
        super();
        this.paragraph = paragraph;
        this.title = caption;
        this.offset = offset;
        this.text = text;
        this.bookHubId = bookHubId;
        this.bookId = bookId;
        this.timestamp = System.currentTimeMillis();
    }

    public int getParagraph() {
        return paragraph;
    }

    public void setParagraph(int paragraph) {
        this.paragraph = paragraph;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Long getBookHubId() {
        return bookHubId;
    }

    public Long getBookId() {
        return bookId;
    }

    public void setBookId(Long bookId) {
        this.bookId = bookId;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(paragraph);
        dest.writeInt(offset);
        dest.writeString(title);
        dest.writeLong(timestamp);
        dest.writeLong(bookId);
        dest.writeString(text);
        dest.writeLong(bookHubId);
        dest.writeValue(id);
    }

    @Override
    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof Bookmark))
            return false;
        Bookmark that = (Bookmark) other;

        // This follows the same null-or-equal rule that hashCode relies on, so equal bookmarks
        // always hash alike.
        return this.id == null ? that.id == null : this.id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
