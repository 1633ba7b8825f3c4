/*
 * Signals a failed account merge. Whatever status it was built with, getMessage returns the same
 * merge-error text, resolved from the context given at construction.
 */
package ru.calvovel.android.catalit.client.exceptions;

import android.content.Context;

import ru.calvovel.android.catalit.client.R;

public class AccountMergeException  extends CatalitClientException {
	public AccountMergeException(int status, Context context) {
		super(status, context);
	}

	public AccountMergeException(String statusString, Context context) {
		super(statusString, context);
	}

	@Override
	public String getMessage() {
		return ctx.getString(R.string.login_merge_error);
	}
}
