/*
 * Reports a failed bookmark save. For the six known statuses 1 to 6, the message is the comment
 * supplied with the error rather than a fixed text, so no string resources are needed here. Other
 * statuses use the base message.
 */
package ru.calvovel.android.catalit.client.exceptions;

import android.content.Context;

public class StoreBookmarkException extends CatalitClientException {
	public static final int WRONG_LOCK_ID = 1;
	public static final int NOT_MATCH_WELL_FORMED = 2;
	public static final int NOT_MATCH_FICTION_NOTES = 3;
	public static final int LOCK_ID_NOT_SETTED = 4;
	public static final int DATA_TOO_BIG = 5;
	public static final int DATA_WRONG = 6;
	private String comment;

	public StoreBookmarkException(String statusString, Context context) {
		super(statusString, context);
	}

	public StoreBookmarkException(int status, Context context) {
		super(status, context);
	}

	/**
	 * Only this constructor sets the comment; built any other way, getMessage returns null for
	 * statuses 1 to 6.
	 */
	public StoreBookmarkException(String status, String comment,
			Context context) {
		super(status, context);
		this.comment = comment;
	}

	@Override
	public String getMessage() {
		switch (this.status) {
		case WRONG_LOCK_ID:
		case NOT_MATCH_WELL_FORMED:
		case NOT_MATCH_FICTION_NOTES:
		case LOCK_ID_NOT_SETTED:
		case DATA_TOO_BIG:
		case DATA_WRONG:
			return getComment();
		default:
			return super.getMessage();
		}
	}

	public String getComment() {
		return comment;
	}

}
