// A PDF renderer stand-in: the members PdfBook calls, handed on to Apache PDFBox (pure Java; on the
// JVM only, it draws through java.awt). Pages are numbered from 1.
// Under Robolectric every com.sun.* class is loaded outside the sandbox, so this file must not resolve
// the app's own classes (net.sf.andpdf.nio.ByteBuffer is read by reflection); a page image
// (android.graphics.Bitmap) cannot cross that boundary there - see PDFPage.getImage.
package com.sun.pdfview;

import com.sun.pdfview.decrypt.PDFAuthenticationFailureException;
import com.sun.pdfview.decrypt.PDFPassword;

import net.sf.andpdf.nio.ByteBuffer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.IOException;

public class PDFFile {
    private final PDDocument mDocument;
    private final PDFRenderer mRenderer;

    public PDFFile(ByteBuffer buf) throws IOException {
        this(buf, null);
    }

    public PDFFile(ByteBuffer buf, PDFPassword password) throws IOException {
        byte[] bytes = bytesOf(buf);
        try {
            mDocument = PDDocument.load(bytes, password == null ? "" : password.getPassword());
        } catch (InvalidPasswordException e) {
            throw new PDFAuthenticationFailureException(e.getMessage());
        }
        mRenderer = new PDFRenderer(mDocument);
    }

    private static byte[] bytesOf(Object buf) throws IOException {
        try {
            byte[] bytes = new byte[(Integer) buf.getClass().getMethod("remaining").invoke(buf)];
            buf.getClass().getMethod("get", byte[].class).invoke(buf, (Object) bytes);
            return bytes;
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    public int getNumPages() {
        return mDocument.getNumberOfPages();
    }

    public PDFPage getPage(int pageNum, boolean wait) {
        return new PDFPage(mDocument.getPage(pageNum - 1), mRenderer, pageNum - 1);
    }
}
