/*
 * Consumes one in-app purchase in the background, retrying while billing answers with the generic
 * error code, then reports it to the server. Each attempt sleeps 60 seconds and calls consume
 * synchronously. Success stores or updates the local record as CONSUMED and runs inappPurchase;
 * any other failure cancels the task, and onCancelled deletes the record. inappPurchase does the
 * server step without UI: it broadcasts "bought_book" on success, hands connection errors to
 * InappProcessAsync and drops the record on other errors.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.catalit.client.entities.Book;
import ru.calvovel.android.catalit.client.exceptions.BuyBookException;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.flybook.LitresApp;
import ru.calvovel.android.flybook.billing.Base64;
import ru.calvovel.android.flybook.billing.IabException;
import ru.calvovel.android.flybook.billing.IabHelper;
import ru.calvovel.android.flybook.billing.IabResult;
import ru.calvovel.android.flybook.billing.Purchase;
import ru.calvovel.android.flybook.client.ReadCatalitClient;
import ru.calvovel.android.flybook.client.entitys.InappPurchase;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.client.exceptions.InappPurchaseException;
import ru.calvovel.android.flybook.ui.utils.DbUtils;

public class InappConsumerAsync extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "InappConsumerAsync"; 
    /**
     * Sleep before every attempt, including the first: 60 * 1000 = 60000 ms.
     */
    private static final int CHECK_PERIOD = 60; //  s
    
    private Context context;
    private Purchase purchase;

    public InappConsumerAsync(Context context, Purchase purchase) {
        this.context = context;
        this.purchase = purchase;
        // purchase must be non-null, since toString is called on it here.
        LogDog.logDebug(TAG, "Purchase: " + purchase.toString());
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        // Leaves only by break: when cancellation is seen at the top of a pass, or after a
        // successful consume.
        while (true) {
            if (isCancelled()) {
                break;
            } else {
                // wait before each consume attempt
                SystemClock.sleep(CHECK_PERIOD * 1000);
                // try to consume
                LogDog.logDebug(TAG, "Consume try");
                IabResult consumeResult;
                try {
                    // A normal return from the blocking consume becomes an OK result, so both
                    // outcomes go through the same check.
                    IabHelper.getInstance(context).consume(purchase);
                    consumeResult = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, null);
                } catch (IabException e) {
                    consumeResult = e.getResult();
                }
                
                if (!consumeResult.isSuccess()) {
                    // The generic error keeps looping, so a purchase is retried every 60 seconds
                    // for as long as billing returns it.
                    if (IabHelper.BILLING_RESPONSE_RESULT_ERROR == consumeResult.getResponse()) {
                        //  do nothing
                        //  wait to call again
                    } else {
                        //  other errors stop consuming
                        LogDog.logDebug(TAG, "Consume cancel. Result: " + consumeResult.toString());
                        // cancel(false) does not stop the thread. The next pass sees isCancelled
                        // and breaks, and onCancelled then deletes the record.
                        cancel(false);
                    }
                } else { 
                    LogDog.logDebug(TAG, "Inapp consumed. Payload: " + purchase.getDeveloperPayload());

                    //  update purchase state
                    //  store purchase in database
                    InappPurchase inappPurchase = DbUtils.getInappPurchase(purchase.getOrderId());
                    boolean insert = false;
                    // Purchases found by the inventory query may have no local record yet, so one
                    // is inserted; otherwise the existing record is updated.
                    if (null == inappPurchase) {
                        inappPurchase = new InappPurchase();
                        insert = true;
                    }
                    inappPurchase.setStatus(InappPurchase.Status.CONSUMED);
                    inappPurchase.setPurchaseJson(purchase.getOriginalJson());
                    inappPurchase.setSignature(purchase.getSignature());
                    inappPurchase.setDate(System.currentTimeMillis());
                    if (insert) {
                        DbUtils.saveInappPurchase(inappPurchase);
                    } else {
                        DbUtils.updateInappPurchase(inappPurchase);
                    }

                    //  send purchase to server
                    inappPurchase();
                    
                    break;
                }
            }
        }
        
        return null;
    }

    /**
     * Runs after doInBackground returns on a cancelled task, whether cancelled above or from
     * outside; both cases remove the local record.
     */
    @Override
    protected void onCancelled() {
        LogDog.logDebug(TAG, "Consume exception. Cancelled."); 
        // delete inapp purchased from local base
        DbUtils.deleteInappPurchase(purchase.getOrderId());
    }
    
    /**
     * Malformed payloads and server rejections remove the local record. A connection error leaves
     * it as CONSUMED for InappProcessAsync to resend.
     */
    private void inappPurchase() {
        // check developer payload and purchase
        String developerPayload = purchase.getDeveloperPayload();
        String[] payloadValues = developerPayload.split(";");
        if (payloadValues.length != 3) {
            //  delete inapp purchased from local base
            DbUtils.deleteInappPurchase(purchase.getOrderId());
            return;
        }
        
        // pass inapp purchase to server
        String sid = payloadValues[2];
        long artId;
        // if payload is wrong, do nothing more
        try {
            // E.g. payload 7;1234;abc yields art id 1234 and sid abc; a non-numeric art id drops
            // the record.
            artId = Long.valueOf(payloadValues[1]);
        } catch (NumberFormatException e) {
            //  delete inapp purchased from local base
            DbUtils.deleteInappPurchase(purchase.getOrderId());
            return;
        }
        String purchaseData = purchase.getOriginalJson();
        purchaseData = Base64.encode(purchaseData.getBytes());
        try {
            ReadCatalitClient.getInstance().inappPurchase(sid, 
                    artId, 
                    purchaseData,
                    purchase.getSignature());
            // update inventory: load bought book
            Book book = CatalitClient.getInstance().getBook(context, artId);
            StoredBook storedBook = new StoredBook(book);
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("bought_book")
                    .putExtra("book", storedBook ));
            //  delete purchase from local base
            DbUtils.deleteInappPurchase(purchase.getOrderId());
        } catch (LitresConnectionException e1) {
            //  retry later
            InappProcessAsync.getNewInstance(LitresApp.getContext()).execute();
        } catch (BuyBookException e1) {
            //  delete inapp purchased from local base
            DbUtils.deleteInappPurchase(purchase.getOrderId());
        } catch (InappPurchaseException e) {
            //  delete inapp purchased from local base
            DbUtils.deleteInappPurchase(purchase.getOrderId());
            // After any InappPurchaseException the record is already gone. Status 305 also checks
            // ownership, and the listener broadcasts the book if the server returns it.
            if (305 == e.getStatus()) {
                new CheckUserBookAsyncTask(context, artId, checkUserBookFinishedListener)
                    .execute();
            }
        }
    }
    
    // check if book in catalog
    private CheckUserBookAsyncTask.CheckFinishedListener checkUserBookFinishedListener 
        = new CheckUserBookAsyncTask.CheckFinishedListener() {
        @Override
        public void onCheckUserBookFinishedListener(Book book) {
            if (book != null) {
                StoredBook storedBook = new StoredBook(book);
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent("bought_book")
                        .putExtra("book", storedBook ));
            }
        }
    };
    
}
