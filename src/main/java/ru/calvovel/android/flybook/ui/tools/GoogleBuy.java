/*
 * Runs the in-app purchase of one book, from the ownership check to server confirmation. proceed
 * shows the repeat-purchase dialog if a local purchase record exists for the session user and the
 * book. Otherwise it asks the server whether the user already owns the book, and if not it
 * launches the billing flow with a userId;artId;sid payload. A finished purchase is stored as
 * PURCHASED, consumed, marked CONSUMED and sent to the server by InappPurchaseAsync. Failures hand
 * off to InappConsumerAsync or InappProcessAsync for background retries, and the static methods
 * let callers redo billing setup and recover unconsumed purchases.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.appsflyer.AppsFlyerLib;

import java.util.List;

import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.catalit.client.entities.Book;
import ru.calvovel.android.catalit.client.exceptions.BuyBookException;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.LitresApp;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.billing.Base64;
import ru.calvovel.android.flybook.billing.IabHelper;
import ru.calvovel.android.flybook.billing.IabResult;
import ru.calvovel.android.flybook.billing.Inventory;
import ru.calvovel.android.flybook.billing.Purchase;
import ru.calvovel.android.flybook.client.ReadCatalitClient;
import ru.calvovel.android.flybook.client.entitys.InappPurchase;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.client.exceptions.InappPurchaseException;
import ru.calvovel.android.flybook.ui.dialogs.InappResultDialog;
import ru.calvovel.android.flybook.ui.dialogs.SimpleDialog;
import ru.calvovel.android.flybook.ui.utils.AnalyticsHelper;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;

public class GoogleBuy {

    private static final String TAG = "BuySupervisor";
    
    /**
     * Book being bought. The listeners below read it only when their callbacks fire, after proceed
     * has returned, for the payload, the broadcast and the download.
     */
    private StoredBook book;
    /**
     * Kept as an Activity rather than a plain Context because launchPurchaseFlow and
     * startActivityForResult both need one.
     */
    private Activity context;
    /**
     * Request code passed to launchPurchaseFlow. handleActivityResult does not treat it as
     * processed; it recognises only RC_ADD_ACCOUNT_REQUEST.
     */
    private static final int RC_REQUEST = 10001; 
    private static final int RC_ADD_ACCOUNT_REQUEST = 10002;
    
    public GoogleBuy(Activity context, StoredBook book) {
        this.context = context;
        this.book = book;
    }
    
    /**
     * Needs a non-null session user, since its id is read without a check. A purchase record still
     * stored for this user and book hub id blocks a second purchase until that record is deleted
     * by the consume or server steps.
     */
    public void proceed() {
        List<InappPurchase> purchaseList = DbUtils.getInappPurchaseList(
                AccountHelper.getInstance(context).getSessionUser().getUserId().intValue(), book.getHubId());
        if (purchaseList.isEmpty()) {
            // The ownership check is asynchronous; billing starts only from
            // checkUserBookFinishedListener.
            new CheckUserBookAsyncTask(context, book.getHubId(), checkUserBookFinishedListener).execute();
            AnalyticsHelper.getInstance(context).trackEvent("purchase_action", "запрос", "inapp");
        } else {
            new SimpleDialog(context, context.getString(R.string.inapp_repeat_purchase)).show();
        }
    }
    
    /**
     * Server answer on ownership: null means not owned, so billing starts; a Book means it is
     * already owned and is delivered without paying again.
     */
    private CheckUserBookAsyncTask.CheckFinishedListener checkUserBookFinishedListener 
        = new CheckUserBookAsyncTask.CheckFinishedListener() {

        @Override
        public void onCheckUserBookFinishedListener(Book userBook) {
            if (userBook == null) {
                // payload: userId;artId;sid
                String payload = AccountHelper.getInstance(context).getSessionUser().getUserId() 
                        + ";" + book.getHubId() 
                        + ";" + AccountHelper.getInstance(context).getSessionUser().getSid();
                try {
                    // The payload comes back inside the Purchase and is split on ';' later, where
                    // exactly three fields are required. For example, 7;1234;abc yields art id
                    // 1234 and sid abc.
                    IabHelper.getInstance(context).launchPurchaseFlow(context, 
                            book.getInappName(), RC_REQUEST, inappPurchaseFinishedListener, payload);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    // An IllegalStateException mentioning an in-progress launchPurchaseFlow means
                    // another flow is open. Any other one is treated as billing not being
                    // initialised, and the dialog offers to add a device account.
                    if (e.getMessage().contains("(launchPurchaseFlow) is in progress")) {
                        new SimpleDialog(context, context.getString(R.string.inapp_can_not_start)).show();
                    } else {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                        dialogBuilder.setMessage(context.getString(R.string.inapp_not_initialized));
                        dialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // ACTION_ADD_ACCOUNT exists from API level 8; below that
                                // the button only closes the dialog.
                                if (Build.VERSION.SDK_INT >= 8) {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_ADD_ACCOUNT);
                                    // This result is recognised by handleActivityResult through
                                    // RC_ADD_ACCOUNT_REQUEST, which then restarts billing setup.
                                    context.startActivityForResult(intent, RC_ADD_ACCOUNT_REQUEST);
                                }
                            }
                        });
                        dialogBuilder.show();
                    }
                }
            } else { // if (userBook != null)
                // Already owned: same broadcast and download as after a confirmed purchase, with
                // no billing.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("bought_book").putExtra("book", book));
                BookDownloadManager.getInstance().downloadBook(book, context); 
            }
        }
    };

    /**
     * Called when the purchase flow ends. On success the purchase is persisted before being
     * consumed, because later steps find the record by order id.
     */
    private IabHelper.OnIabPurchaseFinishedListener inappPurchaseFinishedListener = 
            new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            LogDog.logDebug(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // Every failure, including a user cancel, queries the inventory. Purchases still owned
            // but not consumed, such as in the ALREADY_OWNED case, are then consumed by
            // InappConsumerAsync.
            if (result.isFailure()) {
                if (IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED == result.getResponse()) {
                    new SimpleDialog(context, context.getString(R.string.inapp_item_already_owned)).show();
                }
                inventoryComplete(context);
                return;
            }  

            // check developer payload (userId, artId, sid) and purchase
            String developerPayload = purchase.getDeveloperPayload();
            
            // A payload without exactly three fields is reported as an error, and the method
            // returns before storing or consuming.
            String[] payloadValues = developerPayload.split(";");
            if (payloadValues.length != 3) {
                new SimpleDialog(context, context.getString(R.string.play_error)).show();
                return;
            }

            // store purchase in database
            InappPurchase inappPurchase = new InappPurchase();
            inappPurchase.setOrderId(purchase.getOrderId());
            // User id and sid come from the current session; only the art id is taken from the
            // payload.
            inappPurchase.setUserId(AccountHelper.getInstance(context).getSessionUser().getUserId());
            inappPurchase.setSid(AccountHelper.getInstance(context).getSessionUser().getSid());
            long artId;
            try {
                // Field 1 is the art id, e.g. "7;1234;abc" gives 1234. A non-numeric value stops
                // here with an error dialog.
                artId = Long.valueOf(payloadValues[1]);
            } catch (NumberFormatException e) {
                new SimpleDialog(context, context.getString(R.string.play_error)).show();
                return;
            }
            inappPurchase.setArtId(artId);
            inappPurchase.setStatus(InappPurchase.Status.PURCHASED);
            inappPurchase.setPurchaseJson(purchase.getOriginalJson());
            inappPurchase.setSignature(purchase.getSignature());
            inappPurchase.setDate(System.currentTimeMillis());
            // Must precede consumeAsync: onConsumeFinished looks this record up by order id and
            // shows an error if it is absent.
            DbUtils.saveInappPurchase(inappPurchase);
            // consume purchase
            IabHelper.getInstance(context).consumeAsync(purchase, inappConsumeFinishedListener);
            
        }
    };
    
    /**
     * Success moves the record to CONSUMED and sends it to the server. Failure shows a dialog and
     * decides between retrying and dropping the record only once the dialog is left.
     */
    private IabHelper.OnConsumeFinishedListener inappConsumeFinishedListener = 
            new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(final Purchase purchase, final IabResult result) {
            LogDog.logDebug(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            
            if (result.isSuccess()) {
                InappPurchase inappPurchase = DbUtils.getInappPurchase(purchase.getOrderId());
                if (inappPurchase != null) {
                    inappPurchase.setStatus(InappPurchase.Status.CONSUMED);
                    inappPurchase.setPurchaseJson(purchase.getOriginalJson());
                    inappPurchase.setSignature(purchase.getSignature());
                    inappPurchase.setDate(System.currentTimeMillis());
                    // CONSUMED is written before the server call, so a connection failure there
                    // leaves a record that InappProcessAsync picks up and resends.
                    DbUtils.updateInappPurchase(inappPurchase);
                    // send purchase to server
                    new InappPurchaseAsync(purchase).execute();                
                } else {
                    new SimpleDialog(context, context.getString(R.string.purchase_inapp_consume_error)).show();
                }
            } else {
                // onFail runs only when this dialog is left through its back button or cancelled;
                // until then the record stays PURCHASED.
                InappResultDialog dialog = new InappResultDialog(context, context.getString(R.string.purchase_inapp_consume_error));
                dialog.setOnBackListener(new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onFail(purchase, result);
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onFail(purchase, result);
                    }
                });
                dialog.show();
            }
        }
        
        // A generic BILLING_RESPONSE_RESULT_ERROR is retried by InappConsumerAsync after 60-second
        // waits. Any other response deletes the record, which also stops it from blocking proceed
        // for this book.
        private void onFail(Purchase purchase, IabResult result) {
            if (IabHelper.BILLING_RESPONSE_RESULT_ERROR == result.getResponse()) {
                //  call failed
                //  wait to call again
                new InappConsumerAsync(LitresApp.getContext(), purchase).execute();                
            } else {
                //  delete inapp purchased from local base
                DbUtils.deleteInappPurchase(purchase.getOrderId());
            }
        }  
    };
    
    /**
     * Sends a consumed purchase to the server behind a non-cancellable progress dialog. Each
     * failure stores purchaseException and calls cancel(false), so onCancelled runs instead of
     * onPostExecute and branches on the exception type.
     */
    private class InappPurchaseAsync extends AsyncTask<Void, Void, Void> {

        private Purchase purchase;
        private ProgressDialog progressDialog;
        /**
         * Parsed from the payload in doInBackground; onCancelled reuses it for the ownership
         * re-check.
         */
        private long bookId;
        /**
         * Stays null when cancellation came from a malformed payload; otherwise holds the server
         * or connection error.
         */
        private Exception purchaseException = null;

        public InappPurchaseAsync(Purchase purchase) {
            this.purchase = purchase;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(context.getString(R.string.loading));
            progressDialog.show();
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            // check developer payload and purchase
            String developerPayload = purchase.getDeveloperPayload();
            String[] payloadValues = developerPayload.split(";");
            if (payloadValues.length != 3) {
                cancel(false);
                return null;
            }
            
            // send inapp purchase to server
            bookId = Long.valueOf(payloadValues[1]);
            String sid = payloadValues[2];
            String purchaseData = purchase.getOriginalJson();
            purchaseData = Base64.encode(purchaseData.getBytes());
            try {
                ReadCatalitClient.getInstance().inappPurchase(sid, 
                        bookId, 
                        purchaseData,
                        purchase.getSignature());
            } catch (LitresConnectionException e) {
                purchaseException = e;
                cancel(false);
            } catch (BuyBookException e) {
                purchaseException = e;
                cancel(false);
            } catch (InappPurchaseException e) {
                purchaseException = e;
                cancel(false);
            }            
            
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            
            // The server accepted the purchase, so the local record is no longer needed for
            // retries.
            DbUtils.deleteInappPurchase(purchase.getOrderId());
            
            // update inventory
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("bought_book")
                    .putExtra("book", book));
            BookDownloadManager.getInstance().downloadBook(book, context); 
            // analytics and AppsFlyer
            long price = (long)Math.ceil(book.getPrice());
            AnalyticsHelper.getInstance(context).trackPurchase("inapp", price);
            AppsFlyerLib.sendTrackingWithEvent(context, "inapp",  String.valueOf(price));
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressDialog.dismiss();
            
            String errorMsg = null;
            // Null exception means the payload did not split into three fields; the record is
            // dropped with a generic error.
            if (null == purchaseException) {
                DbUtils.deleteInappPurchase(purchase.getOrderId());
                errorMsg = context.getString(R.string.play_error);
            } else if (purchaseException instanceof LitresConnectionException) {
                // Connection errors keep the CONSUMED record and restart InappProcessAsync, which
                // resends it after 60 seconds.
                errorMsg = context.getString(R.string.inapp_connection_error);
                InappProcessAsync.getNewInstance(LitresApp.getContext()).execute();
            } else if (purchaseException instanceof BuyBookException) {
                DbUtils.deleteInappPurchase(purchase.getOrderId());
                errorMsg =  purchaseException.getMessage();
            } else if (purchaseException instanceof InappPurchaseException) {
                DbUtils.deleteInappPurchase(purchase.getOrderId());
                // Status 305 starts an ownership re-check instead of a dialog. errorMsg stays
                // null, so nothing is shown here and the listener decides.
                if (305 == ((InappPurchaseException)purchaseException).getStatus()) {
                    new CheckUserBookAsyncTask(context, bookId, exceptionCheckUserBookFinishedListener)
                        .execute();
                } else {
                    errorMsg =  purchaseException.getMessage();
                }
            }
            if ((null != errorMsg) && (errorMsg.length() > 0)) {
                new SimpleDialog(context, errorMsg).show();
            }
        }
        
        /**
         * Answer to the re-check after status 305. An owned book is broadcast as bought, built
         * from the server's Book rather than the outer field; otherwise the server message is
         * shown. Unlike the success path, no download is started.
         */
        private CheckUserBookAsyncTask.CheckFinishedListener exceptionCheckUserBookFinishedListener 
            = new CheckUserBookAsyncTask.CheckFinishedListener() {
            
            @Override
            public void onCheckUserBookFinishedListener(Book userBook) {
                if (userBook != null) {
                    StoredBook book = new StoredBook(userBook);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent("bought_book")
                            .putExtra("book", book));
                } else {
                    new SimpleDialog(context, purchaseException.getMessage()).show();
                }
            }
        };
    }
    
    // result of query inventory
    private static IabHelper.QueryInventoryFinishedListener 
        inappGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Each purchase left in the inventory gets its own InappConsumerAsync, which consumes it
        // after a 60-second wait and then reports it to the server. A failed query does nothing.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (!result.isFailure()) {
                // for all purchases call async tasks
                List<Purchase> purchaseList = inventory.getAllPurchases();
                for(Purchase purchase : purchaseList) {
                    new InappConsumerAsync(LitresApp.getContext(), purchase).execute();
                }
            }
        }
    };
    
    /**
     * An IllegalStateException from the billing helper is only printed, so callers get no signal
     * that the query did not start.
     */
    public static void inventoryComplete(Context context) {
        try {
            IabHelper.getInstance(context).queryInventoryAsync(inappGotInventoryListener);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns true only for RC_ADD_ACCOUNT_REQUEST, whatever the result code, and then restarts
     * billing setup. Every other request code, RC_REQUEST included, returns false. An
     * IllegalStateException from startSetup is ignored and the request still counts as processed.
     */
    public static boolean handleActivityResult(final Context context, int requestCode) {
        boolean processed;
        if (RC_ADD_ACCOUNT_REQUEST != requestCode) {
            processed = false;
        } else {
            processed = true; 
            // set up billing again after an account was added
            try {
                IabHelper.getInstance(context).startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            LogDog.logDebug(TAG, "Problem setting up In-app Billing: " + result);
                        }
                        // Runs whether or not setup succeeded; the catalog is set up only when
                        // PrefUtils.getSite returns 0.
                        if (PrefUtils.getSite(context) == 0) {
                            // upload catalog
                            SetupCatalog.setup(context);
                        } 
                    }
                });
            } catch (IllegalStateException e) {
            }
        }
        return processed;
    }

}
