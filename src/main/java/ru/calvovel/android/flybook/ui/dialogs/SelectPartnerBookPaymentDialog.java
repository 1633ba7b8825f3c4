/*
 * Lets the user choose how to get a partner book: take it free while free items remain, or buy it
 * at its price. The dialog shows the author and title. The free button, when visible, dismisses
 * the dialog and hands the book to PartnerHelper.getAndDownloadBook. The buy button dismisses the
 * dialog and starts a purchase through BuySupervisor.
 */
package ru.calvovel.android.flybook.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.partner.PartnerHelper;
import ru.calvovel.android.flybook.ui.tools.BuySupervisor;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class SelectPartnerBookPaymentDialog {

    private Dialog mDialog;
    private Activity mActivity;
    private StoredBook mBook;
    /**
     * Count of free items still available; only values above zero offer the free option.
     */
    private int mItemsLeft;

    public SelectPartnerBookPaymentDialog(Activity activity, StoredBook book, int itemsLeft) {
        mActivity = activity;
        mBook = book;
        mItemsLeft = itemsLeft;
    }

    public void show() {
        // A new Dialog is built on every show call, with an e-ink theme on e-ink devices.
        mDialog = new Dialog(mActivity, Utils.isEinkDevice() ? R.style.EinkActivityDialogTheme : R.style.ActivityDialogTheme);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_partner_book_payment_selection);
        ((TextView)mDialog.findViewById(R.id.payment_author)).setText(mBook.getAuthorListAsString());
        ((TextView)mDialog.findViewById(R.id.payment_book_title)).setText(mBook.getTitle());

        final TextView paymentMethodText = (TextView)mDialog.findViewById(R.id.payment_select_method);
        final Button freeButton = (Button)mDialog.findViewById(R.id.free_button);

        // For example, 3 left picks the plural title for 3 and shows the free button; 0 or a
        // negative count shows the buy-only title and hides the free button.
        if (mItemsLeft > 0) {
            paymentMethodText.setText(mActivity.getResources().getQuantityString(R.plurals.partner_book_selecet_payment_title,
                    mItemsLeft, mItemsLeft));
            freeButton.setVisibility(View.VISIBLE);
            freeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    PartnerHelper.getAndDownloadBook(mActivity, mBook);
                }
            });
        } else {
            paymentMethodText.setText(mActivity.getString(R.string.partner_book_selecet_payment_title_buy));
            freeButton.setVisibility(View.GONE);
        }


        final Button buyButton = (Button)mDialog.findViewById(R.id.buy_button);
        // The button text embeds the price as formatted by Utils.makeButtonPrice.
        buyButton.setText(mActivity.getString(R.string.partner_book_selecet_payment_btn_buy, Utils.makeButtonPrice(mActivity, mBook.getPrice())));
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                new BuySupervisor(mActivity).makeBuy(mBook);
            }
        });
        mDialog.show();
    }

}
