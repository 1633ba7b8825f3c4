package ru.calvovel.android.flybook.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import ru.calvovel.android.flybook.R;

/**
 * Simple dialog with one button in bottom
 *
 */
public class SimpleDialog {

	/**
	 * Stays null until builder.show() returns; the button listener checks for that.
	 */
	private Dialog dialog = null;
	private AlertDialog.Builder builder;
	private String message;

	/**
	 * Instantiates a new simple dialog.
	 *
	 * @param context the context
	 * @param resMessageId the res message id
	 */
	public SimpleDialog(Context context, int resMessageId) {
		builder = new AlertDialog.Builder(context);
		// The message text is resolved once here, not when the dialog is shown.
		message = context.getString(resMessageId);
	}
	
	/**
	 * Instantiates a new simple dialog.
	 *
	 * @param ctx the ctx
	 * @param msg the msg
	 */
	public SimpleDialog(Context ctx, String msg) {
		builder = new AlertDialog.Builder(ctx);
		message = msg;
	}

	/**
	 * Show.
	 */
	public void show() {
		builder.setMessage(message);
		// Cancelable, so the back key closes it as well as the single button.
		builder.setCancelable(true);
		builder.setNeutralButton(R.string.back,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});
		// Each call builds and shows a new dialog and replaces the stored reference.
		dialog = builder.show();
	}

}
