// Part of a PDF renderer stand-in (see PDFFile): one page, its size in points and its image as a Bitmap.
package com.sun.pdfview;

import android.graphics.Bitmap;
import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class PDFPage {
    private final PDFRenderer mRenderer;
    private final int mIndex;
    private final float mWidth;
    private final float mHeight;

    PDFPage(PDPage page, PDFRenderer renderer, int index) {
        mRenderer = renderer;
        mIndex = index;
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        mWidth = turned ? box.getHeight() : box.getWidth();
        mHeight = turned ? box.getWidth() : box.getHeight();
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    /** The whole page drawn into width x height pixels (clip is not used: the app passes null). */
    public Bitmap getImage(int width, int height, RectF clip, boolean drawBg, boolean wait) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        if (drawBg) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
        }
        mRenderer.renderPageToGraphics(mIndex, g, width / mWidth, height / mHeight);
        g.dispose();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
