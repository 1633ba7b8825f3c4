/*
 * Shows one review in full: the caption when it is non-empty, the text, and a signature made of a
 * label, the author's login and the date the review was added. The review arrives as a parcel
 * under "reviews", and the screen title is built from the "title" extra.
 */
package ru.calvovel.android.flybook.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.text.SimpleDateFormat;

import ru.calvovel.android.catalit.client.entities.Review;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.groups.BaseActivity;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class ReviewFullActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Utils.isEinkDevice()) setTheme(R.style.EinkLitresTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review);

        // The "title" extra is inserted into the one-review title format string.
        String actTitle = String.format(getString(R.string.one_review_on), getIntent().getStringExtra("title"));
        setTitle(actTitle);
        Review review = getIntent().getParcelableExtra("reviews");

        TextView reviewCaptionTxt = (TextView) findViewById(R.id.review_caption_text);
        TextView reviewText = (TextView) findViewById(R.id.review_text);
        TextView reviewSign = (TextView) findViewById(R.id.review_sign_text);

        String captionStr = review.getCaption();
        // The caption view stays in its layout-defined visibility when the caption is empty, and
        // becomes visible only when the caption has text.
        if (captionStr.length() > 0) {
            reviewCaptionTxt.setVisibility(View.VISIBLE);
            reviewCaptionTxt.setText(captionStr);
        }

        reviewText.setText(review.getText());

        // Dates are shown as day.month.year, for example 05.03.2013.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        StringBuilder reviewSignStr = new StringBuilder();
        reviewSignStr.append(getString(R.string.review_from)).append(" ");
        reviewSignStr.append(review.getUserLogin()).append(" ");
        reviewSignStr.append(dateFormat.format(review.getAddedDate()));
        reviewSignStr.append(":");
        reviewSign.setText(reviewSignStr.toString());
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
}
