/*
 * Keeps a BookPosition only as its paragraph and offset ints. The Parcel round trip writes and
 * reads title, paragraph, offset and indent in that fixed order.
 */
package ru.calvovel.android.flybook.ui.read;

import android.os.Parcel;
import android.os.Parcelable;

import ru.calvovel.android.flybook.litres_book.BookPosition;

/**
 * One row of the table of contents passed between the reader and BookTableOfContentActivity:
 * title, indent level (1 = top level) and book position. A null position is kept as (0,0).
 */
public class ContentItem implements Parcelable {
    private String title;
    private int paragraph;
    private int offset;
    private int indent;

    public static final Parcelable.Creator<ContentItem> CREATOR = new Parcelable.Creator<ContentItem>() {

        @Override
        public ContentItem createFromParcel(Parcel src) {
            // Builds the item with a null position, then fills the ints read next. The reads must
            // match writeToParcel's order, or the values land in the wrong fields without any
            // error.
            ContentItem item = new ContentItem(src.readString(), null, 0);
            item.paragraph = src.readInt();
            item.offset = src.readInt();
            item.indent = src.readInt();
            return item;
        }

        @Override
        public ContentItem[] newArray(int size) {
            return new ContentItem[size];
        }
    };

    public ContentItem(String title, BookPosition position, int indent) {
        this.title = title;
        // Without a position both ints stay 0, so a null position cannot be told apart from a real
        // position (0,0).
        if (position != null) {
            this.paragraph = position.getParagraph();
            this.offset = position.getOffset();
        }
        this.indent = indent;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returned as given; nothing here checks that it is at least 1.
     */
    public int getIndent() {
        return indent;
    }

    public int getParagraph() {
        return paragraph;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(paragraph);
        dest.writeInt(offset);
        dest.writeInt(indent);
    }
}
