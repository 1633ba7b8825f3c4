/*
 * A tree node whose child list is created on the first addChild.
 */
package ru.calvovel.android.flybook.litres_book;

import java.util.ArrayList;
import java.util.List;

public class BookElement {
    public List<BookElement> childs = null;

    public void addChild(BookElement child) {
        if (childs == null)
            childs = new ArrayList<>();
        childs.add(child);
    }

    /**
     * Returns null, not an empty list, for a node that has never had a child added.
     */
    public List<BookElement> getChilds() {
        return childs;
    }

    public BookElement getChildAt(int index) {
        if (childs != null && index >= 0 && index < childs.size())
            return childs.get(index);
        return null;
    }
}
