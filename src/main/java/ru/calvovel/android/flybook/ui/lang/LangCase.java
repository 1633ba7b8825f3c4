/*
 * Turns a book's size and image count into a page-count label, and picks the book-count rules by
 * the default locale's country. Subclasses supply only getBooksCountString. The abbreviated and
 * full page labels share one path and differ only in the string resource placed after the number.
 */
package ru.calvovel.android.flybook.ui.lang;

import android.content.Context;

import java.util.Locale;

import ru.calvovel.android.flybook.R;

public abstract class LangCase {
	private final static int CHARACTERS_ON_PAGE_APPROX = 1600;
	private final static double IMAGE_WEIGHT = 0.6;
	private final static double PAGES_ROUND_WEIGHT = 10.;
	/**
	 * Estimates pages as characters / 1600 plus 0.6 per image beyond the first, rounded up to a
	 * multiple of ten. For example, 32000 chars and 3 images give 20 + 1.2 = 21.2, then ceil(2.12)
	 * = 3, so 30 pages. Zero and one image both add nothing.
	 */
	private int calculateLengthInPages(long bookSize, int imagesCount) {
		if (imagesCount == 0) {
			imagesCount = 1;
		}
		imagesCount -= 1;
		double uncalculatedPages = bookSize  / (double)CHARACTERS_ON_PAGE_APPROX + imagesCount * IMAGE_WEIGHT;
		int roundedPages = (int) Math.ceil(uncalculatedPages / PAGES_ROUND_WEIGHT);
		return roundedPages * (int) PAGES_ROUND_WEIGHT;
	}
	
	public String getBookAbbPageNumberString(Context context, long bookSize, int imagesCount, boolean isPDF){
		return getPageNumberString(context, bookSize, imagesCount, true, isPDF);
	}
	
	public String getBookPageNumberString(Context context, long bookSize, int imagesCount, boolean isPDF){
		return getPageNumberString(context, bookSize, imagesCount, false, isPDF);
	}
	
	private String getPageNumberString(Context context, long bookSize, int imagesCount,boolean abbreviation, boolean isPDF){
		StringBuilder sb = new StringBuilder();
		int pageEnd = 0;
		// For a PDF, bookSize is already the page count and is only narrowed to int.
		if (isPDF){
			pageEnd = (int) bookSize;
		} else {
			pageEnd = calculateLengthInPages(bookSize, imagesCount);
		}
		// A zero or negative count, such as an empty book, yields an empty string.
		if(pageEnd > 0){
			sb.append(pageEnd).append(" ");
			sb.append(abbreviation?context.getString(R.string.pages_abb):context.getString(R.string.pages));
		}
		
		return sb.toString();
	}
	
	public static LangCase createLocaleCase() {
		String country = Locale.getDefault().getCountry();
		// Only the country code is checked, so Russian-language devices outside RU get English
		// rules.
		if (country.equals("RU")) {
			return new RuLangCase();
		}
		return new EnLangCase();
	}
	public abstract String getBooksCountString(Context context, int booksCount);
}
