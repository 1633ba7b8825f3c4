/*
 * Pairs a file name and an id with a position in the text; all three are fixed at construction and
 * only read afterwards.
 */
package ru.calvovel.android.flybook.litres_book;

public class BookLabel {
    private String filename;
    private String id;
    private BookPosition pos;

    public BookLabel(String filename, String id, BookPosition pos) {
        this.filename = filename;
        this.id = id;
        this.pos = pos;
    }

    public String getFilename() {
        return filename;
    }

    public String getId() {
        return id;
    }

    public BookPosition getPosition() {
        return pos;
    }
}
