/*
 * Shares action-bar setup and options-menu handling across SherlockFragmentActivity screens.
 * createInstance picks a phone or tablet helper once, and the activity then forwards onCreate,
 * onCreateOptionsMenu and onOptionsItemSelected to it. The helper holds the activity and uses it
 * for the action bar, the menu inflater and every navigation Intent. Menu items open the catalog,
 * search, my books, or settings or login. Each screen is launched with FLAG_ACTIVITY_CLEAR_TOP, so
 * an existing instance in the task is reused and the screens above it are closed, rather than a
 * new copy being stacked on top.
 */
package ru.calvovel.android.flybook.ui.utils;

import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.CatalogActivity;
import ru.calvovel.android.flybook.ui.LoginActivity;
import ru.calvovel.android.flybook.ui.MyBooksPagerActivity;
import ru.calvovel.android.flybook.ui.SettingsActivity;

/**
 * Common code for managing {@link SherlockFragmentActivity}s
 * Except `onCreateOptionsMenu` it should be called from `onCreate` and `onOptionsItemSelected` by user
 * @see com.actionbarsherlock.app.SherlockFragmentActivity
 */
public class ActivityHelper {

    /**
     * Owning activity, set once in the constructor and read by subclasses; it stays referenced for
     * as long as the helper lives.
     */
    protected SherlockFragmentActivity mActivity;

    /**
     * Create an instance of ActivityHelper
     * looks according to beeing run on tablet or phone
     * @see ru.calvovel.android.flybook.ui.utils.ActivityHelperTablet
     */
    public static ActivityHelper createInstance(SherlockFragmentActivity activity) {
        // The choice is fixed at creation. A big tablet gets the subclass, with its own home
        // behaviour and a hidden title; every other device gets this class.
        return Utils.isBigTablet(activity)
            ? new ActivityHelperTablet(activity)
            : new ActivityHelper(activity);
    }

    protected ActivityHelper(SherlockFragmentActivity activity) {
        mActivity = activity;
    }

    /**
     * Calls in `onCreate`
     */
    public void onCreate() {
        // The second argument is the mask, so only the title and home-as-up bits are changed and
        // both are turned on; other display options keep their current values.
        mActivity.getSupportActionBar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP,
                ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
    }

    /**
     * Call to create menu in Activity
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = mActivity.getSupportMenuInflater();
        // Inflates into the menu passed in, so the shared search, my books and settings items are
        // added alongside any items the activity adds itself.
        inflater.inflate(R.menu.actionbar_menu, menu);
        return false;
    }


    /**
     * Calls in `onOptionsItemSelected`
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // handle different behaviour in ActivityHelperTablet
                mActivity.startActivity(new Intent(mActivity, CatalogActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP));
                // home is still reported as not handled
                handled = false;
                break;
            case R.id.menu_main_search:
                mActivity.onSearchRequested();

                break;
            case R.id.menu_main_my_books:
                mActivity.startActivity(new Intent(mActivity, MyBooksPagerActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;

            case R.id.menu_main_settings:
                // Settings require an account, so a user who is not authenticated is sent to the
                // login screen instead.
                AccountHelper accountHelper = AccountHelper.getInstance(mActivity);
                if (accountHelper.isAuthenticated()) {
                    mActivity.startActivity(new Intent(mActivity, SettingsActivity.class)
                            .addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    mActivity.startActivity(new Intent(mActivity, LoginActivity.class)
                            .addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                break;
            default:
                // Unknown ids return false, leaving them for the activity's own handling.
                handled = false;
        }
        return handled;
    }
}
