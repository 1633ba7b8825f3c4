/*
 * Collects bank card details to top up the account by at least the book's price, and hands them to
 * ProcessCardPaymentAsync. onCreate works out the amount, then fetches processing parameters
 * through GetProcessingParamsAsync unless saved state already holds them. The submit path needs
 * those parameters, because processForm writes each checked field into processingParams.params. On
 * payment success the result intent carries the book, the order id and, if the card is bound, the
 * last group of digits. handleActivityResult then lets the calling screen turn that result into a
 * CardTopUpCheckAsync, and failing to fetch the parameters finishes this screen.
 */
package ru.calvovel.android.flybook.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.HashMap;
import java.util.Locale;

import ru.calvovel.android.catalit.client.entities.ProcessingResponse;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.tools.CardTopUpCheckAsync;
import ru.calvovel.android.flybook.ui.tools.GetProcessingParamsAsync;
import ru.calvovel.android.flybook.ui.tools.ProcessCardPaymentAsync;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class PurchaseCreditCardActivity extends SherlockActivity {
	/**
	 * Lower bound for summ, the amount shown and sent as "Amount".
	 */
	private static final int MIN_TOP_UP_SUM = 10;
	/**
	 * Request code for callers that start this screen. handleActivityResult also accepts 13001.
	 */
	public static final int RC_CARD_PAYMENT = 13000;
    private static final String SAVED_STATE_KEY_PARAMS = "ru.calvovel.android.flybook.purchase_credit_card.state.params";
    
	private StoredBook book;
	private int summ;
	private Context context;
	private ProcessingResponse processingParams;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Utils.isEinkDevice()) setTheme(R.style.EinkLitresTheme);
		super.onCreate(savedInstanceState);
		context = this;
		if (!Utils.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		if(!AccountHelper.getInstance(this).isAuthenticated()) finish();
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		setTitle(R.string.purchase_card_title);
		setContentView(R.layout.purchase_credit_card);

		findViewById(R.id.credit_card_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		book = getIntent().getParcelableExtra("book");
		// The price is rounded up and raised to at least 10, e.g. 4.2 gives 10 and 57.3 gives 58.
		summ = (int) Math.ceil(book.getPrice());
		if (summ < MIN_TOP_UP_SUM) {
			summ = MIN_TOP_UP_SUM;
		}
		((TextView) findViewById(R.id.card_summ_label)).setText(String.format(getString(R.string.purchase_card_replenish_on), summ));
		findViewById(R.id.credit_card_submit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Payment starts only when every field is valid. The bind-card choice is then
				// stored, and an unchecked box clears the stored last card digits.
				if (processForm()) {
					new ProcessCardPaymentAsync(PurchaseCreditCardActivity.this, book, processingParams, processCardListener).execute();
					CheckBox bindCard = (CheckBox) findViewById(R.id.card_save_info);
					PrefUtils.setBindCard(context, bindCard.isChecked());
					if (!bindCard.isChecked()) {
						PrefUtils.setCardLastNum(context, "");
					}
				}
			}
		});
		// Restored parameters avoid a second fetch. Otherwise GetProcessingParamsAsync fills
		// processingParams through processingParamsListener.
		if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_STATE_KEY_PARAMS)) {
			processingParams = (ProcessingResponse) savedInstanceState.getSerializable(SAVED_STATE_KEY_PARAMS);
		}
		if (processingParams == null) {
			new GetProcessingParamsAsync(this, summ, false, processingParamsListener).execute();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // A copy is saved without the card number, expiry and CVV; processForm puts them in again.
	    ProcessingResponse saved = null;
	    if (processingParams != null) {
	        saved = new ProcessingResponse();
	        saved.url = processingParams.url;
	        saved.method = processingParams.method;
	        saved.name = processingParams.name;
	        saved.orderId = processingParams.orderId;
	        saved.termUrl = processingParams.termUrl;
	        // params is copied into a new HashMap, so removing the card keys leaves the live
	        // parameters untouched.
	        saved.params = new HashMap<String, String>(processingParams.params);
	        saved.params.remove("CardNumber");
	        saved.params.remove("CardExpDate");
	        saved.params.remove("CardCvv");
	    }
	    // A null is stored when no parameters were loaded, and onCreate then fetches them again.
	    outState.putSerializable(SAVED_STATE_KEY_PARAMS, saved);
	}

    private void complain(int fieldViewId, String message) {
    	findViewById(fieldViewId).requestFocus();
        complain(message);
    }

    private void complain(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * @return true если все ок
     */
	private boolean processForm() {
		// Fields are checked in order: holder, the four number groups, expiry, amount, CVV and
		// email. The first failure focuses that field, shows a toast and returns false, and any
		// values already checked stay written in params.
		if (!processField(R.id.card_holder, "CardHolderName", getString(R.string.purchase_card_cardholder))) {
			return false;
		}
		String c1 = ((EditText) findViewById(R.id.card_num_1)).getText().toString();
		String c2 = ((EditText) findViewById(R.id.card_num_2)).getText().toString();
		String c3 = ((EditText) findViewById(R.id.card_num_3)).getText().toString();
		String c4 = ((EditText) findViewById(R.id.card_num_4)).getText().toString();
		// Each group needs at least 4 characters, and the first short group gets the focus.
		if (c1.length() < 4) {
			complain(R.id.card_num_1, getString(R.string.purchase_card_num_error));
			return false;
		} else if (c2.length() < 4) {
			complain(R.id.card_num_2, getString(R.string.purchase_card_num_error));
			return false;
		} else if (c3.length() < 4) {
			complain(R.id.card_num_3, getString(R.string.purchase_card_num_error));
			return false;
		} else if (c4.length() < 4) {
			complain(R.id.card_num_4, getString(R.string.purchase_card_num_error));
			return false;
		}
		String num = c1 + c2 + c3 + c4;
		processingParams.params.put("CardNumber", num);
		String mm = (String) ((Spinner) findViewById(R.id.card_exp_month)).getSelectedItem();
		String yy = (String) ((Spinner) findViewById(R.id.card_exp_year)).getSelectedItem();
		// The month text is followed directly by the year text, exactly as the spinners show them,
		// with no separator.
		String exp = mm + yy;
		processingParams.params.put("CardExpDate", exp);
		processingParams.params.put("Amount", String.format(Locale.US, "%.2f", Float.valueOf(summ))); // "10.00"
		if (!processField(R.id.card_cvv, "CardCvv", getString(R.string.purchase_card_no_cvv_error))) {
			return false;
		}
		if (!processField(R.id.card_email, "Email", getString(R.string.purchase_card_no_email_error))) {
			return false;
		}
		return true;
	}
	
	/**
	 * Only emptiness is checked: any non-empty text is stored under paramKey, and paramName is
	 * appended to the empty-field message.
	 */
	private boolean processField(int id, String paramKey, String paramName) {
		EditText et = (EditText) findViewById(id);
		String val = et.getText().toString();
		if (val.length() == 0) {
			complain(id, getString(R.string.purchase_card_empty_field) + " " + paramName);
			return false;
		} else {
			processingParams.params.put(paramKey, val);
			return true;
		}
	}

	private GetProcessingParamsAsync.OnProcessingParamsListener processingParamsListener = new GetProcessingParamsAsync.OnProcessingParamsListener() {
		@Override
		public void onSuccess(ProcessingResponse result) {
			processingParams = result;
		}
		
		@Override
		public void onFail() {
			finish();
		}
	};
	
	private ProcessCardPaymentAsync.OnProcessCardListener processCardListener = new ProcessCardPaymentAsync.OnProcessCardListener() {
		@Override
		public void onSuccess() {
			// Stays empty when binding is off, so the result then carries an empty card_last_num.
			String lastNum = "";
			if (PrefUtils.getBindCard(PurchaseCreditCardActivity.this)) {
				// only the last group of card digits is passed on
				lastNum = ((EditText) findViewById(R.id.card_num_4)).getText().toString();
			}
			Intent intent = new Intent();
			intent.putExtra("card_last_num", lastNum);
			intent.putExtra("book", book);
			intent.putExtra("order_id", processingParams.orderId);
	    	setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
        // An OK result for request 13001 is forwarded unchanged as this screen's own result.
        if (requestCode == 13001 && resultCode == Activity.RESULT_OK) {
        	setResult(Activity.RESULT_OK, data);
        	finish();
        }
	}
	
	/**
	 * Returns true for either request code even when data is null, and in that case no check
	 * starts. resultCode is not passed in, so the check runs whenever data is present.
	 */
	public static boolean handleActivityResult(Context context, int requestCode, Intent data) {
		boolean handled = false;
		if (RC_CARD_PAYMENT == requestCode || 13001 == requestCode) {
			// проверка на успешность окончания перезачисления на счет
	    	if (data != null) {
	    		StoredBook book = data.getParcelableExtra("book");
	    		String orderId = data.getStringExtra("order_id");
	    		String lastCardNum = data.getStringExtra("card_last_num");
	    		new CardTopUpCheckAsync(context, book, orderId, lastCardNum).execute();
	    	}
			handled = true;
		}
		return handled;
	}
}
