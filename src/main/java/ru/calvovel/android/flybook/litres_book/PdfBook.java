/*
 * Opens a PDF file through a memory-mapped buffer and renders single pages into bitmaps. load must
 * run before getPageBitmap, since mPdfFile stays null until then and getPageCount reports -1. load
 * also sets static rendering options of the PDF library, which apply to every document it renders
 * afterwards.
 */
package ru.calvovel.android.flybook.litres_book;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFImage;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFPaint;
import com.sun.pdfview.decrypt.PDFPassword;
import com.sun.pdfview.font.PDFFont;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import net.sf.andpdf.nio.ByteBuffer;
import net.sf.andpdf.refs.HardReference;

public class PdfBook {
	private final static String TAG = "PDFBOOK";
	private PDFFile mPdfFile = null;

	public void load(String fileName, String password) throws IOException {
		File file = new File(fileName);

		RandomAccessFile raf = new RandomAccessFile(file, "r");
		FileChannel channel = raf.getChannel();
		ByteBuffer bb = ByteBuffer.NEW(channel.map( FileChannel.MapMode.READ_ONLY,
				0, channel.size()));
		// The mapping stays valid once the file and its channel are closed.
		raf.close();
		// ~~~~~~~~~~~~~~ Configuration Parameters ~~~~~~~~~~~~~~~~~
		PDFImage.sShowImages = true;	// show images
		PDFPaint.s_doAntiAlias = true;	// make text smooth
		PDFFont.sUseFontSubstitution = false;
		HardReference.sKeepCaches = true; // keep all images in memory
		if (password == null)
			mPdfFile = new PDFFile(bb);
		else
			mPdfFile = new PDFFile(bb, new PDFPassword(password));
	}

	public int getPageCount() {
		return mPdfFile == null ? -1 : mPdfFile.getNumPages();
	}

	/**
	 * The zoom argument picks the size: a positive value multiplies the page size, -1 scales the
	 * page to fit inside the widget box keeping its aspect ratio, -2 matches the widget width and
	 * scales the height to keep the ratio, and any other value returns null. For -2, a 600 by 800
	 * page in a 300-wide widget gives 300 by 400. Any Throwable, including one raised when nothing
	 * is loaded, is logged and turns into a null result.
	 */
	public Bitmap getPageBitmap(int page, float zoom, float widget_width, float widget_height) throws Exception
	{
		Bitmap bitmap = null;
		try {
			// A page number above the count returns null before any rendering.
			if (page > getPageCount())
				return null;

			PDFPage pdfPage = mPdfFile.getPage(page, true);
			RectF clip = null;

			float width, height;

				if (zoom > 0) {
					width = pdfPage.getWidth() * zoom;
					height = pdfPage.getHeight() * zoom;
				} else if (zoom == -1) {
					width = pdfPage.getWidth() * zoom;
					height = pdfPage.getHeight() * zoom;
					float fitWidth;
					float fitHeight;
					if (width > height) {
						fitWidth = widget_width;
						fitHeight = height * (fitWidth / width);
						if (fitHeight > widget_height) {
							fitWidth *= widget_height / fitHeight;
							fitHeight = widget_height;
						}
					} else {
						fitHeight = widget_height;
						fitWidth = width * (fitHeight / height);
						if (fitWidth > widget_width) {
							fitHeight *= widget_width / fitWidth;
							fitWidth = widget_width;
						}
					}

					width = fitWidth;
					height = fitHeight;
				} else if (zoom == -2) {
					width = widget_width;
					height = pdfPage.getHeight() * (width / pdfPage.getWidth());
				} else
					return null;

				bitmap = pdfPage.getImage((int) width, (int) height, clip, true, true);
			} catch (Throwable e) {
			Log.e(TAG, e.getMessage(),e);
			}
		
		return bitmap;
	}
}
