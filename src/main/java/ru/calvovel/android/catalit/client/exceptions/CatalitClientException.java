/*
 * Base for client errors that carry a numeric status and an Android Context. Subclasses switch on
 * status in getMessage and fall back to this getMessage. Texts are looked up when getMessage runs,
 * so the stored context must still be usable at that point.
 */
package ru.calvovel.android.catalit.client.exceptions;

import android.content.Context;

import ru.calvovel.android.catalit.client.R;

public abstract class CatalitClientException extends Exception {

	public final static int UNKNOWN_ERROR = 0;
	public final static int SERVER_ERROR = 100;

	protected int status;
	protected Context ctx;

	public CatalitClientException(String statusString, Context context) {
		this.ctx = context;
		// parseInt rejects null, blanks and non-digits with NumberFormatException, so "12" gives
		// 12 while "abc" or null gives UNKNOWN_ERROR.
		try {
			this.status = Integer.parseInt(statusString);
		} catch (NumberFormatException e) {
			status = UNKNOWN_ERROR;
		}

	}

	public CatalitClientException(int status, Context context) {
		this.ctx = context;
		this.status = status;
	}

	@Override
	public String getMessage() {
		// Only 100 gets the server-error text; every other status, including 0, gets the
		// unknown-error text.
		if (status == SERVER_ERROR)
			return ctx.getString(R.string.server_error_exc);
		else
			return ctx.getString(R.string.unknown_error_exc);
	}

    public int getStatus() {
        return status;
    }
}
