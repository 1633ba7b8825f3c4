/*
 * Sends screen views, events and purchase transactions through one Google Analytics tracker held
 * by a lazily created singleton. Callers get the instance with any Context and then call the send
 * methods. Events use the string constants here as their category or action.
 */
package ru.calvovel.android.flybook.ui.utils;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;

public class AnalyticsHelper {
    private static final String UACODE = "UA-XXXXXXXX-X";
    private static final String BUTTON_PRESS = "button_press";
    private static final String UI_ACTION = "ui_action";
    public static final String GENERAL_ACTION = "general_action";
    public static final String PURCHASE_ACTION = "purchase_action";
    public static final String PURCHASE_REQUEST = "запрос";
    public static final String PURCHASE_SUCCESS = "куплено";

    private static AnalyticsHelper INSTANCE;
    private Tracker gaTracker;

    private AnalyticsHelper(Context context) {
        // The application context is passed rather than the caller's own, so the singleton does
        // not keep an activity alive.
        gaTracker = GoogleAnalytics.getInstance(context.getApplicationContext()).getTracker(UACODE);
    }


    public static AnalyticsHelper getInstance(Context context) {
        // Only the context from the first call is used; later calls return the same tracker
        // whatever context they pass.
        if (INSTANCE == null)
            INSTANCE = new AnalyticsHelper(context);

        return INSTANCE;
    }

    public void sendButtonClick(String label) {
        gaTracker.sendEvent(UI_ACTION, BUTTON_PRESS, label, null);
    }

    public void trackEvent(String category, String action, String label) {
        gaTracker.sendEvent(category, action, label, null);
    }

    public void trackPurchase(String eventName, long purchaseSum) {
        // The category and action are fixed. purchaseSum travels as the event value, boxed to a
        // Long.
        gaTracker.sendEvent(PURCHASE_ACTION, PURCHASE_SUCCESS, eventName, purchaseSum);
    }

    public void sendView(String viewName) {
        gaTracker.sendView(viewName);
    }

    public void trackTransactions(long bookId, String bookTitle, double bookCost) {
        // Amounts are given in millionths of a currency unit, so a cost of 149.5 becomes
        // 149500000, and the cast drops any fraction that remains. The book id serves as both the
        // transaction id and the item SKU.
        Transaction transaction = new Transaction.Builder(
               String.valueOf(bookId), (long) (bookCost * 1E6))
               .setCurrencyCode("RUB")
               .build();

        // A single item with quantity 1 and the same micro-unit price, so the item total matches
        // the transaction total.
        transaction.addItem(new Transaction.Item.Builder(
                String.valueOf(bookId),
                bookTitle,
                (long) (bookCost * 1E6),
                1).build());
        gaTracker.sendTransaction(transaction);
    }

}
