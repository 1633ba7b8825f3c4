/*
 * Wraps any throwable as a ParserError that keeps both the cause and its message.
 */
package ru.calvovel.android.flybook.litres_book.parsers;

public class ParserFatalError extends ParserError  {

	
	public ParserFatalError(Throwable cause) {
		super(cause.getMessage(), cause);
	}

}
