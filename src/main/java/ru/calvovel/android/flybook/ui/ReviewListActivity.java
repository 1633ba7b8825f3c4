/*
 * Lists the reviews passed under "reviews", or shows a no-reviews message when the list is empty.
 * Signed-in users get a write button that opens a book or author review dialog, chosen by which id
 * extra the intent carries. On screens other than big tablets, tapping a review opens
 * ReviewFullActivity with that review and the same title; big tablets show the title in a header
 * instead.
 */
package ru.calvovel.android.flybook.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

import ru.calvovel.android.catalit.client.entities.Review;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.adapters.ReviewListAdapter;
import ru.calvovel.android.flybook.ui.dialogs.AuthorReviewAddDialog;
import ru.calvovel.android.flybook.ui.dialogs.BookReviewAddDialog;
import ru.calvovel.android.flybook.ui.groups.BaseActivity;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class ReviewListActivity extends BaseActivity implements
        AdapterView.OnItemClickListener {

    private ListView reviewListView;
    private TextView noReviewMessageTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reviews);

        // The "title" extra is inserted into the reviews title format string and reused for the
        // header and for the full-review screen.
        String actTitle = String.format(getString(R.string.reviews_on), getIntent().getStringExtra("title"));
        setTitle(actTitle);

        reviewListView = (ListView) findViewById(R.id.review_list);
        noReviewMessageTextView = (TextView) findViewById(R.id.reviews_no_yet);

        @SuppressWarnings("unchecked")
        List<Review> reviews = getIntent().getParcelableArrayListExtra("reviews");
        // The caller must pass a reviews list, even if it is empty; an empty list hides the list
        // view and shows the message.
        if (reviews.isEmpty()) {
            showNoReviewMessage();
        } else {
            showReviewList(reviews);
        }

        Button writeReviewButt = (Button) findViewById(R.id.write_review_butt);
        // Guests never see the write controls: the whole write layout is hidden rather than just
        // the button being disabled.
        if (AccountHelper.getInstance(this).isAuthenticated()) {
            writeReviewButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The book id is checked first, so an intent that carries both ids opens the
                    // book review dialog; with neither id, the tap does nothing.
                    if (getIntent().hasExtra("book_hub_id_code")) {
                        new BookReviewAddDialog(ReviewListActivity.this,
                                getIntent().getLongExtra("book_hub_id_code", 0)).show();
                    } else if (getIntent().hasExtra("author_id")) {
                        new AuthorReviewAddDialog(ReviewListActivity.this,
                                    getIntent().getStringExtra("author_id")).show();
                    }
                }
            });
        } else {
            findViewById(R.id.write_review_layout).setVisibility(View.GONE);
        }

        // Only big tablets fill the header view with the title.
        if (Utils.isBigTablet(this)) {
            TextView topTitle = (TextView) findViewById(R.id.book_review_list_title);
            topTitle.setText(actTitle);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    private void showNoReviewMessage() {
        noReviewMessageTextView.setVisibility(View.VISIBLE);
        reviewListView.setVisibility(View.GONE);
    }

    private void showReviewList(List<Review> reviews) {
        ReviewListAdapter adapter = new ReviewListAdapter(this);
        adapter.setReviews(reviews);
        reviewListView.setAdapter(adapter);
        // на больших экранах отзыв не открывается отдельно по клику
        if (!Utils.isBigTablet(this)) reviewListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The review is passed under the "reviews" key, which ReviewFullActivity reads as a single
        // parcel.
        Review review = (Review) parent.getItemAtPosition(position);
        Intent reviewFullIntent = new Intent(this, ReviewFullActivity.class);
        reviewFullIntent.putExtra("reviews", review);
        reviewFullIntent.putExtra("title", getIntent().getStringExtra("title"));
        startActivity(reviewFullIntent);
    }
}
