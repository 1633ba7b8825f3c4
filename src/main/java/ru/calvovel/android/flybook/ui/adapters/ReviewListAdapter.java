/*
 * Shows reader reviews, each row with an optional caption, the review text and a signature line of
 * login and date. setReviews only stores the list, so the caller must refresh the view itself.
 * Rows use an e-ink or standard layout chosen at inflation and are recycled through a ViewHolder
 * in the row tag.
 */
package ru.calvovel.android.flybook.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import ru.calvovel.android.catalit.client.entities.Review;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class ReviewListAdapter extends BaseAdapter {
    /**
     * Must be set through setReviews before the list asks for a count.
     */
    private List<Review> reviews;
    private Context context;

    public ReviewListAdapter(Context context) {
        this.context = context;
    }

	@Override
	public int getCount() {
		return reviews.size();
	}

	@Override
	public Object getItem(int position) {
		return reviews.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    private class ViewHolder{
        TextView captionView;
        TextView textView;
        TextView signView;

        private ViewHolder(View parent) {
            captionView = (TextView) parent.findViewById(R.id.review_caption_text);
            textView = (TextView) parent.findViewById(R.id.review_text);
            signView = (TextView) parent.findViewById(R.id.review_sign_text);
        }

        private void build(Review review) {
            // An empty caption hides the caption line so a recycled row doesn't keep an earlier
            // review's caption.
            if(review.getCaption().length() > 0){
                captionView.setText(review.getCaption());
                captionView.setVisibility(View.VISIBLE);
            } else {
                captionView.setVisibility(View.GONE);
            }
            textView.setText(review.getText());
            SimpleDateFormat reviewDateFormat = new SimpleDateFormat("dd.MM.yyyy");

            // Joined as the review_from string, a space, the login, a space, the date as
            // day.month.year, and a closing colon.
            String signText = context.getString(R.string.review_from) + " " +
                    review.getUserLogin()+ " " +reviewDateFormat.format(review.getAddedDate()) + ":";
            signView.setText(signText);
        }
    }

    public void setReviews(List<Review> reviews){
        // No notifyDataSetChanged here, so the caller refreshes the list after replacing reviews.
        this.reviews = reviews;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        ViewHolder holder;

        // The e-ink or standard layout is chosen only when a row is created; a recycled row keeps
        // its layout.
        if(convertView == null){
            if(Utils.isEinkDevice())
                row = LayoutInflater.from(context).inflate(R.layout.eink_review_raw, null);
            else
                row = LayoutInflater.from(context).inflate(R.layout.review_raw, null);
            holder = new ViewHolder(row);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ViewHolder) row.getTag();
        }

        Review review = (Review) getItem(position);

        holder.build(review);

        return row;
	}
}
