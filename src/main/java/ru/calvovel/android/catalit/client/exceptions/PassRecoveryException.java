/*
 * Maps a password recovery status to a localized message. Status 1 gives the no-such-mail text and
 * status 2 the wrong-mail text, the same text RegistrationException uses for an incorrect mail.
 * Other statuses go to the base message.
 */
package ru.calvovel.android.catalit.client.exceptions;

import android.content.Context;

import ru.calvovel.android.catalit.client.R;

public class PassRecoveryException extends CatalitClientException {
	public static final int NO_SUCH_MAIL = 1;
	public static final int WRONG_MAIL = 2;


	public PassRecoveryException(String statusString, Context context) {
		super(statusString, context);
	}

	public PassRecoveryException(int status, Context context) {
		super(status, context);
	}

	@Override
	public String getMessage() {

		switch (this.status) {
		case NO_SUCH_MAIL:
			return ctx.getString(R.string.no_such_mail_exc);
		case WRONG_MAIL:
			return ctx.getString(R.string.wrong_mail_exc);
		default:
			return super.getMessage();
		}
	}

}
