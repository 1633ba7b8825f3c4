/*
 * Holds one table-of-contents entry: an id, an order number, a label, a content string and an
 * indent level. All of them are null or 0 when the empty constructor builds it.
 */
package ru.calvovel.android.flybook.litres_book;

public class BookContentItem {
    private String id;
    private int playOrder;      //Порядковый номер элемента
    private String label;       //Содержимое <navLabel>
    private String content;     //<content>
    /**
     * No setter exists for indent, so it keeps 0 unless passed to the five-argument constructor.
     */
    private int indent;

    public BookContentItem() {
        id = null;
        playOrder = 0;
        label = null;
        content = null;
        indent = 0;
    }

    /**
     * order is stored as playOrder; the other arguments go to the fields of the same name.
     */
    public BookContentItem(String id, int order, String label, String content, int indent) {
        this.id = id;
        playOrder = order;
        this.label = label;
        this.content = content;
        this.indent = indent;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPlayOrder(int order) {
        playOrder = order;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public int getPlayOrder() {
        return playOrder;
    }

    public String getLabel() {
        return label;
    }

    public String getContent() {
        return content;
    }

    public int getIndent() {
        return indent;
    }


}
