/*
 * An exception that passes its status and context to the parent exception. getMessage ignores the
 * status and returns the localized in-app buy error text through the inherited context.
 */
package ru.calvovel.android.flybook.client.exceptions;

import android.content.Context;

import ru.calvovel.android.catalit.client.exceptions.CatalitClientException;
import ru.calvovel.android.flybook.R;

public class InappPurchaseException extends CatalitClientException {

    public static final int ALREADY_PURCHASED = 305;

    public InappPurchaseException(String status, Context ctx) {
        super(status, ctx);
    }

    @Override
    public String getMessage() {
        return ctx.getString(R.string.inapp_buy_error);
    }
}
