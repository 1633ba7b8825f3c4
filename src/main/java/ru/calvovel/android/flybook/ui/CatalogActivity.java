/*
 * Runs the store catalog screen: it stacks catalog fragments (plus a genres pane on big tablets)
 * in the back stack and keeps the action bar title and up button matched to the level shown. On
 * start it sets up in-app billing; the setup callback picks a catalog site if none is chosen, then
 * logs in a stored, shared or newly auto-created user, and a fresh auto user may get a coupon.
 * Intents carrying a "command" extra are passed on to RedirectorActivity. A changed site
 * preference or a "subscription_expired" local broadcast restarts the activity with "command"
 * removed. Activity results go to each payment handler in turn.
 */
package ru.calvovel.android.flybook.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.appsflyer.AppsFlyerLib;
import com.seldalor.litres_data_saver.LitresDataSaver;

import java.util.ArrayList;

import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.catalit.client.entities.Genre;
import ru.calvovel.android.catalit.client.entities.SessionUser;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.LitresApp;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.billing.IabHelper;
import ru.calvovel.android.flybook.billing.IabResult;
import ru.calvovel.android.flybook.client.entitys.RobotHost;
import ru.calvovel.android.flybook.client.entitys.StoredUser;
import ru.calvovel.android.flybook.client.entitys.UserLogin;
import ru.calvovel.android.flybook.client.entitys.UserSubscription;
import ru.calvovel.android.flybook.gcm.GCMHelper;
import ru.calvovel.android.flybook.gcm.RedirectorActivity;
import ru.calvovel.android.flybook.ui.dialogs.SubscriptionGreetingActivity;
import ru.calvovel.android.flybook.ui.groups.BaseActivity;
import ru.calvovel.android.flybook.ui.tools.ActivateCouponAsync;
import ru.calvovel.android.flybook.ui.tools.CreateAutoUserAsync;
import ru.calvovel.android.flybook.ui.tools.GoogleBuy;
import ru.calvovel.android.flybook.ui.tools.MobileTopUpAsync;
import ru.calvovel.android.flybook.ui.tools.SetupCatalog;
import ru.calvovel.android.flybook.ui.tools.SubscriptionGuardian;
import ru.calvovel.android.flybook.ui.utils.AppRater;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;
import ru.calvovel.android.flybook.updater.UpdateApplicationHelper;

/**
 * Genre taps in GenresFragment arrive through onGenreSelect, which pushes one more catalog level
 * on top of the current one.
 */
public class CatalogActivity extends BaseActivity implements GenresFragment.OnGenreSelectListener {
    private static final String TAG = CatalogActivity.class.getSimpleName();
    private static final String TOP_STATE_NAME = "top_state";
    private static final String APPS_FLYER_ID = "YOUR_APPSFLYER_KEY";


