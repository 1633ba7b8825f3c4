/*
 * Holds a table of contents: an optional title and an ordered list of entries that callers append
 * or insert at a given index.
 */
package ru.calvovel.android.flybook.litres_book;

import java.util.ArrayList;
import java.util.List;

public class BookContent {
    private String docTitle;                //Содержимое <navContent>
    private List<BookContentItem> items;    //Содержимое <navPoint>

    public BookContent(String docTitle) {
        this.docTitle = docTitle;
        items = new ArrayList<>();
    }

    public BookContent() {
        docTitle = null;
        items = new ArrayList<>();
    }

    public void addItem(BookContentItem item) {
        items.add(item);
    }

    public void addItem(int index, BookContentItem item) {
        items.add(index, item);
    }

    public void setTitle(String title) {
        docTitle = title;
    }

    public String getTitle() {
        return docTitle;
    }

    /**
     * Gives null instead of throwing for any index below 0 or at or past size().
     */
    public BookContentItem getItem(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /**
     * Returns the live list, not a copy, so changes made through it change this content too.
     */
    public List<BookContentItem> getItems() {
        return items;
    }

    public int size() {
        return items.size();
    }
}
