/*
 * Shows the books of one genre by hosting a CatalogFragment in the fragment_book_list container,
 * passing it the "genre" extra and a flag to list that genre's books. Payment results go through
 * an ordered chain of handlers, and on e-ink devices the page keys become local broadcasts.
 */
package ru.calvovel.android.flybook.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;

import ru.calvovel.android.catalit.client.entities.Genre;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.billing.IabHelper;
import ru.calvovel.android.flybook.ui.groups.BaseActivity;
import ru.calvovel.android.flybook.ui.tools.GoogleBuy;
import ru.calvovel.android.flybook.ui.tools.MobileTopUpAsync;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class GenreBookListActivity extends BaseActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.catalog);
		final ActionBar bar = getSupportActionBar();
		// The mask equals the flags, so only up navigation and the title are switched on and all
		// other display options keep their current state.
		bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE,
				ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		setTitle(getIntent().getStringExtra("title"));

		final Genre genre = getIntent().getParcelableExtra("genre");

		final Bundle bundle = new Bundle();
		bundle.putParcelable("genre", genre);
		bundle.putBoolean("is_show_genre_books", true);
		SherlockFragment details = CatalogFragment.newInstance(-1);
		details.setArguments(bundle);
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Replace swaps out any fragment already in the container, and the transaction is not
		// added to the back stack.
		ft.replace(R.id.fragment_book_list, details);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handlers are tried in order until one returns true; a result none of them claims goes to
		// the base class.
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

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
			// On e-ink devices the page keys are consumed on both press and release, but only the
			// press sends a broadcast, so one key press gives one page action. On other devices
			// PAGE_UP falls through into the PAGE_DOWN case, whose check also fails, so both keys
			// reach super.
			case KeyEvent.KEYCODE_PAGE_UP:
				if (Utils.isEinkDevice()) {
				if (event.getAction() == (KeyEvent.ACTION_DOWN)) {
					LocalBroadcastManager.getInstance(this).sendBroadcast(
						new Intent("ru.calvovel.android.flybook.KEYCODE_PAGE_UP_ACTION"));
				}
				return true;}
			case KeyEvent.KEYCODE_PAGE_DOWN:
				if (Utils.isEinkDevice()) {
				if (event.getAction() == (KeyEvent.ACTION_DOWN)) {
					LocalBroadcastManager.getInstance(this).sendBroadcast(
						new Intent("ru.calvovel.android.flybook.KEYCODE_PAGE_DOWN_ACTION"));
				}
				return true;}
		}
		return super.dispatchKeyEvent(event);
	}

}
