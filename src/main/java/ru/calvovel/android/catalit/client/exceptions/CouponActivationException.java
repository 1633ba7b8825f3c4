/*
 * Picks a localized coupon error text by status. Unlike its siblings it never defers to the base
 * class: any status outside 1 to 6, including 0 and 100, gives the generic coupon activation
 * error.
 */
package ru.calvovel.android.catalit.client.exceptions;

import android.content.Context;

import ru.calvovel.android.catalit.client.R;

public class CouponActivationException extends CatalitClientException {

    public static final int COUPON_ALREADY_ACTIVATED = 2;

    public CouponActivationException(int status, Context context) {
        super(status, context);
    }

    public CouponActivationException(String statusString, Context context) {
        super(statusString, context);
    }

    @Override
    public String getMessage() {
        int id = R.string.coupon_activation_error;
        // Statuses 2 and 5 share the already-activated text, and an unmatched status keeps the
        // default chosen above.
        switch (this.status) {
            case 1:
                id = R.string.coupon_error_incorrect;
                break;
            case COUPON_ALREADY_ACTIVATED:
                id = R.string.coupon_error_activated;
                break;
            case 3:
                id = R.string.coupon_error_sum;
                break;
            case 4:
                id = R.string.coupon_error_expired;
                break;
            case 5:
                id = R.string.coupon_error_activated;
                break;
            case 6:
                id = R.string.coupon_error_repeat;
                break;

        }
        return ctx.getString(id);
    }


}
