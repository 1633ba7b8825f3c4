/*
 * Bundles four style variants of a font. Each variant is made by Typeface.create applying the
 * matching style (normal, italic, bold, bold italic) to the base face passed for that slot. Two
 * shared presets are built from the system default faces.
 */
package ru.calvovel.android.flybook.ui.read;

import android.graphics.Typeface;

public class LitresTypeface {

    public static final LitresTypeface DEFAULT = new LitresTypeface(
            Typeface.DEFAULT, Typeface.DEFAULT_BOLD, Typeface.DEFAULT,
            Typeface.DEFAULT);

    public static final LitresTypeface DEFAULT_BOLD = new LitresTypeface(
            Typeface.DEFAULT_BOLD, Typeface.DEFAULT_BOLD, Typeface.DEFAULT_BOLD,
            Typeface.DEFAULT_BOLD);

    private Typeface normal;
    private Typeface bold;
    private Typeface italic;
    private Typeface boldItalic;

    /**
     * The parameter order is normal, italic, bold, boldItalic, which differs from the field order.
     * Callers passing distinct faces must follow the parameter order.
     */
    public LitresTypeface(Typeface normal, Typeface italic, Typeface bold,
                          Typeface boldItalic) {
        this.normal = Typeface.create(normal, Typeface.NORMAL);
        this.bold = Typeface.create(bold, Typeface.BOLD);
        this.italic = Typeface.create(italic, Typeface.ITALIC);
        this.boldItalic = Typeface.create(boldItalic, Typeface.BOLD_ITALIC);
    }

    public Typeface getNormal() {
        return normal;
    }

    public Typeface getBold() {
        return bold;
    }

    public Typeface getItalic() {
        return italic;
    }

    public Typeface getBoldItalic() {
        return boldItalic;
    }
}
