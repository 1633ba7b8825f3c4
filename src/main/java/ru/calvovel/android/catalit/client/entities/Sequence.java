/*
 * Groups a series name with its list of books. The list is stored as passed in and handed back by
 * getBooks, so changes made through either reference are seen by both, and getBooksCount is simply
 * its size. Equality and hashing use the name only, so two sequences with the same name but
 * different books are equal.
 */
package ru.calvovel.android.catalit.client.entities;

import java.util.List;

public class Sequence {
    private String sequenceName;
    private List<Book> sequenceBooks;

    public Sequence(final String sequenceName, final List<Book> sequenceBooks) {
        this.sequenceName = sequenceName;
        this.sequenceBooks = sequenceBooks;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    /**
     * Needs a non-null list; a null list makes this throw NullPointerException.
     */
    public int getBooksCount() {
        return sequenceBooks.size();
    }

    public List<Book> getBooks() {
        return sequenceBooks;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Sequence)) return false;

        Sequence sequence = (Sequence) o;

        return !(sequenceName != null ? !sequenceName.equals(sequence.sequenceName) : sequence.sequenceName != null);

    }

    @Override
    public int hashCode() {
        return sequenceName != null ? sequenceName.hashCode() : 0;
    }
}
