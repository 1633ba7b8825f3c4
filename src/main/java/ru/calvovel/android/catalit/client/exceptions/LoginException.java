/*
 * Checked exception carrying only the message the caller supplies.
 */
package ru.calvovel.android.catalit.client.exceptions;

public class LoginException extends Exception {
	public LoginException(String message) {
		super(message);
	}
}
