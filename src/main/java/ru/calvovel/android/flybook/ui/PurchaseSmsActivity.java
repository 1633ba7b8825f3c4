/*
 * Lets the user pay for a book by SMS: it loads the country, operator and short-number tariffs,
 * lets the user pick a country and operator, and sends a text that tops up the account.
 * LoadCountriesAsyncTask fetches the list in the background, filterSmsList trims it to useful
 * numbers, and a saved or network-derived choice is restored before the spinners are filled.
 * Selecting a country refills the operator spinner, and selecting an operator sets selectedNumber,
 * which onClick and buildSms then use to send the SMS. The send result comes back as a broadcast,
 * which sets the activity result with the book, and the caller passes it to handleActivityResult
 * to start a balance check.
 */
package ru.calvovel.android.flybook.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.entities.sms.Operator;
import ru.calvovel.android.catalit.client.entities.sms.SmsCountry;
import ru.calvovel.android.catalit.client.entities.sms.SmsNumber;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.LitresApp;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.tools.SmsCheckBalanceAsync;
import ru.calvovel.android.flybook.ui.utils.AnalyticsHelper;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

/**
 * The send button only gets this activity as its listener in initUI, after the list has loaded, so
 * onClick cannot run before the spinners are filled.
 */
public class PurchaseSmsActivity extends SherlockActivity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * The action of the broadcast fired by the sent-status PendingIntent; onClick listens for it
     * to learn the send result.
     */
    public static final String SMS_PAYMENT_ACTION = "ru.calvovel.android.flybook.sms_send";
    /**
     * Request code callers should use to start this activity so that handleActivityResult
     * recognises the result.
     */
    public static final int RC_SMS_TOP_UP = 12000;

    private static final String TAG = "PurchaseSmsActivity";

    private Spinner countrySpinner;
    private Spinner operatorSpinner;
    /**
     * The number whose text will be sent; it is set whenever an operator is selected.
     */
    private SmsNumber selectedNumber;
    /**
     * The operator to preselect once, when the restored country is first shown; it is cleared
     * after use.
     */
    private Operator initOperator;

    private ProgressDialog progressDialog;

    private StoredBook book = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that it applies to the views created
        // afterwards.
        if (Utils.isEinkDevice()) setTheme(R.style.EinkLitresTheme);
        super.onCreate(savedInstanceState);

        // лочим в портретной ориентации только телефоны
        if (!Utils.isTablet(this)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        setTitle(R.string.sms_payment);
        setContentView(R.layout.sms_top_up);

        countrySpinner = (Spinner) findViewById(R.id.country_spinner);
        operatorSpinner = (Spinner) findViewById(R.id.operator_spinner);
        // Loading starts before the book is read, but the book is read in this same main-thread
        // call, and onPostExecute also runs on the main thread, so it always sees the book.
        new LoadCountriesAsyncTask().execute();

        // The caller must pass the book under "book"; its price is shown here and is later used to
        // pick a number that covers it.
        book = getIntent().getParcelableExtra("book");
        TextView bookPrice = (TextView) findViewById(R.id.sms_book_price);
        bookPrice.setText(getString(R.string.sms_book_price, book.getPrice()));
        bookPrice.setVisibility(View.VISIBLE);

        // нажатие кнопки Отмена
        findViewById(R.id.cancel_sms_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
        // Logs one purchase-request analytics event each time the screen becomes visible.
        AnalyticsHelper.getInstance(this).trackEvent("purchase_action", "запрос", "СМС");
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    // нажатие кнопки отправить SMS
    @Override
    public void onClick(View view) {
        // A new receiver is made for each send; it handles exactly one status broadcast and then
        // unregisters itself.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // progressDialog is assigned at the end of onClick; the broadcast is delivered on
                // the main thread after onClick returns, so the dialog already exists here.
                progressDialog.dismiss();
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        // Only a successful send sets RESULT_OK with the book; on the other codes
                        // no result is set, so the caller gets no data back.
                        if (book != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("book", book);
                            PurchaseSmsActivity.this.setResult(RESULT_OK, resultIntent);
                        }
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(context, R.string.sms_general_error, Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(context, R.string.no_service, Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(context, R.string.null_pdu, Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(context, R.string.radio_off, Toast.LENGTH_SHORT).show();
                        break;
                }
                // The screen closes after any outcome, including codes not listed above.
                finish();
                unregisterReceiver(this);
            }
        };

        // The receiver is registered before the message is sent so that the status broadcast
        // cannot be missed.
        registerReceiver(receiver, new IntentFilter(SMS_PAYMENT_ACTION));

        SmsManager sms = SmsManager.getDefault();
        Intent resultIntent = new Intent(SMS_PAYMENT_ACTION);
        // The number is sent as its decimal string, and only a sent-status intent is given; no
        // delivery-report intent is requested.
        sms.sendTextMessage(String.valueOf(selectedNumber.getNumber()), null, buildSms(),
                PendingIntent.getBroadcast(getApplicationContext(), 0, resultIntent, 0), null);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.sms_sending));
        progressDialog.show();
    }

    /**
     * Builds the text as an optional sub-prefix, then the prefix, then the session user's id,
     * separated by spaces; for example, with an empty sub-prefix it reads "prefix 12345".
     */
    private String buildSms() {
        StringBuilder smsText = new StringBuilder();
        if (selectedNumber.getSubPrefix() != null && selectedNumber.getSubPrefix().length() != 0) {
            smsText.append(selectedNumber.getSubPrefix()).append(" ");
        }
        smsText.append(selectedNumber.getPrefix()).append(" ");
        smsText.append(AccountHelper.getInstance(this).getSessionUser().getUserId());

        return  smsText.toString();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.country_spinner:
                // The country's operators replace the operator spinner's contents, and setting the
                // adapter triggers a new operator selection.
                SmsCountry country = (SmsCountry) ((AdapterView<Adapter>) parent).getAdapter().getItem(position);
                List<Operator> operatorList = country.getOperatorList();
                ArrayAdapter<Operator> adapter = new ArrayAdapter<Operator>(this,
                        android.R.layout.simple_spinner_item, operatorList);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                operatorSpinner.setAdapter(adapter);

                // The restored operator is looked up by equals and selected once; it is cleared
                // afterwards, so a later country change starts from the spinner's default item.
                if (initOperator != null) {
                    int i = 0;
                    for (Operator operator : operatorList) {
                        if (operator.equals(initOperator)) {
                            operatorSpinner.setSelection(i);
                            break;
                        }
                        i++;
                    }

                    initOperator = null;
                }

                // The chosen country code is saved so that setupCountryOperator can restore it
                // next time.
                PrefUtils.setSmsCountry(this, country.getCode());
                break;
            case R.id.operator_spinner:
                Operator operator = (Operator) ((AdapterView<Adapter>) parent).getAdapter().getItem(position);
                if (book != null) {
                    // Numbers are sorted by ascending sum, so this picks the smallest sum that
                    // covers the price; for example, with sums 50 and 100 and a price of 60 it
                    // picks the 100 number.
                    for (SmsNumber number : operator.getNumberList()) {
                        if (number.getSum() >= book.getPrice()) {
                            selectedNumber = number;
                            break;
                        }
                    }
                }

                // Shows the credited sum in rubles followed by the SMS cost in brackets, for
                // example "100 rub (30 X)", where X is the operator's currency name or, when that
                // is empty, the country's.
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(selectedNumber.getSum());
                stringBuilder.append(" ").append(LitresApp.getContext().getString(R.string.ruble));
                stringBuilder.append(" ").append("(").append(selectedNumber.getCost()).append(" ");
                if (selectedNumber.getOperator().getMoney() != null && selectedNumber.getOperator().getMoney().length() != 0)
                    stringBuilder.append(selectedNumber.getOperator().getMoney());
                else
                    stringBuilder.append(selectedNumber.getCountry().getMoney());
                stringBuilder.append(")");

                ((TextView) findViewById(R.id.sms_sum))
                        .setText(stringBuilder.toString());

                // The operator is saved by its caption, which setupCountryOperator later matches.
                PrefUtils.setSmsOperator(this, operator.getCaption());
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Trims the list in place: numbers that give no larger sum than a cheaper one are dropped,
     * operators with no numbers or whose largest sum is below minPrice are deleted, and countries
     * with no operators left are removed. A minPrice of 0 or below skips the price check.
     */
    private static void filterSmsList(List<SmsCountry> countryList, double minPrice) {
        // избавляемся от номеров, которые не дешевле предыдущего, но дают не большую сумму
        List<SmsCountry> deletingCountries = new ArrayList<SmsCountry>();
        for (SmsCountry country : countryList) {
            for (Operator operator : country.getOperatorList()) {
                List<SmsNumber> numberList = operator.getNumberList();
                SmsNumber lastNumber;
                if (numberList.size() > 1) {
                    // Sorting by cost lets each number be compared with the cheapest surviving
                    // number before it; for example, (cost 10, sum 50), (20, 40) and (30, 100)
                    // keep the first and the third, because 40 is no more than 50 at a higher
                    // cost.
                    Collections.sort(numberList, new NumberCostComparator());
                    ListIterator<SmsNumber> iterator = numberList.listIterator();
                    lastNumber = iterator.next();
                    while (iterator.hasNext()) {
                        SmsNumber number = iterator.next();
                        if (number.getSum() <= lastNumber.getSum()) {
                            if (number.getCost() >= lastNumber.getCost()) {
                                iterator.remove();
                            }
                        }
                        // After a removal previousIndex points to the last kept element, so
                        // lastNumber stays the last survivor and not the removed one.
                        lastNumber = numberList.get(iterator.previousIndex());
                    }
                    // The list is re-sorted by sum, so the last element holds the largest sum,
                    // which the price check below and the operator selection both rely on.
                    Collections.sort(numberList, new NumberSumComparator());
                } else if (numberList.size() == 0) {
                    country.deleteOperator(operator);
                }
                //избавляемся от элементов сумма которых меньше требуемой
                if (minPrice > 0 && numberList.size() > 0 && numberList.get(numberList.size() - 1).getSum() < minPrice) {
                    country.deleteOperator(operator);
                }
            }
            // Countries are collected first and removed afterwards, so the outer loop does not
            // change the list it is iterating.
            if (country.getOperatorList().isEmpty()) deletingCountries.add(country);
        }

        for (SmsCountry country : deletingCountries) {
            countryList.remove(country);
        }
    }

    /**
     * Orders numbers by ascending cost; equal costs compare as 0.
     */
    private static class NumberCostComparator implements Comparator<SmsNumber> {
        @Override
        public int compare(SmsNumber lhs, SmsNumber rhs) {
            return lhs.getCost() < rhs.getCost() ? -1 : (lhs.getCost() > rhs.getCost() ? 1 : 0);
        }
    }

    /**
     * Orders numbers by ascending credited sum.
     */
    private static class NumberSumComparator implements Comparator<SmsNumber> {
        @Override
        public int compare(SmsNumber lhs, SmsNumber rhs) {
            return lhs.getSum() < rhs.getSum() ? -1 : (lhs.getSum() > rhs.getSum() ? 1 : 0);
        }
    }

    /**
     * Fetches the SMS tariff list off the main thread under a non-cancelable progress dialog, then
     * restores the previous selection and fills the spinners.
     */
    private class LoadCountriesAsyncTask extends AsyncTask<Void, Void, List<SmsCountry>> {
        private ProgressDialog dialog;
        private String errorMessage;
        /**
         * The country to preselect, found by setupCountryOperator and used by initUI.
         */
        private SmsCountry selectedCountry;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(PurchaseSmsActivity.this,
                    getString(R.string.loading_short), getString(R.string.download_oper_list), true, true);
            dialog.setCancelable(false);
        }

        @Override
        protected List<SmsCountry> doInBackground(Void... voids) {
            List<SmsCountry> sites = null;
            try {
                sites = CatalitClient.getInstance().getSmsNumbersInfo(PurchaseSmsActivity.this);
            } catch (LitresConnectionException e) {
                errorMessage = e.getMessage();
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so a
                // failed load closes the screen rather than filling the spinners with null.
                this.cancel(false);
            }

            return sites;
        }

        @Override
        protected void onPostExecute(List<SmsCountry> smsCountries) {
            dialog.dismiss();

            double price = 0;
            // With no book the price stays 0, so filterSmsList keeps operators whatever their
            // sums.
            if (book != null) price = book.getPrice();
            filterSmsList(smsCountries, price);
            // The selection must be resolved before initUI, because initUI reads selectedCountry
            // and the first country selection reads initOperator.
            setupCountryOperator(smsCountries);
            initUI(smsCountries);
        }

        @Override
        protected void onCancelled() {
            dialog.dismiss();
            // The error text is shown only when the connection failed; the activity finishes
            // either way.
            if (errorMessage != null)
                Toast.makeText(PurchaseSmsActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            PurchaseSmsActivity.this.finish();
        }

        /**
         * Restores the saved country and operator when a country code has been saved; otherwise,
         * on GSM phones, picks the country and operator whose MCC+MNC code matches the current
         * network operator.
         */
        private void setupCountryOperator(List<SmsCountry> smsCountries) {
            String country = PrefUtils.getSmsCountry(PurchaseSmsActivity.this);
            if (country.length() > 0) {
                for (SmsCountry smsCountry : smsCountries) {
                    if (country.equals(smsCountry.getCode())) {
                        selectedCountry = smsCountry;
                        break;
                    }
                }

                if (selectedCountry != null) {
                    String operator = PrefUtils.getSmsOperator(PurchaseSmsActivity.this);
                    if (operator.length() > 0) {
                        for (Operator curOperator : selectedCountry.getOperatorList()) {
                            if (operator.equals(curOperator.getCaption())) {
                                PurchaseSmsActivity.this.initOperator = curOperator;
                                break;
                            }
                        }
                    }
                }
            } else {
                TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (TelephonyManager.PHONE_TYPE_GSM == manager.getPhoneType()) {
                    String mccMnc = manager.getNetworkOperator();
                    if (mccMnc != null) {
                        for (SmsCountry smsCountry : smsCountries) {
                            for (Operator operator : smsCountry.getOperatorList()) {
                                // The inner break leaves only the operator loop; the check below
                                // then leaves the country loop.
                                if (mccMnc.equals(operator.getMmcMnc())) {
                                    selectedCountry = smsCountry;
                                    initOperator = operator;
                                    break;
                                }
                            }
                            if (initOperator != null) break;
                        }
                    }
                }
            }
        }

        private void initUI(List<SmsCountry> smsCountries) {
            ArrayAdapter<SmsCountry> adapter = new ArrayAdapter<SmsCountry>(PurchaseSmsActivity.this,
                    android.R.layout.simple_spinner_item, smsCountries);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            countrySpinner.setAdapter(adapter);
            if (selectedCountry != null) {
                int i = 0;
                for (SmsCountry smsCountry : smsCountries) {
                    // The index of the matching country is counted by equals; if nothing matches,
                    // i ends at the list size.
                    if (selectedCountry.equals(smsCountry)) break;
                    i++;
                }
                countrySpinner.setSelection(i);
            }

            // Listeners are set after the adapter and the selection, so they handle the restored
            // selection as well as later user choices.
            countrySpinner.setOnItemSelectedListener(PurchaseSmsActivity.this);
            operatorSpinner.setOnItemSelectedListener(PurchaseSmsActivity.this);
            findViewById(R.id.send_sms_button).setOnClickListener(PurchaseSmsActivity.this);
        }
    }

    /**
     * Lets a calling screen hand on its onActivityResult: returns true for RC_SMS_TOP_UP and false
     * for other codes, and starts a balance check for the returned book only when data is present,
     * which happens only after a successful send.
     */
    public static boolean handleActivityResult(Context context, int requestCode, Intent data) {
        boolean result = false;
        switch (requestCode) {
            case RC_SMS_TOP_UP:
                if (data != null) {
                    StoredBook book = data.getParcelableExtra("book");
                    new SmsCheckBalanceAsync(context, book).execute();
                }
                result = true;
                break;
        }
        return result;
    }
}
