/*
 * Maps the status of a failed download to a localized message, using the context held by
 * CatalitClientException. Statuses 1 to 3 and 100 each have their own text; any other status falls
 * back to the base message. The optional description is kept for callers and does not affect
 * getMessage.
 */
package ru.calvovel.android.catalit.client.exceptions;

import android.content.Context;

import ru.calvovel.android.catalit.client.R;

public class BookDownloadException extends CatalitClientException {
	public static final int BOOK_NOT_PURCHASED = 1;
	public static final int LIMIT_REACHED = 2;
	public static final int CONNECTION_ERROR = 3;
	/**
	 * Same value as SERVER_ERROR in the base class, so status 100 here gives the file-download
	 * error text, not the server-error text.
	 */
	public static final int SUBSCRIPTION_DOWNLOAD_ERROR = 100;
	private String description;

	public BookDownloadException(String statusString, Context context) {
		super(statusString, context);
	}

	public BookDownloadException(int status, Context context) {
		super(status, context);
	}

	public BookDownloadException(int status, String description, Context context) {
		super(status, context);
		this.description = description;
	}

	@Override
	public String getMessage() {
		// For example, status 2 gives the reached-limit text, while status 0, which a non-numeric
		// string produces, reaches the base class and gives the unknown-error text.
		switch (status) {
		case BOOK_NOT_PURCHASED:
			return ctx.getString(R.string.book_not_purchased_exc);
		case LIMIT_REACHED:
			return ctx.getString(R.string.book_reached_limit_exc);
		case CONNECTION_ERROR:
			return ctx.getString(R.string.client_io_exc);
		case SUBSCRIPTION_DOWNLOAD_ERROR:
			return ctx.getString(R.string.file_download_error);

		default:
			break;
		}
		return super.getMessage();
	}

	public String getDescription() {
		return description;
	}
}
