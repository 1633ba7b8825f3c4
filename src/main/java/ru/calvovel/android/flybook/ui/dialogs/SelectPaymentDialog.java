package ru.calvovel.android.flybook.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.tools.Payment;
import ru.calvovel.android.flybook.ui.utils.Utils;

/**
 * Simple dialog window with all payment methods available: SMS, CC, IAB, etc.
 */
public class SelectPaymentDialog {

	/**
	 * Created anew on every show(); the setup helpers and startPayment all read it, so they work
	 * only after show() has assigned it.
	 */
	private Dialog dialog;
	private Activity activity;
	private StoredBook book;

	/**
	 * Instantiates a new select payment dialog.
	 *
	 * @param activity the activity
	 * @param book the book
	 */
	public SelectPaymentDialog(Activity activity, StoredBook book) {
		this.activity = activity;
		this.book = book;
	}

	/**
	 * Show dialog
	 */
	public void show() {
		dialog = new Dialog(activity, Utils.isEinkDevice() ? R.style.EinkActivityDialogTheme : R.style.ActivityDialogTheme);
		// The title feature has to be requested before setContentView, or the window rejects it.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.payment_selection);
		((TextView)dialog.findViewById(R.id.payment_author)).setText(book.getAuthorListAsString());
		((TextView)dialog.findViewById(R.id.payment_book_title)).setText(book.getTitle());

		// Runs after setContentView because it looks up views inside the dialog's layout.
		setupSmsChoice();

		// Credit card and mobile commerce are always offered; only the SMS and in-app choices can
		// be hidden.
		dialog.findViewById(R.id.payment_credit_card_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPayment(Payment.Method.CREDIT_CARD);
			}
		});
		
		dialog.findViewById(R.id.payment_mobile_commerce_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPayment(Payment.Method.MOBILE_COMMERCE);
			}
		});

		setupInAppChoice();

		dialog.show();
	}

	/**
	 * Start payment receives method id and delegates it to the appropriate payment mechanism.
	 *
	 * @param method the method of payment, e.g. {@link Payment.Method#SMS}, {@link Payment.Method#CREDIT_CARD} or {@link Payment.Method#INAPP}
	 */
	private void startPayment(Payment.Method method) {
		// Dismissed first so the payment flow started next is not left underneath this dialog.
		dialog.dismiss();
		Payment.start(activity, book, method);
	}

    /**
     * Setup appearance of the "Pay by SMS" button.
     * If the SIM card is absent or its state is unknown, then hide this choice.
     */
	private void setupSmsChoice() {
        TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telephonyManager.getSimState();
		// Any other SIM state, including locked or not yet ready, keeps the SMS button active.
		if( TelephonyManager.SIM_STATE_ABSENT == simState || TelephonyManager.SIM_STATE_UNKNOWN == simState ) {
			// No SIM card - SMS payment is impossible
			dialog.findViewById(R.id.payment_sms_group).setVisibility(View.GONE);
		} else {
			dialog.findViewById(R.id.payment_sms_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startPayment(Payment.Method.SMS);
				}
			});
		}
	}

	/**
	 * Setup appearance of the IAB choice
	 * If GooglePlay payment is disabled we have to hide this choice
	 */
	private void setupInAppChoice() {
		if( Utils.isGooglePlayPaymentDisabled()) {
			// disable IAB option
			dialog.findViewById(R.id.payment_inapp_button).setVisibility(View.GONE);
			// Button and label are hidden together so no caption is left without its choice.
			dialog.findViewById(R.id.payment_inapp_label).setVisibility(View.GONE);
		} else {
			dialog.findViewById(R.id.payment_inapp_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startPayment(Payment.Method.INAPP);
				}
			});
		}
	}
}
