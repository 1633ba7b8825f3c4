/*
 * Collects a phone number as a three-digit code plus seven digits, prefilled from the session
 * user's phone. On submit it checks both parts and can save the full number, with the country
 * prefix, to the account. It then returns the ten digits and the "book" extra to the caller with
 * RESULT_OK. Text watchers move focus between the two fields as the user types or erases.
 */
package ru.calvovel.android.flybook.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.tools.UpdateUserPhoneAsync;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class EditUserPhoneActivity extends Activity {
    /**
     * Put in front of the number stored on the account, and checked for when prefilling.
     */
    public static final String COUNTRY_CODE = "7";

    /**
     * Holds this activity for use as a Context inside the listeners.
     */
    private Context context;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        if (Utils.isEinkDevice()) {
            setTheme(R.style.EinkActivityDialogTheme);
        }
        super.onCreate(savedInstanceState);

        this.context = this;

        // Phones are locked to portrait; tablets keep any orientation.
        if (!Utils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Not used by this screen apart from being handed back unchanged in the result intent.
        final StoredBook book = getIntent().getParcelableExtra("book");

        setContentView(R.layout.edit_user_phone);

        final EditText userPhoneView = (EditText) findViewById(R.id.user_phone_num);
        final EditText userPhoneCodeView = (EditText) findViewById(R.id.user_phone_code);
        final CheckBox userPhoneSave = (CheckBox) findViewById(R.id.user_phone_save);

        final Button saveButton = (Button) findViewById(R.id.submit_user_phone_btn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final String phone = userPhoneView.getText().toString();
                final String phoneCode = userPhoneCodeView.getText().toString();

                // Exactly 3 and 7 digits are required. For example, "123" and "4567890" pass,
                // while "12" or "456-7890" fail, which shows a toast and keeps the dialog open.
                if (!phoneCode.matches("\\d{3}") || !phone.matches("\\d{7}")) {
                    Toast.makeText(context, R.string.digits_in_phone_num, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                // Builds the 11-digit account form: "7" + "123" + "4567890" gives "71234567890".
                final String phoneNumber = COUNTRY_CODE + phoneCode + phone;
                // Only when the box is checked is the number bound in preferences, set on the
                // session user and sent through UpdateUserPhoneAsync. The result below is returned
                // either way.
                if (userPhoneSave.isChecked()) {
                    PrefUtils.setBindPhoneNum(context, true);

                    AccountHelper.getInstance(context).getSessionUser().setPhone(phoneNumber);
                    new UpdateUserPhoneAsync(context,
                            AccountHelper.getInstance(context).getSessionUser()).execute();
                }

                final Intent data = new Intent();
                // The top-up takes the 10 digits without the country code, as on the direct path.
                data.putExtra("phone_number", phoneCode + phone);
                data.putExtra("book", book);
                setResult(RESULT_OK, data);

                finish();
            }
        });

        final Button cancelButton = (Button) findViewById(R.id.cancel_user_phone_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });

        userPhoneCodeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int start,
                                          final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int start, final int before,
                                      final int count) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Reaching three digits in the code moves focus to the number field, with the
                // cursor at its end.
                if (editable.length() == 3) {
                    userPhoneView.requestFocus();
                    userPhoneView.setSelection(userPhoneView.length());
                }
            }
        });
        userPhoneView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int start,
                                          final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int start, final int before,
                                      final int count) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Erasing the number field completely moves focus back to the code field, with the
                // cursor at its end.
                if (editable.length() == 0) {
                    userPhoneCodeView.requestFocus();
                    userPhoneCodeView.setSelection(userPhoneCodeView.length());
                }
            }
        });

        // The watchers above are already attached, so filling a three-digit code here also moves
        // focus to the number field.
        String phoneNum = AccountHelper.getInstance(this).getSessionUser().getPhone();
        if (phoneNum != null) {
            // strip the leading country/trunk prefix from a full 11-digit number
            if (phoneNum.length() == 11) {
                // Either prefix is dropped, so "81234567890" becomes "1234567890"; a number of any
                // other length is split as it is.
                if (phoneNum.startsWith(COUNTRY_CODE)
                        || phoneNum.startsWith("8")) {
                    phoneNum = phoneNum.substring(1);
                }
            }
            // The first three characters fill the code and the rest fill the number, so
            // "1234567890" gives "123" and "4567890". A value of exactly three characters fills
            // only the code, and one of two or fewer fills nothing.
            if (phoneNum.length() > 2) {
                userPhoneCodeView.setText(phoneNum.substring(0, 3));
            }
            if (phoneNum.length() > 3) {
                userPhoneView.setText(phoneNum.substring(3));
            }
        }

        setTitle(R.string.edit_user_phone_title);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
