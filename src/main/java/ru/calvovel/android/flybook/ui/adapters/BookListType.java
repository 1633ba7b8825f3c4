/*
 * Names each kind of book list the adapter can load. It travels in Intent extras as a Parcelable
 * that writes only its ordinal.
 */
package ru.calvovel.android.flybook.ui.adapters;

import android.os.Parcel;
import android.os.Parcelable;

public enum BookListType implements Parcelable {
    NOTHING(),
    GENRE_POP_BOOKS(),
    NEW_BOOKS(),
    POPULAR_BOOKS(),
    AUTHOR_BOOKS(),
    SEARCH_SEQUENCE_BOOKS(),
    SEQUENCE_BOOKS(),
    ALL_SEARCH_BOOKS(),
    GENRE_NEW_BOOKS(),
    AUTHOR_POPULAR_BOOKS(),
    AUTHOR_NEW_BOOKS(),
    AUTHOR_SEQUENCES(),
    NEW_IN_GENRES(),
    POPULAR_IN_GENRES(),
    BOOKS_BY_TIME(),
    INTERESTING_BOOKS(),
    NEW_FREE(),
    POPULAR_FREE(),
    COLLECTION(),
    NEW_PARTNER(),
    POPULAR_PARTNER();


    public static final Parcelable.Creator<BookListType> CREATOR = new Parcelable.Creator<BookListType>() {
        public BookListType createFromParcel(Parcel source) {
            // Reads the ordinal back, so both sides need the same constant order; an out-of-range
            // value throws.
            return values()[source.readInt()];
        }

        public BookListType[] newArray(int size) {
            return new BookListType[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Only the ordinal is written, so reordering constants changes what a stored value means.
        parcel.writeInt(this.ordinal());
    }
}
