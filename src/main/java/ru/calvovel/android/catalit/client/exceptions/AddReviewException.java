/*
 * Checked exception whose message is the text passed in, which getMessage returns unchanged.
 */
package ru.calvovel.android.catalit.client.exceptions;

public class AddReviewException extends Exception {
	public AddReviewException(String msg) {
		super(msg);
	}

	@Override
	public String getMessage() {
		
		return super.getMessage();
	}
}
