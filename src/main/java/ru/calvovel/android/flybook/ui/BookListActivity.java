/*
 * Hosts a single BookListFragment, built from this activity's intent. The activity also sets the
 * screen title and sends activity results through a chain of purchase handlers. On e-ink devices
 * it turns page keys into local broadcasts that the list fragment turns into scrolling.
 */
package ru.calvovel.android.flybook.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.actionbarsherlock.view.MenuItem;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.billing.IabHelper;
import ru.calvovel.android.flybook.ui.groups.BaseActivity;
import ru.calvovel.android.flybook.ui.tools.GoogleBuy;
import ru.calvovel.android.flybook.ui.tools.MobileTopUpAsync;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class BookListActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.plain_book_list);
		
		// The intent's extras, converted by intentToFragmentArguments, become the fragment's
		// arguments. This is how "books" and "title" reach BookListFragment.
		BookListFragment bookListFragment = BookListFragment.newInstance(0);
		bookListFragment.setArguments(intentToFragmentArguments(getIntent()));
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_plain_book_list, bookListFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
		
		if(Utils.isBigTablet(this)) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	protected void onResume() {
		super.onResume();
		
		// A "title" extra overrides the default store title.
		if(getIntent().hasExtra("title")) {
			setTitle(getIntent().getStringExtra("title"));
		} else {
			setTitle(R.string.store);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each handler is asked only if every earlier one declined, so the first that returns true
		// owns the result. Only when none claims the request code does the base class see it.
		boolean handled = IabHelper.getInstance(this).handleActivityResult(requestCode, resultCode, data);
		
		if (!handled) {			
			handled = GoogleBuy.handleActivityResult(this, requestCode);
		}

		if (!handled) {			
			handled = MobileTopUpAsync.handleActivityResult(this, requestCode, data);
		}
		
		if (!handled) {			
			handled = PurchaseSmsActivity.handleActivityResult(this, requestCode, data);
		}
		
		if (!handled) {			
			handled = PurchaseCreditCardActivity.handleActivityResult(this, requestCode, data);
		}
		
		if(!handled) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
        // Home finishes the activity. True is returned for every item, so every selection counts
        // as handled here.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
	        case KeyEvent.KEYCODE_PAGE_UP:
	        	if(Utils.isEinkDevice()) {
	        		// Only ACTION_DOWN sends a broadcast, so one press scrolls once. ACTION_UP is
	        		// still consumed by returning true. Non-e-ink devices fall through to the
	        		// default handling.
	        		if(event.getAction() == KeyEvent.ACTION_DOWN) {
	        			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ru.calvovel.android.flybook.KEYCODE_PAGE_UP_ACTION"));        		        			
	        		}
	    			return true;
	        	} 
	    		break;
	    		
	        case KeyEvent.KEYCODE_PAGE_DOWN:
	        	if(Utils.isEinkDevice()) {
	        		if(event.getAction() == KeyEvent.ACTION_DOWN) {
	        			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ru.calvovel.android.flybook.KEYCODE_PAGE_DOWN_ACTION"));
	        		}
	        		return true;
	        	} 
				break;
	    }
		
		return super.dispatchKeyEvent(event);
	}
	
}