    /**
     * True while the top-level catalog, whose fragment has no "title" argument, is shown; back and
     * up finish the activity only in that state and otherwise pop to the top level.
     */
    private boolean isMainPage = true;
    /**
     * Site preference read at creation; onResume compares it with the current preference to detect
     * a switch, 0 makes the billing callback run SetupCatalog, and push registration happens only
     * when it is above 0.
     */
    private int currentSite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.catalog);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle(R.string.store);

        currentSite = PrefUtils.getSite(this);
        initBilling(this);

        // Top-level state: null genres and title give the fragment empty arguments. This
        // transaction is the only one named TOP_STATE_NAME, so goBack can always pop back to it.
        // A recreated screen keeps its restored fragments; their "title" tells the page, as in goBack.
        if (savedInstanceState == null) {
            replaceFragments(null, null, true);
        } else {
            String title = getSupportFragmentManager().findFragmentById(R.id.fragment_book_list).getArguments().getString("title");
            isMainPage = title == null;
            actionBar.setDisplayHomeAsUpEnabled(!isMainPage);
            if (title != null && title.length() > 0)
                actionBar.setTitle(title);
        }
        // A recreated screen has forwarded its command already.
        if (savedInstanceState == null) {
            startCommandActivity(getIntent());
        }
        // The result gates the update check below, which runs only when rate returns false.
        boolean rateDialogShowed = AppRater.rate(this);

        // Tracking and the update check run on first creation only, not again when the activity is
        // recreated.
        if (savedInstanceState == null) {
            AppsFlyerLib.setAppsFlyerKey(APPS_FLYER_ID);
            AppsFlyerLib.setAppId("ru.calvovel.android.flybook");
            AppsFlyerLib.setCurrencyCode("RUB");
            AppsFlyerLib.sendTracking(this);

            if (!rateDialogShowed && Utils.isUpdaterEnabled()) {
                UpdateApplicationHelper.checkForUpdates(this);
            }
        }

        if (currentSite > 0) {
            GCMHelper.getInstance(getApplicationContext())
                    .register();
        }
    }

    /**
     * On e-ink devices the page keys are consumed here and each press becomes one local broadcast,
     * sent on ACTION_DOWN; ACTION_UP is also consumed so no view sees half a press. On other
     * devices the keys fall through to default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_PAGE_UP:
                if (Utils.isEinkDevice()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ru.calvovel.android.flybook.KEYCODE_PAGE_UP_ACTION"));
                    }
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                if (Utils.isEinkDevice()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ru.calvovel.android.flybook.KEYCODE_PAGE_DOWN_ACTION"));
                    }
                    return true;
                }
                break;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: a site of 1 at creation and 2 now resets the cached genres and restarts with
        // the same intent minus "command", so a command already forwarded is not started a second
        // time.
        int site = PrefUtils.getSite(this);
        if (currentSite != site) {
            LitresApp.resetGenres();
            Intent intent = getIntent();
            intent.removeExtra("command");
            finish();
            startActivity(intent);
        }

        // Registered only while resumed and unregistered in onPause, so an expiry broadcast sent
        // while paused is not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(subscriptionChangeReceiver, new IntentFilter("subscription_expired"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(subscriptionChangeReceiver);
    }

    /**
     * Restarts the screen the same way as a site change, so the catalog is rebuilt for the changed
     * subscription.
     */
    private BroadcastReceiver subscriptionChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent currentIntent = getIntent();
            currentIntent.removeExtra("command");
            finish();
            startActivity(currentIntent);
        }
    };

    /**
     * Up acts only below the top level; true is returned for every item, including those passed on
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!isMainPage) {
                    goBack();
                }
                break;
            default:
                    super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * The handlers are tried in fixed order and the first that returns true ends the chain; the
     * superclass sees the result only when none of them claims it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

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

        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Without a setIntent call, getIntent keeps returning the intent the activity was created
     * with, so a later restart does not reuse this one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        startCommandActivity(intent);
    }

    /**
     * Below the top level, back returns straight to the top level in one step, not to the previous
     * level.
     */
    @Override
    public void onBackPressed() {
        if (isMainPage) {
            finish();
        } else {
            goBack();
        }
    }

    @Override
    public void onGenreSelect(ArrayList<Genre> genres, String title) {
        isMainPage = false;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(title);
        replaceFragments(genres, title, false);

    }

    /**
     * Flag 0 pops every entry above the one named TOP_STATE_NAME and keeps that entry. The
     * immediate pop lets findFragmentById see the fragment that is shown afterwards, and the title
     * is read from that fragment rather than assumed.
     */
    private void goBack() {
        getSupportFragmentManager().popBackStackImmediate(TOP_STATE_NAME, 0);
        String title = getSupportFragmentManager().findFragmentById(R.id.fragment_book_list).getArguments().getString("title");
        isMainPage = title == null;
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(!isMainPage);
        if (title != null && title.length() > 0) {
            actionBar.setTitle(title);
        } else {
            actionBar.setTitle(R.string.store);
        }
    }

    /**
     * Builds one argument bundle shared by both fragments. Two genres such as [A, B] go under
     * "childs"; one genre [A] goes under "genre" with is_show_genre_books; null or an empty list
     * adds no genre keys. The top-level call, with null genres and title, leaves the bundle empty,
     * which CatalogFragment reads as the main page.
     */
    private void replaceFragments(ArrayList<Genre> genres, String title, boolean isTopState) {
        Bundle genreBundle = new Bundle();

        if (genres != null && genres.size() > 1) {
            genreBundle.putParcelableArrayList("childs", genres);
        }
        else if (genres != null && genres.size() == 1) {
            Genre genre = genres.get(0);
            genreBundle.putBoolean("is_show_genre_books", true);
            genreBundle.putParcelable("genre", genre);
        }
        if (title != null) {
            genreBundle.putString("title", title);
        }

        // setArguments replaces the bundle newInstance made, so getShownIndex on this fragment
        // gives its default of -1.
        CatalogFragment catalogFragment = CatalogFragment.newInstance(-1);
        catalogFragment.setArguments(genreBundle);

        String backStackName = null;
        // On big tablets each level pushes two entries, the unnamed genres one first. The
        // top-level named entry then sits above its genres entry, so popping to it keeps both
        // top-level panes.
        if (Utils.isBigTablet(this)) {
            GenresFragment genresFragment = new GenresFragment();
            genresFragment.setArguments(genreBundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_genres, genresFragment);
            transaction.addToBackStack(backStackName);
            transaction.commit();
        }

        // Only the top-level catalog transaction is named; deeper levels add unnamed entries that
        // goBack removes all at once.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_book_list, catalogFragment);
            transaction.addToBackStack(isTopState ? TOP_STATE_NAME : backStackName);
        transaction.commit();

    }

    /**
     * The inner intent is read from start_bundle/start_intent, so an intent with "command" must
     * carry both. The class loader is set before the extras are read so its parcelable extras can
     * be unpacked, and the command is copied onto the redirected intent.
     */
    private void startCommandActivity(Intent intent) {
        String command = intent.getStringExtra("command");
        if (command != null) {
            Intent startIntent = intent.getBundleExtra("start_bundle").getParcelable("start_intent");
            startIntent.setExtrasClassLoader(getClassLoader());
            startIntent.setClass(this, RedirectorActivity.class);
            startIntent.putExtra("command", intent.getStringExtra("command"));
            startActivity(startIntent);
        }
    }

    /**
     * Runs once billing setup finishes, whether or not it succeeded; a failed setup is only logged
     * and the site and login steps still run.
     */
    private static class IabSetupListener implements IabHelper.OnIabSetupFinishedListener {
        private Context context;

        private IabSetupListener(Context context) {
            this.context = context;
        }

        @Override
        public void onIabSetupFinished(IabResult result) {
            if (!result.isSuccess()) {
                LogDog.logDebug(TAG, "Problem setting up In-app Billing: " + result);
            }

            if (PrefUtils.getSite(context) == 0) {
                SetupCatalog.setup(context);
            }


            // A Senkatel device with no stored user and no activated subscription tries the shared
            // login and then auto-creation, both with the coupon listener. Any other device logs
            // in a stored user with the credentials from compareDbUser. With no stored user it
            // tries the shared login and then auto-creation, with no listener.
            StoredUser dbUser = DbUtils.getUser();
            boolean isDbUserEmpty = dbUser == null;
            if (Utils.isSenkatelDevice() && isDbUserEmpty && !Utils.isSubscriptionActivated()) {
                AutoUserCreatedListener userCreatedListener = new AutoUserCreatedListener(context);
                // A false result from loginAsSharedUser leads to creating an automatic user
                // instead.
                if (!AccountHelper.loginAsSharedUser(context, userCreatedListener)) {
                    new CreateAutoUserAsync(context, userCreatedListener)
                            .execute();
                }
            } else {
                if (!isDbUserEmpty) {
                    UserLogin compare = AccountHelper.compareDbUser(dbUser);
                    AccountHelper.getInstance(context).login(context, compare.getLogin(), compare.getPassword(),
                            compare.getSid());
                } else if (!AccountHelper.loginAsSharedUser(context, null)) {
                    new CreateAutoUserAsync(context, null).execute();
                }
            }
        }
    }

    /**
     * Static, so it can be started with any context; an IllegalStateException from startSetup is
     * caught and printed only in debug mode, so the screen still opens.
     */
    public static void initBilling(Context context) {
        RobotHost.updateHost();

        try {
            IabHelper.getInstance(context).startSetup(new IabSetupListener(context));
        } catch (IllegalStateException e) {
            if (LogDog.isDebug()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called after an automatic user is made: subscription 0 starts coupon activation, and any
     * other value is stored as the active subscription.
     */
    static class AutoUserCreatedListener implements CreateAutoUserAsync.OnCreateAutoUserFinishedListener {

        private static final String COUPON_CODE = "YOUR_COUPON_CODE";

        Context context;

        private AutoUserCreatedListener(Context context) {
            this.context = context;
        }

        @Override
        public void onCreateAutoUserFinished() {
            final SessionUser sessionUser = AccountHelper.getInstance(context).getSessionUser();
            if (sessionUser.getSubscription() == 0) {
                ActivateCouponAsync task = new ActivateCouponAsync(context, sessionUser.getSid(), COUPON_CODE,
                        new ActivateCouponAsync.OnCouponActivationListener() {
                            @Override
                            public void onSuccess() {
                                // After a successful coupon the greeting is shown, and the stored
                                // user is logged out and in again with the stored credentials so
                                // that the session picks up the new subscription.
                                context.startActivity(new Intent(context, SubscriptionGreetingActivity.class));
                                final StoredUser user = DbUtils.getUser();
                                AccountHelper.getInstance(context).logout();
                                AccountHelper.getInstance(context)
                                             .login(context, user.getLogin(), user.getPassword(), user.getSid());
                            }
                        });
                task.execute();
            } else {
                // The session's subscription value is stored in preferences, also passed to
                // LitresDataSaver as the activation date along with the user id, and the expiry
                // timer is started from the subscription's time.
                final UserSubscription subscription = new UserSubscription(sessionUser.getUserId()
                                                                                      .intValue(), sessionUser.getSubscription());
                PrefUtils.setSubscription(context, subscription);
                LitresDataSaver.setActivationDate(String.valueOf(sessionUser.getSubscription()));
                LitresDataSaver.setAccountID(String.valueOf(sessionUser.getUserId()));
                SubscriptionGuardian.startSubscriptionTimer(context, subscription.getTime());
            }
        }
    }

}
