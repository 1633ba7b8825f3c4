/*
 * Orders books by title with String.compareTo, so the order is ascending and case-sensitive by
 * character code.
 */
package ru.calvovel.android.flybook.ui.comparators;

import java.util.Comparator;

import ru.calvovel.android.flybook.client.entitys.StoredBook;

public class BookTitleComparator implements Comparator<StoredBook> {

    @Override
    public int compare(StoredBook book1, StoredBook book2) {
        return book1.getTitle().compareTo(book2.getTitle());
    }
}
