/*
 * Asks the user to confirm a purchase at a given price; the caller supplies the action for the Yes
 * button, and No just cancels the dialog.
 */
package ru.calvovel.android.flybook.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ru.calvovel.android.flybook.R;

public class BuyDialog {

    private Context context;
    private double price;
    private DialogInterface.OnClickListener onBuyListener;

    public BuyDialog (Context ctx, double price){
        context = ctx;
        this.price = price;
    }

    /**
     * Must be set before show, which reads the field when it builds the dialog.
     */
    public void setOnBuyListener(DialogInterface.OnClickListener onBuyListener) {
        this.onBuyListener = onBuyListener;
    }

    public void show(){
        AlertDialog.Builder buyDialogBuilder = new AlertDialog.Builder(context);
        // The price is inserted with String.valueOf, so 99 shows as 99.0.
        buyDialogBuilder.setMessage(context.getString(R.string.buy_confirm, String.valueOf(price)));
        buyDialogBuilder.setTitle(R.string.buy_confirm_title);
        buyDialogBuilder.setPositiveButton(android.R.string.yes, onBuyListener);
        buyDialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        buyDialogBuilder.show();
    }
}
