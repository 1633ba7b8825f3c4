// Part of a PDF renderer stand-in (see com.sun.pdfview.PDFFile): the document, read and drawn by
// Apache PDFBox; a page image is copied pixel by pixel into an android Bitmap. Pages are numbered from 1.
package net.sf.andpdf;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.sun.pdfview.PDFPage;
import com.sun.pdfview.decrypt.PDFAuthenticationFailureException;

import net.sf.andpdf.nio.ByteBuffer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class PdfBoxDocument {
    private final PDDocument mDocument;
    private final PDFRenderer mRenderer;

    public PdfBoxDocument(ByteBuffer buf, String password) throws IOException {
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        try {
            mDocument = PDDocument.load(bytes, password);
        } catch (InvalidPasswordException e) {
            throw new PDFAuthenticationFailureException(e.getMessage());
        }
        mRenderer = new PDFRenderer(mDocument);
    }

    public int getNumPages() {
        return mDocument.getNumberOfPages();
    }

    public PDFPage getPage(int pageNum) {
        final int index = pageNum - 1;
        PDPage page = mDocument.getPage(index);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        final float w = turned ? box.getHeight() : box.getWidth();
        final float h = turned ? box.getWidth() : box.getHeight();
        return new PDFPage() {
            public float getWidth() {
                return w;
            }

            public float getHeight() {
                return h;
            }

            // Draws the whole page and returns only once drawing is done, whatever clip and wait
            // hold; com.sun.pdfview's PDFPage draws just the clip rectangle when one is given and,
            // with wait false, may return before the image is complete.
            public Bitmap getImage(int width, int height, RectF clip, boolean drawBg, boolean wait) {
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                g.setBackground(drawBg ? Color.WHITE : new Color(0, true));
                g.clearRect(0, 0, width, height);
                try {
                    mRenderer.renderPageToGraphics(index, g, width / w, height / h);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } finally {
                    g.dispose();
                }
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
                return bitmap;
            }
        };
    }
}
