// A billing stand-in for the in-app billing helper: it talks to no store and answers unpaid. Setup
// always reports to its listener; a purchase flow ends at once as cancelled by the user, without a
// purchase, and starts no activity (so handleActivityResult claims no result); the inventory holds no
// purchase and a consume finds nothing owned (response 8) - unless a test's own call, one of the
// test hooks at the end, puts a purchase there or sets a response.
package ru.calvovel.android.flybook.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static IabHelper sInstance;
    private static final List<Purchase> sOwned = new ArrayList<Purchase>();
    private static int sPurchaseResponse = BILLING_RESPONSE_RESULT_USER_CANCELED;
    private static Purchase sPurchase;
    private static Integer sConsumeResponse;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public static synchronized IabHelper getInstance(Context context) {
        if (sInstance == null) sInstance = new IabHelper();
        return sInstance;
    }

    /**
     * Calls the listener on the caller's thread before returning; the in-app billing sample's
     * helper binds the billing service first and reports later.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * No setup or busy check here; the sample's helper throws IllegalStateException when setup has
     * not finished or another async operation is running.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData) {
        int response;
        Purchase purchase;
        synchronized (IabHelper.class) {
            response = sPurchaseResponse;
            purchase = response == BILLING_RESPONSE_RESULT_OK ? sPurchase : null;
            if (purchase != null) sOwned.add(purchase);
            sPurchaseResponse = BILLING_RESPONSE_RESULT_USER_CANCELED;
            sPurchase = null;
        }
        listener.onIabPurchaseFinished(new IabResult(response, null), purchase);
    }

    /** No activity is ever started here, so no result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consume(Purchase purchase) throws IabException {
        int response;
        synchronized (IabHelper.class) {
            response = sConsumeResponse != null ? sConsumeResponse
                    : sOwned.contains(purchase) ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
            if (response == BILLING_RESPONSE_RESULT_OK) sOwned.remove(purchase);
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "Error consuming sku " + purchase.getSku());
        }
    }

    /**
     * The listener runs on the caller's thread before this returns, where the sample's helper
     * consumes on a background thread and posts the result back.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        IabResult result;
        try {
            consume(purchase);
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
        } catch (IabException e) {
            result = e.getResult();
        }
        listener.onConsumeFinished(purchase, result);
    }

    /**
     * Also synchronous here, unlike the sample's background query.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inventory;
        synchronized (IabHelper.class) {
            inventory = new Inventory(new ArrayList<Purchase>(sOwned));
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                inventory);
    }

    // ---- test hooks: only a test's own call changes the unpaid answers above ----

    /** The purchase is owned: the inventory lists it and consuming it succeeds (once). */
    public static synchronized void addTestPurchase(Purchase purchase) {
        sOwned.add(purchase);
    }

    /** Answer of the next purchase flow only; with response 0 the purchase is given and becomes owned. */
    public static synchronized void setTestPurchaseResult(int response, Purchase purchase) {
        sPurchaseResponse = response;
        sPurchase = purchase;
    }

    /** Response of every consume from now on (e.g. 6 to see the retries); null gives the default again. */
    public static synchronized void setTestConsumeResponse(Integer response) {
        sConsumeResponse = response;
    }

    public static synchronized void resetTest() {
        sOwned.clear();
        sPurchaseResponse = BILLING_RESPONSE_RESULT_USER_CANCELED;
        sPurchase = null;
        sConsumeResponse = null;
    }
}
