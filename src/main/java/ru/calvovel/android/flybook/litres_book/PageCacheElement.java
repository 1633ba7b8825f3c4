/*
 * Holds one laid-out page: the position where it starts, the position where the following page
 * starts, and its display lines. The no-argument constructor leaves all three null, and nothing
 * here changes them after construction.
 */
package ru.calvovel.android.flybook.litres_book;

import java.util.List;

public class PageCacheElement {

    private BookPosition position;
    private BookPosition nextPagePosition;
    private List<DisplayLine> lines;

    public PageCacheElement() {
        position = null;
        nextPagePosition = null;
        lines = null;
    }

    public PageCacheElement(BookPosition position, BookPosition nextPage, List<DisplayLine> lines) {
        this.position = position;
        this.nextPagePosition = nextPage;
        this.lines = lines;
    }

    public BookPosition getPosition() {
        return position;
    }

    public BookPosition getNextPagePosition() {
        return nextPagePosition;
    }

    public List<DisplayLine> getLines() {
        return lines;
    }
}
