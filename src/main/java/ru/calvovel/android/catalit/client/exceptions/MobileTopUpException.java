/*
 * Checked exception carrying only the message the caller supplies.
 */
package ru.calvovel.android.catalit.client.exceptions;

public class MobileTopUpException extends Exception {
    public MobileTopUpException(String message) {
        super(message);
    }
}
