// Part of a PDF renderer stand-in (see PDFFile): one page, its size in points and its image. An
// interface, so that it holds no code that would load android classes outside Robolectric's sandbox.
package com.sun.pdfview;

import android.graphics.Bitmap;
import android.graphics.RectF;

public interface PDFPage {

    float getWidth();

    float getHeight();

    /** The whole page drawn into width x height pixels (the app passes clip null). */
    Bitmap getImage(int width, int height, RectF clip, boolean drawBg, boolean wait);
}
