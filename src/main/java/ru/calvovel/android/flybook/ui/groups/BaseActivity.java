/*
 * Gives each subclass screen one ActivityHelper, created in onCreate and then used for menu
 * building and item handling. Also offers static conversions between intent extras and fragment
 * argument bundles.
 */
package ru.calvovel.android.flybook.ui.groups;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import ru.calvovel.android.flybook.ui.utils.ActivityHelper;

/**
 * Superclass of the store screens: the action bar and the options menu (search, my books,
 * settings, home) come from {@link ActivityHelper}.
 */
public class BaseActivity extends SherlockFragmentActivity {

	private ActivityHelper helper;

	/**
	 * Builds an intent whose extras are the fragment arguments.
	 *
	 * @param arguments fragment arguments, may be null
	 * @return a new intent, without extras when arguments is null
	 */
	public static Intent fragmentArgumentsToIntent(Bundle arguments) {
		Intent intent = new Intent();
		if (arguments != null) {
			intent.putExtras(arguments);
		}
		return intent;
	}

	/**
	 * Builds fragment arguments from the intent extras.
	 *
	 * @param intent the intent
	 * @return a new Bundle on each call, empty when the intent has no extras
	 */
	public static Bundle intentToFragmentArguments(Intent intent) {
		Bundle arguments = new Bundle();
		if (intent != null && intent.getExtras() != null) {
			// Copies every extra into the new Bundle, so a fragment can be started with the same
			// arguments its activity received.
			arguments.putAll(intent.getExtras());
		}
		return arguments;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created right after super.onCreate, because the menu callbacks below rely on it being
		// non-null.
		helper = ActivityHelper.createInstance(this);
		helper.onCreate();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The helper inflates the menu but returns false, which would hide it.
		helper.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items the helper does not handle go on to the superclass.
		return helper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
}
