/*
 * Persisted text highlight in the HIGHLIGHT table, spanning a start and an end paragraph/offset in
 * a book, with the selected text and a user note. BookPosition arguments are unpacked into four
 * int columns. getStartPosition and getEndPosition build new BookPosition objects from those ints
 * on each call, so nothing returned shares state with the highlight. Equality uses only the
 * database id. As a Parcelable, its read order mirrors its write order.
 */
package ru.calvovel.android.flybook.ui.read;

import android.os.Parcel;
import android.os.Parcelable;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;
import com.umojo.orm.annotations.Index;

import ru.calvovel.android.flybook.litres_book.BookPosition;

@Entity(table = "HIGHLIGHT")
public class Highlight implements Parcelable {

    @Column(name = "START_PARAGRAPH")
    private int startParagraph;
    @Column(name = "START_OFFSET")
    private int startOffset;
    @Column(name = "END_PARAGRAPH")
    private int endParagraph;
    @Column(name = "END_OFFSET")
    private int endOffset;
    /**
     * These default to empty strings, but the constructor and setUserNote may store null.
     * getUserNote maps null back to an empty string, while getText returns text as stored.
     */
    @Column(name = "TEXT")
    private String text = "";
    @Column(name = "USER_NOTE")
    private String userNote = "";
    @Column(name = "TIMESTAMP")
    Long timestamp;
    @Column(name = "ID")
    @Id
    private Long id;
    @Column(name = "BOOK_ID")
    @Index(name = "HIGHLIGHT_BOOK_ID")
    private Long bookId;

    /**
     * Reads id first because writeToParcel writes it first, and readValue keeps a null id intact.
     * Timestamp and bookId are read as primitive longs, so a highlight rebuilt from a parcel
     * always has both set.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public Highlight createFromParcel(Parcel src) {
            Highlight h = new Highlight();
            h.id = (Long) src.readValue(Long.class.getClassLoader());
            h.startParagraph = src.readInt();
            h.startOffset = src.readInt();
            h.endParagraph = src.readInt();
            h.endOffset = src.readInt();
            h.text = src.readString();
            h.userNote = src.readString();
            h.timestamp = src.readLong();
            h.bookId = src.readLong();
            return h;
        }

        @Override
        public Highlight[] newArray(int size) {
            return new Highlight[size];
        }
    };

    /**
     * Leaves id, timestamp and bookId null and the two strings empty. CREATOR uses it before
     * filling every field.
     */
    public Highlight() {
    }


    /**
     * Stamps the creation time in epoch milliseconds. Start and end are copied as given, and their
     * order is not checked here. For example, passing end before start stores them reversed. Id
     * stays null.
     */
    public Highlight(final BookPosition startPosition, final BookPosition endPosition,
                     final String text, final String userNote, final Long bookId) {
        super();
        this.startParagraph = startPosition.getParagraph();
        this.startOffset = startPosition.getOffset();
        this.endParagraph = endPosition.getParagraph();
        this.endOffset = endPosition.getOffset();
        this.text = text;
        this.userNote = userNote;
        this.bookId = bookId;
        this.timestamp = System.currentTimeMillis();
    }

    public BookPosition getStartPosition() {
        return new BookPosition(this.startParagraph, this.startOffset);
    }

    public BookPosition getEndPosition() {
        return new BookPosition(this.endParagraph, this.endOffset);
    }

    public int getStartParagraph() {
        return startParagraph;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndParagraph() {
        return endParagraph;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public String getUserNote() {
        return userNote == null ? "" : userNote;
    }

    public void setUserNote(String userNote) {
        this.userNote = userNote;
    }

    public Long getBookId() {
        return bookId;
    }

    public String getText() {
        return text;
    }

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
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeInt(startParagraph);
        dest.writeInt(startOffset);
        dest.writeInt(endParagraph);
        dest.writeInt(endOffset);
        dest.writeString(text);
        dest.writeString(userNote);
        dest.writeLong(timestamp);
        dest.writeLong(bookId);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof Highlight))
            return false;
        Highlight that = (Highlight) other;

        // Highlights with a null id all equal each other. Saved ones match by id alone, consistent
        // with hashCode.
        return this.id == null ? that.id == null : this.id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id: ").append(id)
                .append("\n")
                .append("text: ").append(text)
                .append("\n")
                .append("user note: ").append(userNote)
                .append("\n")
                .append("start paragraph: ")
                .append(startParagraph)
                .append("\n")
                .append("start offset: ")
                .append(startOffset)
                .append("\n")
                .append("end paragraph: ")
                .append(endParagraph)
                .append("\n")
                .append("end offset: ")
                .append(endOffset)
                .append("\n")
                .append("timestamp: ")
                .append(timestamp)
                .append("\n")
                .append("book id: ")
                .append(bookId);
        return sb.toString();
    }
}
