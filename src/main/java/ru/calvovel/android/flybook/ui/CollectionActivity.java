/*
 * Shows the user's book collection as a scrolling list driven by a BookListAdapter, which also
 * serves as the list's scroll and click listener. onCreate marks the launching intent as a
 * collection page before the adapter reads it, then sets the title. While the screen is in the
 * foreground, local broadcasts either mark books in the adapter as bought or replace the list with
 * a no-books message. Purchase results come back through onActivityResult, which offers them to
 * each payment handler in turn.
 */
package ru.calvovel.android.flybook.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.billing.IabHelper;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.adapters.BookListAdapter;
import ru.calvovel.android.flybook.ui.adapters.BookListType;
import ru.calvovel.android.flybook.ui.groups.BaseActivity;
import ru.calvovel.android.flybook.ui.tools.GoogleBuy;
import ru.calvovel.android.flybook.ui.tools.MobileTopUpAsync;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class CollectionActivity extends BaseActivity {
	/**
	 * Set in onCreate and used later by both receivers, which reach the adapter and the list's
	 * visibility through it.
	 */
	private AbsListView bookListView;

	@Override	
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.books);

		// This must run before the adapter is built, because the adapter is given this same intent
		// and reads the collection list type from it.
		getIntent().putExtra(
				"ru.calvovel.android.flybook.book_page_code",
			(Parcelable) BookListType.COLLECTION);
		
		final BookListAdapter bookListAdapter = new BookListAdapter(this, getIntent()); 
			
		bookListView = (AbsListView) findViewById(R.id.books_list);
		Utils.setUniversalListViewAdapter(bookListView, bookListAdapter);
		bookListView.setOnScrollListener(bookListAdapter);
		bookListView.setOnItemClickListener(bookListAdapter);
		
		// With no "title" extra the default collection title is used, so setTitle below never
		// receives null.
		String title = getIntent().getStringExtra("title");
		if (title == null)
			title = getString(R.string.collection_default_title);

		// Only large tablets also show the title inside the layout; other devices show only the
		// window title set below.
		if (Utils.isBigTablet(this)) {
			final TextView titleView = (TextView) findViewById(R.id.book_list_title);
			titleView.setText(title);
		}
		setTitle(title);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// "bought_book" and "get_free_book" go to the same receiver, so a free book is marked
		// through the same markBookAsBought call as a bought one. Registering here and removing in
		// onPause limits these updates to while the screen is visible.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				bookBoughtBroadcastReceiver, new IntentFilter("bought_book"));
		
		LocalBroadcastManager.getInstance(this).registerReceiver(
				bookBoughtBroadcastReceiver, new IntentFilter("get_free_book"));
		
			LocalBroadcastManager.getInstance(this).registerReceiver(
				noBooksBroadcastReceiver, new IntentFilter("ru.calvovel.android.flybook.NO_FOUND"));	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// A single unregister call removes every filter the receiver was registered with, so both
		// book actions stop together.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(bookBoughtBroadcastReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(noBooksBroadcastReceiver);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each handler is tried in order, and the chain stops at the first one that returns true.
		// Only a result that none of them claims reaches the base class.
		boolean result = IabHelper.getInstance(this).handleActivityResult(
				requestCode, resultCode, data);

		if (!result)
			result = GoogleBuy.handleActivityResult(this, requestCode);

		if (!result)
			result = MobileTopUpAsync.handleActivityResult(this, requestCode, data);

		if (!result)
			result = PurchaseSmsActivity.handleActivityResult(this, requestCode, data);

		if (!result)
			result = PurchaseCreditCardActivity.handleActivityResult(this, requestCode, data);
		
		if (!result)
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	private BroadcastReceiver noBooksBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Hides the list and shows the empty-state text in its place.
			final TextView noBookText = (TextView) findViewById(R.id.no_book_found_text);
			noBookText.setVisibility(View.VISIBLE);
			bookListView.setVisibility(View.GONE);
		}
	};
	
	private BroadcastReceiver bookBoughtBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The "book" extra tells the adapter which entry to flag as bought.
			final StoredBook book = intent.getParcelableExtra("book");
			((BookListAdapter)bookListView.getAdapter()).markBookAsBought(book);
		}
	};


}
