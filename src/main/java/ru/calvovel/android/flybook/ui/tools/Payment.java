/*
 * Starts a book purchase with the chosen payment method: an in-app purchase, a mobile top-up, the
 * SMS screen or a card payment. The mobile and card paths run their async tasks directly when
 * enough is known, that is a valid phone or a rebillable saved card. Otherwise they open a screen
 * for the missing input, with a request code whose result the calling activity must route back.
 * Both of these paths log a purchase-request analytics event whichever branch they take.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.app.Activity;
import android.content.Intent;

import ru.calvovel.android.catalit.client.entities.ProcessingResponse;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.EditUserPhoneActivity;
import ru.calvovel.android.flybook.ui.PurchaseCreditCardActivity;
import ru.calvovel.android.flybook.ui.PurchaseSmsActivity;
import ru.calvovel.android.flybook.ui.utils.AnalyticsHelper;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class Payment {

    public enum Method {
        INAPP("inapp"), MOBILE_COMMERCE("mobile_commerce"), SMS("sms"), CREDIT_CARD("credit_card");

        private String value;

        Method(String value){
            this.value = value;
        }

        public String getValue(){
            return value;
        }

        /**
         * Matches the exact lowercase value string; null or an unknown value gives null.
         */
        public static Method fromString(String n) {
           if (n != null) {
               for (Method x : Method.values()) {
                   if (n.equals(x.getValue())) {
                       return x;
                   }
               }
           }
           return null;

        }
    }

    public static void start(final Activity context, final StoredBook book, Method method) {
        switch (method) {
            case INAPP:
                new GoogleBuy(context, book).proceed();
                break;

            case MOBILE_COMMERCE:
                mobileCommerceStart(context, book);
                break;

            case SMS:
                Intent smsIntent = new Intent(context, PurchaseSmsActivity.class);
                smsIntent.putExtra("book", book);
                // The calling activity receives the SMS screen's result under
                // PurchaseSmsActivity.RC_SMS_TOP_UP.
                context.startActivityForResult(smsIntent, PurchaseSmsActivity.RC_SMS_TOP_UP);
                break;

            case CREDIT_CARD:
               creditCardStart(context, book);
                break;
        }
    }

    private static void mobileCommerceStart(final Activity context, final StoredBook book) {
        String phone = null;

        // A stored phone is looked up only when the bind-phone preference is set; otherwise phone
        // stays null and the edit screen opens below.
        if (PrefUtils.getBindPhoneNum(context)) {
            phone = Utils.getPhoneNumber(context);

            // An empty device number falls back to the phone saved on the session user.
            if ("".equals(phone)) {
                phone = (AccountHelper.getInstance(context).getSessionUser()).getPhone();
            }

            if (null != phone) {
                // Strips the country prefix to leave ten digits: 81234567890 and 71234567890
                // become 1234567890, and so does +71234567890. Other lengths pass unchanged and
                // are checked below.
                if(phone.length() == 11 && (phone.startsWith("8") || phone.startsWith("7"))) {
                    phone = phone.substring(1);
                } else if(phone.length() == 12 && phone.startsWith("+7")) {
                    phone = phone.substring(2);
                }
            }
        }

        // Anything that is not exactly ten digits opens EditUserPhoneActivity. Its result is meant
        // for MobileTopUpAsync.handleActivityResult, which then starts the top-up with the entered
        // number.
        if (phone == null || !phone.matches("\\d{10}")) {
            Intent intent = new Intent(context, EditUserPhoneActivity.class);
            intent.putExtra("book", book);
            context.startActivityForResult(intent, MobileTopUpAsync.RC_EDIT_PHONE_NUMBER);
        } else {
            new MobileTopUpAsync(context,
                    AccountHelper.getInstance(context).getSessionUser().getSid(),
                    phone,
                    book).execute();
        }

        AnalyticsHelper.getInstance(context).trackEvent(
                "purchase_action",
                "\u0437\u0430\u043f\u0440\u043e\u0441",
                "\u043c\u043e\u0431\u0438\u043b\u044c\u043d\u0430\u044f \u043a\u043e\u043c\u043c\u0435\u0440\u0446\u0438\u044f");
    }



    private static void creditCardStart(final Activity context, final StoredBook book) {
        // Card entry is skipped only when the account allows rebilling and the last digits of a
        // saved card are stored. In that case the chain gets processing parameters, pays with
        // them, and then checks the top-up by the parameters' order id.
        if (AccountHelper.getInstance(context).getSessionUser().isCanRebill()
                && PrefUtils.getCardLastNum(context).length() > 0) {

            GetProcessingParamsAsync.OnProcessingParamsListener payListener = new GetProcessingParamsAsync.OnProcessingParamsListener() {
                @Override
                public void onSuccess(final ProcessingResponse params) {

                    ProcessCardPaymentAsync.OnProcessCardListener checkListener = new ProcessCardPaymentAsync.OnProcessCardListener() {
                        @Override
                        public void onSuccess() {

                            String num = PrefUtils.getCardLastNum(context);
                            String orderId = params.orderId;

                            new CardTopUpCheckAsync(context, book, orderId, num).execute();
                        }
                    };

                    new ProcessCardPaymentAsync(context, book, params, checkListener).execute();
                }

                @Override
                public void onFail() {
                    // do nothing
                }
            };

            // The amount is the price rounded up, so 49.05 becomes 50.
            int price = (int)Math.ceil(book.getPrice());
            new GetProcessingParamsAsync(context, price, true, payListener).execute();
        } else {
            Intent intent = new Intent(context, PurchaseCreditCardActivity.class);
            intent.putExtra("book", book);
            context.startActivityForResult(intent, PurchaseCreditCardActivity.RC_CARD_PAYMENT);
        }

        AnalyticsHelper.getInstance(context).trackEvent(
                "purchase_action",
                "\u0437\u0430\u043f\u0440\u043e\u0441",
                "\u043a\u0440\u0435\u0434\u0438\u0442\u043d\u0430\u044f \u043a\u0430\u0440\u0442\u0430");
    }
}
