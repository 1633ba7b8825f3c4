/*
 * Checked exception that carries a detail message, an underlying cause, or both, depending on the
 * constructor used.
 */
package ru.calvovel.android.catalit.client.exceptions;

public class LitresConnectionException extends Exception {

	public LitresConnectionException(String detailMessage) {
		super(detailMessage);
	}

	public LitresConnectionException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public LitresConnectionException(Throwable throwable) {
		super(throwable);
	}
}
