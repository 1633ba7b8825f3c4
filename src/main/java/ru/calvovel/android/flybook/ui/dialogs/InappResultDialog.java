/*
 * Shows a message in an alert with a single Back button and passes the caller's click and cancel
 * listeners through; both setters must be called before show, which reads the fields while
 * building the alert.
 */
package ru.calvovel.android.flybook.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ru.calvovel.android.flybook.R;

public class InappResultDialog {

    private DialogInterface.OnClickListener onBackListener;
    private DialogInterface.OnCancelListener onCancelListener;
    private String message;
    private Context context;

    public InappResultDialog (Context ctx, String message){
        this.context = ctx;
        this.message = message;
    }

    public void setOnBackListener(DialogInterface.OnClickListener onBackListener) {
        this.onBackListener = onBackListener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    /**
     * Builds a new alert on each call, so listeners set after a show apply only to later shows.
     */
    public void show(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setMessage(message);
        dialogBuilder.setNeutralButton(R.string.back, onBackListener);
        dialogBuilder.setOnCancelListener(onCancelListener);
        dialogBuilder.show();
    }
}
