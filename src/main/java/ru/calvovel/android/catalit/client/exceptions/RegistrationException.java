/*
 * Maps a registration failure status to localized text. Codes 1 to 6 and 8 each have a message.
 * Code 7, like any other unlisted code, falls back to CatalitClientException, which gives the
 * server-error text for 100 and the unknown-error text otherwise.
 */
package ru.calvovel.android.catalit.client.exceptions;

import android.content.Context;

import ru.calvovel.android.catalit.client.R;

public class RegistrationException extends CatalitClientException {
	public static final int LOGIN_ALREADY_IN_USE = 1;
	public static final int LOGIN_NOT_SPECIFY = 2;
	public static final int PASSWORD_NOT_SPECIFY = 3;
	public static final int MAIL_NOT_CORRECT = 4;
	public static final int TOO_MANY_REGISTRATIONS = 5;
	public static final int EMAIL_BUSY = 6;
	public static final int INCORRECT_PHONE = 8;

	/**
	 * A non-numeric status string becomes 0 and so reaches the base message.
	 */
	public RegistrationException(String statusString, Context context) {
		super(statusString, context);
	}

	public RegistrationException(int status, Context context) {
		super(status, context);
	}

	@Override
	public String getMessage() {
		switch (status) {
		case LOGIN_ALREADY_IN_USE:
			return ctx.getString(R.string.login_already_use_exc);
		case LOGIN_NOT_SPECIFY:
			return ctx.getString(R.string.login_not_specify_exc);
		case PASSWORD_NOT_SPECIFY:
			return ctx.getString(R.string.password_not_specify_exc);
		case MAIL_NOT_CORRECT:
			return ctx.getString(R.string.wrong_mail_exc);
		case TOO_MANY_REGISTRATIONS:
			return ctx.getString(R.string.too_many_reg_try_exc);
		case EMAIL_BUSY:
			return ctx.getString(R.string.email_busy);
		case INCORRECT_PHONE:
			return ctx.getString(R.string.incorrect_phone);
		default:
			return super.getMessage();
		}
	}

    @Override
    public int getStatus() {
        return status;
    }
}
