/*
 * Orders books by the last name of their first listed author, ascending: books with no authors
 * come first, then books whose first author has a null last name, then the rest by
 * String.compareTo on the last names.
 */
package ru.calvovel.android.flybook.ui.comparators;

import java.util.Comparator;

import ru.calvovel.android.flybook.client.entitys.StoredBook;

public class BookAuthorComparator implements Comparator<StoredBook> {

    @Override
    public int compare(StoredBook book1, StoredBook book2) {
        return book1.getAuthorList().isEmpty() && !book2.getAuthorList().isEmpty() ? -1 : book2.getAuthorList().isEmpty() && !book1.getAuthorList().isEmpty() ? 1 :
                book1.getAuthorList().isEmpty() && book2.getAuthorList().isEmpty() ? 0 :
                book1.getAuthorList().get(0).getLastName() == null && book2.getAuthorList().get(0).getLastName() != null ? -1 :
                book2.getAuthorList().get(0).getLastName() == null && book1.getAuthorList().get(0).getLastName() != null ? 1 :
                book1.getAuthorList().get(0).getLastName() == null && book2.getAuthorList().get(0).getLastName() == null ? 0 :
                book1.getAuthorList().get(0).getLastName().compareTo(book2.getAuthorList().get(0).getLastName());
    }

}
