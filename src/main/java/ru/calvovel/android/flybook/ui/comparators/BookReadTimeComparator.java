/*
 * Orders books newest first by a timestamp, using the last access time when it is non-zero and
 * falling back to the book's current position time when it is zero.
 */
package ru.calvovel.android.flybook.ui.comparators;

import java.util.Comparator;

import ru.calvovel.android.flybook.client.entitys.StoredBook;

public class BookReadTimeComparator implements Comparator<StoredBook> {

    @Override
    public int compare(StoredBook book1, StoredBook book2) {
        // The arguments are swapped so larger values sort first, e.g. last access 200 versus 100
        // gives -1 and the 200 book goes first.
        return book1.getLastAccess() != 0 && book2.getLastAccess() != 0 ? Long.valueOf(book2.getLastAccess()).compareTo(book1.getLastAccess()) :
                book1.getLastAccess() != 0 ? Long.valueOf(book2.getCurrentPositionTime()).compareTo(book1.getLastAccess()) :
                book2.getLastAccess() != 0 ? Long.valueOf(book2.getLastAccess()).compareTo(book1.getCurrentPositionTime()) :
                Long.valueOf(book2.getCurrentPositionTime()).compareTo(book1.getCurrentPositionTime());
    }

}
