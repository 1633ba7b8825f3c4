/*
 * Builds the Russian book-count label, picking one of three noun forms from the last one and two
 * digits: book_n after 1 (not 11), book_g after 2–4 (not 12–14), book_m otherwise. For example, 21
 * gives book_n, 23 gives book_g and 112 gives book_m.
 */
package ru.calvovel.android.flybook.ui.lang;

import android.content.Context;

import ru.calvovel.android.flybook.R;

public class RuLangCase extends LangCase{
	@Override
	public String getBooksCountString(Context context, int booksCount) {
		StringBuilder sb = new StringBuilder();
		sb.append(booksCount).append(" ");
		if (isNominative(booksCount)) {
			sb.append(context.getString(R.string.book_n));
		} else if (isGenitive(booksCount)) {
			sb.append(context.getString(R.string.book_g));
		} else {
			sb.append(context.getString(R.string.book_m));
		}

		return sb.toString();
	}	
	
	private static boolean isNominative(int number) {
		int last1 = lastOneDigit(number);
		int last2 = lastTwoDigit(number);
		return (last1 == 1 && last2 != 11);
	}

	private static boolean isGenitive(int number) {
		int last1 = lastOneDigit(number);
		int last2 = lastTwoDigit(number);
		return (last1 == 2 && last2 != 12) || (last1 == 3 && last2 != 13)
				|| (last1 == 4 && last2 != 14);
	}

	/**
	 * Java's % keeps the sign, so a negative count such as -1 gives -1 here and falls through to
	 * book_m.
	 */
	private static int lastOneDigit(int number) {
		return number % 10;
	}

	private static int lastTwoDigit(int number) {
		return number % 100;
	}

}
