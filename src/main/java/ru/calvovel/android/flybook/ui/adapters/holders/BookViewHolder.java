/*
 * Binds one StoredBook to a reused list row, or shows a loading placeholder in its place. The
 * constructor looks up every child view once and keeps it in fields. build is the single entry
 * point: for a null book it shows the progress view and hides the book info. Otherwise it fills
 * the reading time, author, a five-star rating and the cover, then calls the subclass's
 * specificPageContent last to set the buttons and badges. The stars are cleared and rebuilt on
 * every call, so a row can be rebound to any book.
 */
package ru.calvovel.android.flybook.ui.adapters.holders;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.utils.Utils;

public abstract class BookViewHolder {
    protected Activity context;
    
    protected View group;
    protected TextView titleText;
    protected TextView readLengthText;
    protected TextView authorText;
    protected ImageView coverImg;
    protected Button buyButton;
    protected Button readButton;
    protected View progressView;
    protected LinearLayout bookRatingLayout;
    protected TextView waitText;
    protected ImageView downloadBadge;
    protected TextView sequenceNumber;
    protected View sequenceLabel;

    public BookViewHolder(View v, Activity context) {
        group = v.findViewById(R.id.book_info);
        titleText = (TextView) v.findViewById(R.id.book_title_text);
        readLengthText = (TextView) v.findViewById(R.id.read_length_text);
        authorText = (TextView) v.findViewById(R.id.book_author_text);
        coverImg = (ImageView) v.findViewById(R.id.book_cover_img);
        buyButton = (Button) v.findViewById(R.id.book_buy_button);
        readButton = (Button) v.findViewById(R.id.book_read_button);
        progressView = v.findViewById(R.id.progress);
        bookRatingLayout = (LinearLayout) v.findViewById(R.id.book_rating_layout);
        waitText = (TextView) v.findViewById(R.id.wait_text);
        downloadBadge = (ImageView) v.findViewById(R.id.book_download_badge);
        sequenceNumber = (TextView) v.findViewById(R.id.minicard_seq_number);
        sequenceLabel = v.findViewById(R.id.minicard_seq_label);
        this.context = context;
    }

    public void build(final StoredBook book, String readingTime, int bookCount, boolean showSequenceNum) {

        // This runs before either branch because fillRatingLayout adds five new stars each time;
        // without it a reused row would pile up 10, 15 and more stars.
        bookRatingLayout.removeAllViews();

        // A null book turns the row into a loading placeholder. waitText is replaced only when
        // bookCount is above 1; otherwise it keeps whatever text it already had.
        if (book == null) {
            progressView.setVisibility(View.VISIBLE);
            group.setVisibility(View.GONE);
            if (bookCount > 1) {
                waitText.setText(R.string.load_next_books);
            }
            // findViewById gives null when the inflated layout lacks these views, so both must be
            // present before they are hidden.
            if ((sequenceLabel!=null)&&(sequenceNumber!=null)){
                sequenceLabel.setVisibility(View.GONE);
                sequenceNumber.setVisibility(View.GONE);
            }
        } else {
            progressView.setVisibility(View.GONE);
            group.setVisibility(View.VISIBLE);
            readLengthText.setText(readingTime);
            authorText.setText(book.getAuthorListAsString());
            // This checks what the view now shows rather than the raw string, so an empty author
            // list hides the field and a later non-empty one shows it again.
            if (TextUtils.isEmpty(authorText.getText())) {
                authorText.setVisibility(View.GONE);
            } else {
                authorText.setVisibility(View.VISIBLE);
            }

            fillRatingLayout(book);

            titleText.setText(book.getTitle());
            loadCover(book.getCoverUrl());
            specificPageContent(book, showSequenceNum);
        }
    }

    private void fillRatingLayout(StoredBook book) {
        // The rating is halved and rounded half up to give the filled-star count. For example, 7
        // becomes 3.5 and then 4 filled stars, and 10 gives all 5; values above 10 still fill only
        // five.
        long bookRating = Math.round(book.getRating() / 2d);
        for (int i = 0; i < 5; i++) {
            ImageView star = new ImageView(context);
            if (bookRating > i) {
                if (Utils.isEinkDevice())
                    star.setImageResource(R.drawable.eink_rating_star_sm_on);
                else
                    star.setImageResource(R.drawable.rating_star_sm_on);
                bookRatingLayout.addView(star, i);
            } else {
                if (Utils.isEinkDevice())
                    star.setImageResource(R.drawable.eink_rating_star_sm_off);
                else
                    star.setImageResource(R.drawable.rating_star_sm_off);
                bookRatingLayout.addView(star, i);
            }
            // Only stars after the first get a 2-pixel left gap, so the row starts flush with the
            // layout edge.
            if (i > 0) {
                star.setPadding(2, 0, 0, 0);
            }
        }
    }

    private void loadCover(String coverUrl) {
        if (TextUtils.isEmpty(coverUrl)) {
            coverImg.setImageResource(R.drawable.default_cover);
        } else {
            if (!coverUrl.startsWith("http"))
                coverUrl = "file://" + coverUrl;
            ImageLoader.getInstance().displayImage(coverUrl, coverImg);
        }
    }
    
    /**
     * Called by build only for a non-null book, after the shared fields are filled, so
     * implementations may assume book is set.
     */
    public abstract void specificPageContent(final StoredBook book, boolean showSequenceNum);          
}
