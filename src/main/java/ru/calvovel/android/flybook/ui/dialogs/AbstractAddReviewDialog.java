/*
 * Base for dialogs that collect a review caption and text and hand a filled Review to a subclass
 * for sending. The constructor builds the dialog from the add_review_dialog layout and then wires
 * the send button. A click checks the login state and the text before calling the abstract
 * addReview. Subclasses share the dialog, context and button fields.
 */
package ru.calvovel.android.flybook.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ru.calvovel.android.catalit.client.entities.Review;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;

public abstract class AbstractAddReviewDialog {

    protected Dialog dialog;
    protected Context context;
    protected Button addReviewButton;

    public AbstractAddReviewDialog(Context ctx) {
        this.context = ctx;
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.add_review_dialog);
        dialog.setTitle(context.getString(R.string.add_review));
        // Must run after setContentView, since initViews looks its views up in that layout.
        initViews();
    }

    public void show(){
        dialog.show();
    }

    protected void initViews(){
        final EditText captionEdit = (EditText) dialog.findViewById(R.id.add_review_caption_edit);
        final EditText reviewEdit = (EditText)dialog.findViewById(R.id.add_review_text_edit);
        addReviewButton = (Button)dialog.findViewById(R.id.add_review_but);
        addReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a logged-in account the dialog just closes and nothing is sent.
                if(!AccountHelper.getInstance(context).isAuthenticated()){
                    dialog.dismiss();
                }else {
                    Review review = new Review(captionEdit.getText().toString(), reviewEdit.getText().toString());
                    // Only the review text is required; an empty caption is allowed.
                    if (TextUtils.isEmpty(review.getText())) {
                        Toast.makeText(context, R.string.enter_comment_text, Toast.LENGTH_SHORT).show();
                    } else {
                        addReview(review);
                    }
                }
            }
        });

    }

    protected abstract void addReview(Review review);
}
