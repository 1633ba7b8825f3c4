/*
 * Carries a parsing failure as an unchecked exception, optionally wrapping the lower-level error
 * as its cause.
 */
package ru.calvovel.android.flybook.litres_book.parsers;

/**
 * Unchecked failure of book parsing: an unsupported format or a broken file.
 */
public class ParserError extends RuntimeException {

	public ParserError(String message) {
		super(message);
	}

	public ParserError(String message, Throwable cause) {
		super(message, cause);
	}

}
