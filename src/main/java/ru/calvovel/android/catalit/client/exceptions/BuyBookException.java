/*
 * Turns the status of a failed purchase into a localized message. Codes 1 to 4 each have their own
 * text. Any other code, including 0 from an unparsable status string, defers to
 * CatalitClientException, which returns the server-error text for 100 and the unknown-error text
 * otherwise.
 */
package ru.calvovel.android.catalit.client.exceptions;

import android.content.Context;

import ru.calvovel.android.catalit.client.R;

public class BuyBookException extends CatalitClientException {
	public static final int NO_MONEY = 1;
	public static final int NO_BOOK = 2;
	public static final int ALREADY_BOUGHT = 3;
	public static final int INCORRECT_PARTNER = 4;


	public BuyBookException(String statusString, Context context) {
		super(statusString, context);
	}

	public BuyBookException(int status, Context context) {
		super(status, context);
	}

	@Override
	public String getMessage() {

		switch (this.status) {
		case NO_MONEY:
			return ctx.getString(R.string.no_money_exc);
		case NO_BOOK:
			return ctx.getString(R.string.no_book_exc);
		case ALREADY_BOUGHT:
			return ctx.getString(R.string.book_already_bought);
		case INCORRECT_PARTNER:
			return ctx.getString(R.string.incorrect_partner_id);
		default:
			return super.getMessage();
		}
	}

}
