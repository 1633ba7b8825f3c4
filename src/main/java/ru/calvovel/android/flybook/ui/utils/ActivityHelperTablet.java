/*
 * Tablet variant of the helper: it also hides the action-bar title and gives the home button its
 * own handling, while other menu items fall through to the phone logic.
 */
package ru.calvovel.android.flybook.ui.utils;

import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import ru.calvovel.android.flybook.LitresApp;
import ru.calvovel.android.flybook.ui.CatalogActivity;

/**
 * Calls in onCreate and onOptionsItemSelected
 */
public class ActivityHelperTablet extends ActivityHelper {

    protected ActivityHelperTablet(SherlockFragmentActivity activity) {
        super(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run after super.onCreate, which turns the title bit on; this call switches it back
        // off.
        mActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Called before the catalog is opened. Unlike the phone helper, home is reported
                // as handled here.
                LitresApp.getGenres();
                mActivity.startActivity(new Intent(mActivity, CatalogActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            default:
                // Search, my books and settings still run through the parent helper's switch.
                super.onOptionsItemSelected(item);
                handled = false;
        }
        return handled;
    }
}
