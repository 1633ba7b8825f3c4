/*
 * Waits for an SMS payment to show up in the user's balance and then starts buying and downloading
 * the book. The starting balance is read on the UI thread in onPreExecute. The worker then polls
 * the server every 5 seconds until the balance has grown by at least the book price, which leads
 * to onPostExecute. A timeout after 300 seconds, a server error or the user cancelling the dialog
 * all lead to onCancelled instead.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.LoginException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.utils.AnalyticsHelper;

public class SmsCheckBalanceAsync extends AsyncTask<Void, Void, Void> {

	/**
	 * Seconds between polls; count grows by this much on each poll that finds too little money.
	 */
	private static final int CHECK_INTERVAL = 5;
	/**
	 * Total seconds to wait, which allows at most 60 polls: the poll at count 295 raises count to
	 * 300, and the next call takes the timeout branch.
	 */
	private static final int WAIT_TIME = 5*60;
	
	private Context context;
	private StoredBook book;
	
	private double startBalance;
	private int count;
	private String errorMessage;
	private ProgressDialog progressDialog;
	
	public SmsCheckBalanceAsync(Context context, StoredBook book) {
		this.context = context;
		this.book = book;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);		
		progressDialog.setTitle(R.string.sms_check_balance);
		progressDialog.setMessage(context.getString(R.string.loading));
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// A user cancel leaves errorMessage null, so onCancelled closes the dialog without
				// a toast, and the next checkBalance call sees isCancelled and stops.
				SmsCheckBalanceAsync.this.cancel(false);
			}
		});
		progressDialog.show();
		// Read before the worker starts, so any payment that lands during the first poll's wait
		// counts toward the delta.
		startBalance = AccountHelper.getInstance(context).getSessionUser().getBalance();		
	}

	@Override
	protected Void doInBackground(Void... params) {
		SystemClock.sleep(2000);
		checkBalance();
		return null;
	}

	@Override
	protected void onPostExecute(Void param) {
		progressDialog.dismiss();
		// The price is rounded up for tracking, so 49.5 becomes 50.
		long bookPrice = (long) Math.ceil(book.getPrice());
		AnalyticsHelper.getInstance(context).trackPurchase("\u0421\u041c\u0421", bookPrice);
		AppsFlyerLib.sendTrackingWithEvent(context, "\u0421\u041c\u0421", String.valueOf(bookPrice));
		
		new BuyAndDownloadAsyncTask(context, book).execute();
	}

	@Override
	protected void onCancelled() {
		progressDialog.dismiss();
		if (errorMessage != null) {
			Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
		}
	}
	
	// Polls the balance until it has grown by the book price or the wait time runs out
	private void checkBalance() {		
		if (count < WAIT_TIME && !isCancelled()) {
			try {
				double currentBalance = CatalitClient.getInstance().getUserBalance(context, AccountHelper.getInstance(context).getSessionUser().getSid());
				double priceDelta = currentBalance - startBalance;				
				// For example, a start of 50, a price of 100 and a current balance of 120 give a
				// delta of 70, so the poll repeats; a current balance of 150 gives 100, and the
				// method returns with the task still uncancelled.
				if (priceDelta < book.getPrice()) {					
					count += CHECK_INTERVAL;
					SystemClock.sleep(CHECK_INTERVAL*1000);
					// Each further poll is a recursive call, so the call stack grows by one frame
					// per poll.
					checkBalance();	
				}				
			} catch (LitresConnectionException e) {
				errorMessage = e.getMessage();
				cancel(false);
			} catch (LoginException e) {
				errorMessage = e.getMessage();
				cancel(false);
			}			
		} else if (!isCancelled()) {
			errorMessage = context.getString(R.string.top_up_status_timeout);
			cancel(false);
		}
	}

	
	
}
