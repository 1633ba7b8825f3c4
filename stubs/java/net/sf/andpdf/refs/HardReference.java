// Part of a PDF renderer stand-in (see com.sun.pdfview.PDFFile): a setting the app writes; it has no effect here.
package net.sf.andpdf.refs;

public class HardReference {
    public static boolean sKeepCaches;
}
