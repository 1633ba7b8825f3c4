/*
 * Reports a failure to get a book from a subscription, with a status and an optional description.
 * Status 2 has its own text and status 100 returns the description itself. Everything else,
 * including NO_BOOK_ID, falls to the base message.
 */
package ru.calvovel.android.catalit.client.exceptions;

import android.content.Context;

import ru.calvovel.android.catalit.client.R;

public class GetSubscriptionBookException extends CatalitClientException {

	public static final int NO_BOOK_ID = 1;
	public static final int NO_AVAILABLE_BOOK_IN_COLLECTION = 2;
	public static final int OTHER_ERROR = 100;
	private static final long serialVersionUID = 6832948873559320851L;
	private String description;

	public GetSubscriptionBookException(String statusString, Context context) {
		super(statusString, context);

	}

	public GetSubscriptionBookException(int status, Context context) {
		super(status, context);
	}

	/**
	 * The base class parses the status string, so a non-numeric value becomes 0, and getMessage
	 * then ignores the description.
	 */
	public GetSubscriptionBookException(String status, String description,
			Context context) {
		super(status, context);
		this.description = description;

	}

	@Override
	public String getMessage() {
		switch (status) {
		case NO_AVAILABLE_BOOK_IN_COLLECTION:
			return ctx.getString(R.string.no_available_book_in_collection);
		case OTHER_ERROR:
			// Returns null when the exception was built without a description, because the first
			// two constructors leave it unset.
			return getDescription();
		default:
			break;
		}
		return super.getMessage();
	}

	public String getDescription() {
		return description;
	}
}
