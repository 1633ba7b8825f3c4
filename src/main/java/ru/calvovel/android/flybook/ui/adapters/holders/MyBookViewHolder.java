/*
 * Sets up a row in the user's own book list. It hides the buy and read buttons and switches the
 * fragment and download badges on the book's status code. It also wires an info button that opens
 * BookActivity with the book and its title as extras, and it dims the title colour for status 8.
 */
package ru.calvovel.android.flybook.ui.adapters.holders;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.BookActivity;

public class MyBookViewHolder extends BookViewHolder {
    private ImageView infoButton;
    private View fragmentBadge;

    public MyBookViewHolder(View v, Activity context) {
        super(v, context);
        infoButton = (ImageView) v.findViewById(R.id.book_info_button);
        fragmentBadge = v.findViewById(R.id.minicard_fragment_badge);
    }

    @Override
    public void specificPageContent(final StoredBook book,
                                    boolean showSequenceNum) {
        buyButton.setVisibility(View.GONE);
        readButton.setVisibility(View.GONE);

        // Each badge is set both ways on every bind, so a reused row never keeps a badge from the
        // previous book.
        if (1 == book.getStatus()) {
            fragmentBadge.setVisibility(View.VISIBLE);
        } else {
            fragmentBadge.setVisibility(View.GONE);
        }

        if ((book.getStatus() == 5)
                || (9 == book.getStatus())) {
            downloadBadge.setVisibility(View.VISIBLE);
        } else {
            downloadBadge.setVisibility(View.GONE);
        }

        // The book is final so that the listener can put this exact book into the intent.
        View.OnClickListener infoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BookActivity.class);
                intent.putExtra("book", book);
                intent.putExtra("title", book.getTitle());
                context.startActivity(intent);
            }
        };
        infoButton.setVisibility(View.VISIBLE);
        infoButton.setOnClickListener(infoClickListener);

        // The colour is reset to the normal title colour each time, because rebinding an earlier
        // status-8 book would otherwise leave the expired colour behind.
        int textColor = context.getResources().getColor(R.color.minicard_title_color);

        if (8 == book.getStatus())
            textColor = context.getResources().getColor(R.color.minicard_expired_title_color);

        titleText.setTextColor(textColor);
    }
}
