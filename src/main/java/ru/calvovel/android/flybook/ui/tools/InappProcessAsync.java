/*
 * Resends the session user's CONSUMED in-app purchases to the server one at a time, pausing 60
 * seconds before each attempt. getNewInstance cancels the tracked processor and replaces it with a
 * new one. Success, a book error or a purchase error deletes the record and shows a toast. A
 * connection error keeps the record, so it is tried again on the next pass. The loop ends when
 * cancelled, when getSessionUser returns null or when no CONSUMED records remain.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.util.List;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.catalit.client.entities.Book;
import ru.calvovel.android.catalit.client.entities.SessionUser;
import ru.calvovel.android.catalit.client.exceptions.BuyBookException;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.billing.Base64;
import ru.calvovel.android.flybook.client.ReadCatalitClient;
import ru.calvovel.android.flybook.client.entitys.InappPurchase;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.client.exceptions.InappPurchaseException;
import ru.calvovel.android.flybook.ui.utils.DbUtils;

public class InappProcessAsync extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "InappProcessAsync"; 
    private static final int CHECK_PERIOD = 60; //  s

    private Context context;
    
    /**
     * Processor handed out most recently; getNewInstance cancels it before creating the next.
     */
    private static InappProcessAsync currentInappProcessor;
    
    private InappProcessAsync(Context context) {
        this.context = context;
    }
    
    /**
     * Callers must still call execute on the result. cancel(false) lets the old task finish its
     * current sleep and server call, so its last pass can overlap with the new task.
     */
    public static InappProcessAsync getNewInstance(Context context) {
        if ((null != currentInappProcessor) && (!currentInappProcessor.isCancelled())) {
            currentInappProcessor.cancel(false);
        }
        currentInappProcessor = new InappProcessAsync(context);
        return currentInappProcessor;
    }
    
    /**
     * Set on the background thread just before publishProgress and read by onProgressUpdate on the
     * UI thread.
     */
    private String message;
    
    @Override
    protected Void doInBackground(Void... params) {
        while (!isCancelled()) {
            SessionUser user = AccountHelper.getInstance(context).getSessionUser();
            if (null == user) {
                break;
            }
            // Only CONSUMED records are taken, so PURCHASED ones still waiting to be consumed are
            // never sent from here.
            List<InappPurchase> purchaseList = DbUtils.getInappPurchaseList(user.getUserId().intValue(), InappPurchase.Status.CONSUMED);
            if ((null == purchaseList) || (purchaseList.size() == 0)) {
                LogDog.logDebug(TAG, "Purchase list is empty");
                break;
            } else {
                // Always the first record. With records A and B, a connection error on A retries A
                // every 60 seconds, and B is reached only after A is deleted.
                InappPurchase purchase = purchaseList.get(0);
                LogDog.logDebug(TAG, "Process purchase. Art " + String.valueOf(purchase.getArtId()));
                // wait before each attempt
                SystemClock.sleep(CHECK_PERIOD * 1000);
                // send inapp purchase to server
                String purchaseData = purchase.getPurchaseJson();
                // Stored JSON is Base64-encoded before sending, the same encoding used by the
                // other senders.
                purchaseData = Base64.encode(purchaseData.getBytes());
                try {
                    ReadCatalitClient.getInstance().inappPurchase(purchase.getSid(), 
                            purchase.getArtId(), 
                            purchaseData,
                            purchase.getSignature());
                    // update inventory: load bought book
                    Book book = CatalitClient.getInstance().getBook(context, purchase.getArtId());
                    StoredBook storedBook = new StoredBook(book);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent("bought_book")
                            .putExtra("book", storedBook ));

                    //  delete purchase from local base
                    DbUtils.deleteInappPurchase(purchase.getOrderId());
                    // demonstrate result
                    message = String.format(context.getString(R.string.inapp_book_purchased), book.getTitle());
                    publishProgress();
                } catch (LitresConnectionException e) {
                    // Only logged; the record stays and is retried on the next pass.
                    LogDog.logDebug(TAG, "Connection error");
                    e.printStackTrace();
                } catch (BuyBookException e) {
                    //  delete purchase from local base
                    DbUtils.deleteInappPurchase(purchase.getOrderId());
                    message = e.getMessage();
                    // demonstrate result
                    publishProgress();
                } catch (InappPurchaseException e) {
                    //  delete purchase from local base
                    DbUtils.deleteInappPurchase(purchase.getOrderId());
                    message = e.getMessage();
                    // demonstrate result
                    publishProgress();
                }
            }
        }
        
        return null;
    }
    
    @Override
    protected void onProgressUpdate(Void... values) {
        // Runs on the UI thread, which is why the toast is shown here rather than in
        // doInBackground.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

}
