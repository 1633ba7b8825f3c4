/*
 * Mutable holder for reading display settings: background, font size, line spacing, text,
 * highlight and quotation colors, plus a LitresTypeface. Setters store values as given, and
 * getters return them unchanged. The static typefaceFromCode maps a stored integer font code to a
 * LitresTypeface that uses one system family for all four styles.
 */
package ru.calvovel.android.flybook.ui.read;

import android.graphics.Typeface;

public class BookStyle {

    /**
     * These are the font codes that typefaceFromCode distinguishes. Any other code resolves the
     * same way as SANS_CODE.
     */
    private static final int MONO_CODE = 2;
    private static final int SERIF_CODE = 1;
    private static final int SANS_CODE = 0;

    private int background;
    private float fontSize;
    private float lineSpacing;
    private int fontColor;
    private int highlightColor;
    private int quotationColor;
    /**
     * Null until setTypeface is called, because no default is assigned here.
     */
    private LitresTypeface typeface;

    public int getBackground() {
        return background;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    public void setHighlightColor(int c) {
        this.highlightColor = c;
    }

    public int getHighlightColor() {
        return this.highlightColor;
    }

    public void setQuotationColor(int c) {
        this.quotationColor = c;
    }

    public int getQuotationColor() {
        return this.quotationColor;
    }

    public LitresTypeface getTypeface() {
        return typeface;
    }

    public void setTypeface(LitresTypeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Each call builds a new LitresTypeface rather than reusing one. Codes other than 0, 1 and 2,
     * for example 7 or -1, reach the default branch and give sans-serif, the same as 0.
     */
    public static LitresTypeface typefaceFromCode(int code) {
        LitresTypeface res;
        switch (code) {
            case SANS_CODE:
                // Passing one family in all four slots lets LitresTypeface derive the normal,
                // italic, bold and bold-italic variants from that single base face.
                res = new LitresTypeface(Typeface.SANS_SERIF,
                        Typeface.SANS_SERIF, Typeface.SANS_SERIF,
                        Typeface.SANS_SERIF);
                break;
            case SERIF_CODE:
                res = new LitresTypeface(Typeface.SERIF, Typeface.SERIF,
                        Typeface.SERIF, Typeface.SERIF);
                break;
            case MONO_CODE:
                res = new LitresTypeface(Typeface.MONOSPACE,
                        Typeface.MONOSPACE, Typeface.MONOSPACE,
                        Typeface.MONOSPACE);
                break;
            default:
                res = new LitresTypeface(Typeface.SANS_SERIF,
                        Typeface.SANS_SERIF, Typeface.SANS_SERIF,
                        Typeface.SANS_SERIF);
        }
        return res;
    }
}
