/*
 * One paragraph as written to and read from the book cache: a type code, a reference string and an
 * ordered list of text fragments whose texts, joined, form the paragraph. Character positions
 * given to the lookup methods count across all fragments, and getFragmentContent leaves behind a
 * word-start offset that getLastActualWordOffset returns.
 */
package ru.calvovel.android.flybook.litres_book;

import java.util.ArrayList;
import java.util.List;

public class ParagraphElement extends BookElement {

    public final static int PARA_TYPE_NORMAL = 0;
    public final static int PARA_TYPE_SUBTITLE = 1;
    public final static int PARA_TYPE_EMPTY = 2;
    public final static int PARA_TYPE_IMAGE = 3;
    public final static int PARA_TYPE_TEXT_AUTHOR = 4;
    public final static int PARA_TYPE_ANNOTATION = 5;
    public final static int PARA_TYPE_TITLE = 6;
    public final static int PARA_TYPE_EPIGRAPH = 7;
    public final static int PARA_TYPE_BUY = 8;
    public final static int PARA_TYPE_VERSE = 9;
    public final static int PARA_TYPE_H1 = 10;
    public final static int PARA_TYPE_H2 = 11;
    public final static int PARA_TYPE_H3 = 12;
    
    public int type;
    public String ref;
    public List<ParagraphFragment> body = new ArrayList<ParagraphFragment>();
    /**
     * Stays -1 until LitresBook assigns the paragraph number on store or read.
     */
    public int index = -1;

    private int lastActualWordOffset;

    /**
     * Determines if paragraph is title. Title is defined as paragraph with
     * {@link #PARA_TYPE_TITLE} type, or with {@link #PARA_TYPE_H1},
     * {@link #PARA_TYPE_H2} or {@link #PARA_TYPE_H3}
     */
    public boolean isTitle() {
        return type == PARA_TYPE_TITLE || type == PARA_TYPE_H1 || type == PARA_TYPE_H2 || type == PARA_TYPE_H3;
    }

    public int getParagraphLength() {
        int len = 0;
        for (ParagraphFragment pf : body) {
            len += pf.text.length();
        }
        return len;
    }

    public String getParagraphText() {
        String s = "";
        for (ParagraphFragment pf : body) {
            s += pf.text;
        }
        return s;
    }

    /**
     * The paragraph counts as empty when every fragment text is empty or a single space; a
     * fragment of two spaces already counts as content.
     */
    public boolean isParagraphEmpty() {
        for(ParagraphFragment pf:body) {
            if (pf.text.length()>1 || (pf.text.length()==1 && pf.text.charAt(0)!=' ')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the rest of the fragment holding character pos, or null when pos lies outside all
     * fragments. It also sets lastActualWordOffset to the start of the word containing pos,
     * scanning back only within that fragment: for fragments "ab cd" and "ef", pos 4 returns "d"
     * and sets the offset to 3.
     */
    public String getFragmentContent(int pos) {
        int i;
        int curpos = 0;
        lastActualWordOffset = pos;
        for (i = 0; i < body.size(); ++i) {
            if (pos >= curpos && pos < curpos + body.get(i).text.length()) {
                break;
            }
            curpos += body.get(i).text.length();
        }
        if (i == body.size()) {
            return null;
        }
        lastActualWordOffset = pos - curpos;
        for (; lastActualWordOffset > 0; --lastActualWordOffset) {
            if (body.get(i).text.charAt(lastActualWordOffset - 1) == ' ') {
                break;
            }
        }
        lastActualWordOffset = lastActualWordOffset + curpos;
        return body.get(i).text.substring(pos - curpos);
    }

    /**
     * Same lookup as getFragmentContent, without touching lastActualWordOffset.
     */
    public ParagraphFragment getFragment(int pos) {
        int curpos = 0;
        for (int i = 0; i < body.size(); ++i) {
            if (pos >= curpos && pos < curpos + body.get(i).text.length()) {
                return body.get(i);
            }
            curpos += body.get(i).text.length();
        }
        return null;
    }

    public int getLastActualWordOffset() {
        return lastActualWordOffset;
    }
}
