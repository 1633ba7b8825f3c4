/*
 * Builds the English book-count label: the number, a space, then book_n for exactly one and book_m
 * for anything else, including 0, so 5 gives "5 " followed by book_m.
 */
package ru.calvovel.android.flybook.ui.lang;

import android.content.Context;

import ru.calvovel.android.flybook.R;

public class EnLangCase extends LangCase{
	@Override
	public String getBooksCountString(Context context, int booksCount) {
		StringBuilder sb = new StringBuilder();
		sb.append(booksCount).append(" ");
		if (booksCount == 1) {
			sb.append(context.getString(R.string.book_n));
		} else {
			sb.append(context.getString(R.string.book_m));
		}

		return sb.toString();
	}	
}
