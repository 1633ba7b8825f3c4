/*
 * A place in the text given by a paragraph number and an offset within it, with equality and four
 * comparisons that order positions by paragraph first and by offset second.
 */
package ru.calvovel.android.flybook.litres_book;

public class BookPosition {
    private int paragraph;
    private int offset;

    public BookPosition() {
        paragraph = 0;
        offset = 0;
    }

    public BookPosition(int par, int ofs) {
        paragraph = par;
        offset = ofs;
    }

    /**
     * Copies the two values, so later changes to pos leave this one as it is; pos must not be
     * null.
     */
    public BookPosition(BookPosition pos) {
        paragraph = pos.getParagraph();
        offset = pos.getOffset();
    }

    public int getParagraph() {
        return paragraph;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setPosition(int par, int ofs) {
        paragraph = par;
        offset = ofs;
    }

    @Override
    public int hashCode() {
        // Sums the two values, since an Integer's hash is the value itself; (1, 2) and (2, 1) both
        // hash to 3, but equals still tells them apart.
        return new Integer(paragraph).hashCode() + new Integer(offset).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof BookPosition))
            return false;
        BookPosition cp = (BookPosition) obj;
        return (paragraph == cp.paragraph && offset == cp.offset);
    }

    /**
     * Paragraph decides before offset: comparing (2, 0) with (1, 500) gives true, and the offsets
     * are compared only when both paragraphs match.
     */
    public boolean gt(BookPosition cp) {
        if (paragraph > cp.paragraph)
            return true;
        if (paragraph < cp.paragraph)
            return false;
        return (offset > cp.offset);
    }

    public boolean ge(BookPosition cp) {
        if (paragraph > cp.paragraph)
            return true;
        if (paragraph < cp.paragraph)
            return false;
        return (offset >= cp.offset);
    }

    public boolean ls(BookPosition cp) {
        if (paragraph < cp.paragraph)
            return true;
        if (paragraph > cp.paragraph)
            return false;
        return (offset < cp.offset);
    }

    public boolean le(BookPosition cp) {
        if (paragraph < cp.paragraph)
            return true;
        if (paragraph > cp.paragraph)
            return false;
        return (offset <= cp.offset);

    }

    @Override
    public String toString() {
        return "BookPosition{" +
                "paragraph=" + paragraph +
                ", offset=" + offset +
                '}';
    }
}
