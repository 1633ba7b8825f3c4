/*
 * Shows one author's card: name, biography, an optional photo and that author's reviews, fetched
 * in the background for the "author_id" argument. onActivityCreated starts two async tasks with
 * that id. The results are shown by two local broadcast receivers, which are listening only
 * between onResume and onPause. On large tablets the reviews are laid out inline and an add-review
 * button is offered. Other devices get a single button that opens ReviewListActivity with the
 * loaded list.
 */
package ru.calvovel.android.flybook.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.calvovel.android.catalit.client.entities.Author;
import ru.calvovel.android.catalit.client.entities.Review;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.dialogs.AuthorReviewAddDialog;
import ru.calvovel.android.flybook.ui.groups.BaseActivity;
import ru.calvovel.android.flybook.ui.interfaces.ScrolledTabContent;
import ru.calvovel.android.flybook.ui.tools.GetAuthorAsyncTask;
import ru.calvovel.android.flybook.ui.tools.LoadAuthorReviewsAsyncTask;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class AuthorFragment extends SherlockFragment implements ScrolledTabContent {
	/**
	 * Handles the "author_loaded" broadcast. It fills the title and biography from the Author
	 * parcelable, then starts the photo download.
	 */
	private BroadcastReceiver authorLoadedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered only while resumed, so getView() has its layout whenever
			// this runs.
			Author author = intent.getParcelableExtra("author");

			((TextView) getView().findViewById(R.id.author_card_title)).setText(author.getFullName());
			((TextView) getView().findViewById(R.id.author_card_bio)).setText(author.getDescription().trim());
			
			// Authors with an empty photo URL get no image request, so the photo and progress
			// views keep their layout defaults.
			if(author.getPhotoUrl().length()>0) {
				ImageView authorPhotoImageView = (ImageView) getView().findViewById(R.id.author_card_photo);
				final View authorPhotoProgress = getView().findViewById(R.id.author_card_photo_progress);
				
				// Every outcome except start hides the progress view, so the spinner disappears on
				// success, failure or cancel alike.
				ImageLoader.getInstance().displayImage(author.getPhotoUrl(), authorPhotoImageView, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						authorPhotoProgress.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						authorPhotoProgress.setVisibility(View.GONE);
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						authorPhotoProgress.setVisibility(View.GONE);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						authorPhotoProgress.setVisibility(View.GONE);
					}
				});
			}			
		}
	};
	
	/**
	 * Handles the "author_reviews_loaded" broadcast. The layout chosen depends on whether the
	 * device counts as a big tablet.
	 */
	private BroadcastReceiver authorReviewsLoadedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final List<Review> reviewList = intent.getParcelableArrayListExtra("author_reviews");
			
			// On big tablets each review is inflated and appended to the placeholder. A second
			// broadcast would append the same reviews again below the first set.
			if(Utils.isBigTablet(getSherlockActivity())) {
				ViewGroup reviewHolder = (ViewGroup) getView().findViewById(R.id.author_card_review_placeholder);
				
				for(Review review: reviewList) {
					View convertView;
					// E-ink devices use their own review row layout. The view ids read below must
					// exist in both layouts.
					if(Utils.isEinkDevice()) { 
					    convertView = getSherlockActivity().getLayoutInflater().inflate(R.layout.eink_review, null);
					} else {
					    convertView = getSherlockActivity().getLayoutInflater().inflate(R.layout.review, null);
					}
					
					final TextView caption = (TextView) convertView.findViewById(R.id.review_caption_text);
					final TextView sign = (TextView) convertView.findViewById(R.id.review_sign_text);
					final TextView body = (TextView) convertView.findViewById(R.id.review_text);
					
					// The caption is made visible only when it is non-empty. Otherwise it keeps
					// the visibility set in the layout.
					if(review.getCaption().length()>0) {
						caption.setVisibility(View.VISIBLE);
						caption.setText(review.getCaption());
					}
					// The signature reads as the review_from string, the login, the added date as
					// two-digit day and month with a four-digit year, then a colon.
					SimpleDateFormat reviewDateFormat = new SimpleDateFormat("dd.MM.yyyy");
					String signText = getString(R.string.review_from) + " " + review.getUserLogin() + " " + reviewDateFormat.format(review.getAddedDate()) + ":";
					sign.setText(signText);
					body.setText(review.getText());
					
					reviewHolder.addView(convertView);
				}
				
			} else {
				final Button showReviewBut = (Button) getView().findViewById(R.id.show_review_button);
				// The button text is the reviews string followed by the count, so a list of 3
				// gives the label plus " (3) ".
				final int reviewCount = reviewList.size();
				showReviewBut.setText(getString(R.string.reviews) + " (" + reviewCount + ") ");
				
				// The list screen is reachable when there is something to read or the user is
				// logged in, presumably to write one. With zero reviews and no login, no click
				// listener is attached.
				if (AccountHelper.getInstance(getSherlockActivity()).isAuthenticated() || reviewCount != 0) {
					showReviewBut.setEnabled(true);
					showReviewBut.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							// Starting from the fragment arguments carries "author_id" and any
							// other arguments along with the review list.
							Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
							intent.setClass(getSherlockActivity(), ReviewListActivity.class);
							intent.putParcelableArrayListExtra("reviews", (ArrayList<Review>) reviewList);
							
							startActivity(intent);
						}
					});
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.author, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both tasks are given the same id and run independently. Either broadcast may arrive
		// first.
		String authorId = getArguments().getString("author_id");
		(new GetAuthorAsyncTask(authorId, getSherlockActivity())).execute();
		(new LoadAuthorReviewsAsyncTask(authorId, getSherlockActivity())).execute();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The add-review button is checked again on every resume, so logging in or out elsewhere
		// takes effect on return.
		if(Utils.isBigTablet(getSherlockActivity())) {
			Button addReviewButton = (Button) getView().findViewById(R.id.author_card_review_button);
			
			if (AccountHelper.getInstance(getSherlockActivity()).isAuthenticated()) {
				addReviewButton.setVisibility(View.VISIBLE);
				addReviewButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {				
						AuthorReviewAddDialog authorReviewAddDialog = new AuthorReviewAddDialog(getSherlockActivity(), getArguments().getString("author_id"));
						authorReviewAddDialog.show();
					}
				});
			} else {
				addReviewButton.setVisibility(View.GONE);
			}
		}
		// Registration here and unregistration in onPause pair up one to one. Broadcasts sent
		// while paused are not received.
		LocalBroadcastManager.getInstance(getSherlockActivity()).registerReceiver(authorLoadedReceiver, new IntentFilter("author_loaded"));
		LocalBroadcastManager.getInstance(getSherlockActivity()).registerReceiver(authorReviewsLoadedReceiver, new IntentFilter("author_reviews_loaded"));
	}

	@Override
	public void onPause() {		
		super.onPause();
		
		LocalBroadcastManager.getInstance(getSherlockActivity()).unregisterReceiver(authorLoadedReceiver);
		LocalBroadcastManager.getInstance(getSherlockActivity()).unregisterReceiver(authorReviewsLoadedReceiver);
	}

	/**
	 * fullScroll with FOCUS_UP moves the root scroll view back to its top.
	 */
	@Override
	public void scrollViewUp() {
		((ScrollView) getView().findViewById(R.id.author_root_scroll)).fullScroll(View.FOCUS_UP);
	}
}
