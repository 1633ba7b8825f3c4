/*
 * Shows a list of books through BookListAdapter, which is built from the fragment arguments. The
 * books are either passed in directly under "books" or left to the adapter, which then also gets
 * the list's scroll events. While resumed, the fragment listens for local broadcasts. These mark
 * bought or free books, show an empty-result message, refresh rows after changes to the user's
 * books, and, on e-ink devices, page the list up or down.
 */
package ru.calvovel.android.flybook.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.adapters.BookListAdapter;
import ru.calvovel.android.flybook.ui.groups.BaseActivity;
import ru.calvovel.android.flybook.ui.interfaces.ScrolledTabContent;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class BookListFragment extends SherlockFragment implements ScrolledTabContent {
	private AbsListView bookListView;
	private BookListAdapter bookListAdapter;
	private View noFoundTextView;
	
	/**
	 * The index is stored as the only argument. A caller that calls setArguments afterwards
	 * replaces this bundle.
	 */
	public static BookListFragment newInstance(int index) {
		BookListFragment bookListFragment = new BookListFragment();
		Bundle args = new Bundle();
		args.putInt("index", index);
		bookListFragment.setArguments(args);

		return bookListFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.genre_book_list, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		bookListView = (AbsListView) getView().findViewById(R.id.books_list);
		noFoundTextView = getView().findViewById(R.id.no_book_found_text);
		
		// The adapter receives the arguments as an intent, so the same extras that opened the
		// screen travel with it.
		bookListAdapter = new BookListAdapter(getActivity(), BaseActivity.fragmentArgumentsToIntent(getArguments()));
		// A preloaded list first drops the adapter's last item, then appends the given books.
		if(getArguments().containsKey("books")) {
			bookListAdapter.removeLastItem();
			bookListAdapter.addBooks(getArguments().<StoredBook>getParcelableArrayList("books"));
		} else {
			// The adapter receives scroll events only when no books were passed in.
			bookListView.setOnScrollListener(bookListAdapter);
		}
		
		Utils.setUniversalListViewAdapter(bookListView, bookListAdapter);
				
		bookListView.setOnItemClickListener(bookListAdapter);
		
		// The in-layout title appears only on big tablets that were given a "title". Elsewhere the
		// activity's own title is shown.
		if (getArguments().containsKey("title") && Utils.isBigTablet(getSherlockActivity())) {
			String title = getArguments().getString("title");
			
			TextView listTitleView = (TextView) getView().findViewById(R.id.book_list_title);
			listTitleView.setVisibility(View.VISIBLE);
			listTitleView.setText(title);
		}			
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The page receivers are registered only on e-ink devices, the same condition
		// BookListActivity uses for sending those broadcasts.
		if(Utils.isEinkDevice()) {
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mKeyCodePageDownReceiver, new IntentFilter("ru.calvovel.android.flybook.KEYCODE_PAGE_DOWN_ACTION"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mKeyCodePageUPReceiver, new IntentFilter("ru.calvovel.android.flybook.KEYCODE_PAGE_UP_ACTION"));
		}
		
		// One receiver is registered for both the bought and the free-book actions. A single
		// unregisterReceiver call in onPause removes both registrations.
		LocalBroadcastManager.getInstance(getSherlockActivity()).registerReceiver(bookBoughtBroadcastReceiver, new IntentFilter("bought_book"));
		LocalBroadcastManager.getInstance(getSherlockActivity()).registerReceiver(bookBoughtBroadcastReceiver, new IntentFilter("get_free_book"));
		LocalBroadcastManager.getInstance(getSherlockActivity()).registerReceiver(noBooksBroadcastReceiver, new IntentFilter("ru.calvovel.android.flybook.NO_FOUND"));
		
		IntentFilter intentFilter = new IntentFilter("update_user_books");
		intentFilter.addAction("remove_user_books");
		
		LocalBroadcastManager.getInstance(getSherlockActivity()).registerReceiver(updateUserBooksReceiver, intentFilter);
		
		// Rows are redrawn on every resume so that changes made on other screens show up.
		bookListAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void scrollViewUp() {
		bookListView.setSelection(0);		
	}
	
	@Override
	public void onPause() {		
		super.onPause();
		
		if(Utils.isEinkDevice()) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mKeyCodePageDownReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mKeyCodePageUPReceiver);
		}
		
		LocalBroadcastManager.getInstance(getSherlockActivity()).unregisterReceiver(bookBoughtBroadcastReceiver);
		LocalBroadcastManager.getInstance(getSherlockActivity()).unregisterReceiver(noBooksBroadcastReceiver);
		LocalBroadcastManager.getInstance(getSherlockActivity()).unregisterReceiver(updateUserBooksReceiver);
	}
	
	/**
	 * Page-key broadcasts move the list by one step through Utils, down for this receiver and up
	 * for the next.
	 */
	private BroadcastReceiver mKeyCodePageDownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Utils.scrollToNext(bookListView);
        }
    };
   
    private BroadcastReceiver mKeyCodePageUPReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Utils.scrollToPrevious(bookListView);
        }
    };
	
	private BroadcastReceiver bookBoughtBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The book is marked through the adapter that is currently set on the list view.
			StoredBook book = intent.getParcelableExtra("book");
			((BookListAdapter) bookListView.getAdapter()).markBookAsBought(book);
		}
	};
	
	private BroadcastReceiver noBooksBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The message replaces the list only when the adapter holds no rows and the view still
			// exists. A "not found" broadcast arriving after some books have loaded changes
			// nothing.
			if(bookListAdapter.getCount() == 0) {
			    if (getView() != null) {
			        noFoundTextView.setVisibility(View.VISIBLE);
			        bookListView.setVisibility(View.GONE);
			    }
			}
		}
	};
	
	/**
	 * Both "update_user_books" and "remove_user_books" only redraw the existing rows. No data is
	 * reloaded here.
	 */
	private BroadcastReceiver updateUserBooksReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			bookListAdapter.notifyDataSetChanged();
		}
	};
}
