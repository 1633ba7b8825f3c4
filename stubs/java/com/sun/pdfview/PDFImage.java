// Part of a PDF renderer stand-in (see com.sun.pdfview.PDFFile): a setting the app writes; it has no effect here.
package com.sun.pdfview;

public class PDFImage {
    public static boolean sShowImages;
}
