/*
 * Activates a coupon code for a session on a background thread while a non-cancelable progress
 * dialog is shown. A false result from the catalit client, or any of the three caught exceptions,
 * calls cancel(false), so AsyncTask runs onCancelled instead of onPostExecute. onCancelled shows
 * the exception's message in a SimpleDialog, or the generic coupon error string when activation
 * only returned false. onPostExecute dismisses the dialog and reports success to the listener. As
 * with any AsyncTask, it must be executed from the UI thread, because onPreExecute builds the
 * dialog there.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.exceptions.CouponActivationException;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.LoginException;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.dialogs.SimpleDialog;

public class ActivateCouponAsync extends AsyncTask<Void, Void, Void> {
	private Context context;
	private ProgressDialog progressDialog;
	private String sid;
	private String couponCode;
	private OnCouponActivationListener activationListener;
	/**
	 * Set only in the catch blocks, so it stays null when activation simply returned false; that
	 * null is what selects the generic message in onCancelled.
	 */
	private Exception exception;
	
	public ActivateCouponAsync(Context context, String sid, String code, OnCouponActivationListener activationListener){
		this.context = context;
		this.sid = sid;
		this.couponCode = code;
		this.activationListener = activationListener;
	}
	
	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);	
		progressDialog.setMessage(context.getString(R.string.coupon_activation_progress));
		progressDialog.show();		
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {			
			boolean result = CatalitClient.getInstance().activateCoupon(context, sid, couponCode);
			if(!result){
				cancel(false);
			}
		} catch (LitresConnectionException e) {
			exception = e;
			cancel(false);
		} catch (LoginException e) {
			exception = e;
			cancel(false);
		} catch (CouponActivationException e) {
			exception = e;
			cancel(false);
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		progressDialog.dismiss();
		activationListener.onSuccess();
	}
	
	@Override
	protected void onCancelled() {
		progressDialog.dismiss();
		String errorMessage = exception != null ? exception.getMessage() : context.getString(R.string.coupon_activation_error);
		new SimpleDialog(context, errorMessage).show();
	}
	
	public interface OnCouponActivationListener{
		void onSuccess();
	}

}
