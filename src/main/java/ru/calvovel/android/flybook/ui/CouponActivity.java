/*
 * Dialog-styled screen where the user enters a coupon code to activate it for the current session
 * user. Submit sends the code with the session id to ActivateCouponAsync. On success it refreshes
 * the balance, reloads the user's books, shows a toast and closes; Cancel only closes.
 */
package ru.calvovel.android.flybook.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.tools.ActivateCouponAsync;
import ru.calvovel.android.flybook.ui.tools.UpdateUserBalanceAsync;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class CouponActivity extends Activity {

    /**
     * Holds the activity itself so the nested anonymous listeners can pass it as a Context.
     */
    private Context context;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The e-ink theme is applied before super.onCreate so the views are built with it.
        if (Utils.isEinkDevice()) {
            setTheme(R.style.EinkActivityDialogTheme);
        }
        super.onCreate(savedInstanceState);

        this.context = this;
        setContentView(R.layout.coupon);

        setTitle(R.string.coupon_activity_title);

        final View cancelButton = findViewById(R.id.coupon_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });

        final View submitButton = findViewById(R.id.coupon_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final String couponCode = ((EditText) findViewById(R.id.coupon_number))
                        .getText().toString();
                // An empty code is ignored silently: nothing is sent and the dialog stays open.
                if (couponCode.length() == 0) {
                    return;
                }
                // The session id ties the activation to the signed-in user's account.
                final String sid = AccountHelper.getInstance(context).getSessionUser()
                        .getSid();
                new ActivateCouponAsync(context, sid, couponCode,
                        new ActivateCouponAsync.OnCouponActivationListener() {
                            @Override
                            public void onSuccess() {
                                // Runs with the application context, which stays valid after
                                // finish() below. Both callbacks are empty, so the balance result
                                // is not acted on here.
                                new UpdateUserBalanceAsync(getApplicationContext(),
                                        new UpdateUserBalanceAsync.OnUpdateCompleteListener() {
                                            @Override
                                            public void onSuccess() {

                                            }

                                            @Override
                                            public void onFail(final Exception e) {

                                            }
                                        }).execute();
                                // The book reload and the balance update both start without
                                // waiting for each other; the toast and finish() follow at once.
                                AccountHelper.getInstance(context).loadUserBooks(
                                        getApplicationContext());

                                Toast.makeText(context, R.string.coupon_activation_success,
                                        Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }).execute();
            }
        });
    }

}
