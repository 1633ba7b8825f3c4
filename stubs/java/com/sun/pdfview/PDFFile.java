// A PDF renderer stand-in: the members PdfBook calls. The work is done by net.sf.andpdf.PdfBoxDocument
// (Apache PDFBox; pure Java, on the JVM only, as it draws through java.awt). Pages are numbered from 1.
// Robolectric loads every com.sun.* class outside its sandbox, where the app's own classes (ByteBuffer,
// android.graphics.Bitmap) must not be resolved: so this class reaches the document by reflection,
// through the class loader of the buffer it is given, and PDFPage is an interface.
package com.sun.pdfview;

import com.sun.pdfview.decrypt.PDFPassword;

import net.sf.andpdf.nio.ByteBuffer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class PDFFile {
    private final Object mDocument;

    public PDFFile(ByteBuffer buf) throws IOException {
        this(buf, null);
    }

    public PDFFile(ByteBuffer buf, PDFPassword password) throws IOException {
        Object buffer = buf;
        try {
            Class<?> c = Class.forName("net.sf.andpdf.PdfBoxDocument", true, buffer.getClass().getClassLoader());
            mDocument = c.getConstructor(buffer.getClass(), String.class)
                    .newInstance(buffer, password == null ? "" : password.getPassword());
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
            throw new IOException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    private Object call(String method, int page) {
        try {
            return page < 0 ? mDocument.getClass().getMethod(method).invoke(mDocument)
                    : mDocument.getClass().getMethod(method, int.class).invoke(mDocument, page);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public int getNumPages() {
        return (Integer) call("getNumPages", -1);
    }

    /**
     * wait is ignored; the real PDFFile uses it to block until the page is fully loaded.
     */
    public PDFPage getPage(int pageNum, boolean wait) {
        return (PDFPage) call("getPage", pageNum);
    }
}
