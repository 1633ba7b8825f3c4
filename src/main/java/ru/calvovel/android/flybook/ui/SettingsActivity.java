/*
 * Builds the settings screen from an XML preference resource and fills in the account entries: the
 * profile login, the balance, a subscription line, a link to top up the account, and options to
 * unbind a card or a phone. onCreate looks up the preference widgets once, stores them in fields
 * and attaches click listeners, then each setter fills in a summary or disables its entry.
 * onResume later uses the same stored fields to show or hide the whole account group, so it
 * depends on onCreate having run first. The balance refresh and the card purge run as background
 * tasks and report back through listener callbacks.
 */
package ru.calvovel.android.flybook.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.tools.PurgeRebillsAsync;
import ru.calvovel.android.flybook.ui.tools.UpdateUserBalanceAsync;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class SettingsActivity extends SherlockPreferenceActivity {
    /**
     * Only the prefix of the top-up page address; the session id is appended when the entry is
     * clicked, and the result is opened with ACTION_VIEW.
     */
    private static final String SITE_MONEY_URL = "https://pda.calvovel.ru/pages/"
            + "put_money_on_account/?sid=";

    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * These references are kept because displayAccountSettings removes and re-adds the same
     * objects, and a removed preference can no longer be found through the screen's hierarchy.
     */
    private Preference preferenceBalance;
    private Preference preferenceCoupon;
    private Preference preferenceTopUp;
    private Preference preferenceCard;
    private Preference preferencePhone;

    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that it applies to the views created from
        // then on.
        if (Utils.isEinkDevice())
            setTheme(R.style.EinkLitresTheme);

        super.onCreate(savedInstanceState);

        final AccountHelper helper = AccountHelper.getInstance(this);
        if (!helper.isAuthenticated()) {
            finish();
        }

        context = this;

        // Phones are locked to portrait, while tablets may rotate.
        if (!Utils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The second argument is a mask, so only the home-as-up and show-title flags change and
        // both are turned on; big tablets then switch the title off again.
        getSupportActionBar().setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE,
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        if (Utils.isBigTablet(this)) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        setTitle(R.string.settings);
        addPreferencesFromResource(R.xml.main_settings);

        // get preference widgets
        preferenceBalance = findPreference(getString(R.string.settings_key_balance));
        preferenceCoupon = findPreference(getString(R.string.settings_key_coupon));

        preferenceTopUp = findPreference(getString(R.string.settings_key_top_up));
        preferenceCard = findPreference(getString(R.string.settings_key_card));
        preferencePhone = findPreference(getString(R.string.settings_key_phone));

        // The session id is read when the entry is clicked, not here, so the link uses whichever
        // session is current at that moment.
        preferenceTopUp
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pref) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(SITE_MONEY_URL
                                        + AccountHelper.getInstance(context).getSessionUser().getSid()));
                        startActivity(intent);

                        return true;
                    }
                });

        final Preference profilePref = findPreference(getString(R.string.
                settings_key_profile));
        profilePref.setSummary(helper.getSessionUser().getLogin());

        // Each of these setters uses the preference fields assigned above, so they must run after
        // the lookups.
        setBalance();
        setSubscription();
        setPhoneBind();
        setCardBind();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics start and stop are paired with onStart and onStop, so each visible period of
        // the screen is counted once.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final AccountHelper helper = AccountHelper.getInstance(this);
        if (!helper.isAuthenticated()) {
            finish();
        }

        // account settings are shown only for site 1
        boolean hasUser = true;
        // This check is repeated on every resume, so a change of site made elsewhere shows up on
        // return; for example, site 2 sets hasUser to false and all five account entries are
        // removed.
        int site = PrefUtils.getSite(this);
        if (1 != site) {
            hasUser = false;
        }

        displayAccountSettings(hasUser);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button acts like back here, because onCreate enabled home-as-up.
        if (android.R.id.home == item.getItemId()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setBalanceSummary() {
        // The cast drops any fractional part of the balance, so 150.75 would appear as "<label>
        // 150 <currency>".
        final String balanceSummary = new StringBuilder()
                .append(getString(R.string.settings_balance_sum))
                .append(" ")
                .append((int) AccountHelper.getInstance(this)
                        .getSessionUser()
                        .getBalance()).append(" ")
                .append(getString(R.string.ruble))
                .toString();
        preferenceBalance.setSummary(balanceSummary);
    }

    /**
     * The summary is first filled from the session user already held in memory; a click then runs
     * the update task and, on success, rebuilds the summary from the session user again.
     */
    private void setBalance() {
        setBalanceSummary();

        preferenceBalance
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pref) {
                        // The last argument makes the dialog cancelable, but cancelling it only
                        // hides it and does not stop the update task.
                        final ProgressDialog progressDialog = ProgressDialog.show(context,
                                getString(R.string.updating_balance),
                                getString(R.string.loading), true, true);
                        final UpdateUserBalanceAsync statusAsync
                                = new UpdateUserBalanceAsync(context,
                                new UpdateUserBalanceAsync.OnUpdateCompleteListener() {
                                    @Override
                                    public void onSuccess() {
                                        progressDialog.dismiss();
                                        setBalanceSummary();
                                    }

                                    @Override
                                    public void onFail(Exception exception) {
                                        progressDialog.dismiss();
                                        Toast.makeText(context, exception.getMessage(),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });

                        statusAsync.execute();
                        return true;
                    }
                });

    }

    private void setSubscription() {
        final Preference subscriptionPref = findPreference(getString(R.string.
                settings_key_subscription));

        // Index 0 holds the amount to show and index 1 the user id it belongs to; the comparison
        // is done on strings, so user id 42 matches only "42".
        String[] subscriptionInfo = Utils.getSubscriptionInfo();
        boolean isSubscriptionUser;

        final AccountHelper helper = AccountHelper.getInstance(this);
        String userId = String.valueOf(helper.getSessionUser().getUserId());
        isSubscriptionUser = subscriptionInfo != null && userId.equals(subscriptionInfo[1]);

        // A match formats the amount into the summary; a null result or another user's id removes
        // the entry from the user category.
        if (isSubscriptionUser) {
            String subscription = String.format(getString(R
                            .string.settings_subscription_sum),
                    subscriptionInfo[0]);

            subscriptionPref.setSummary(subscription);
        } else {
            final PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(
                    getString(R.string.
                            settings_key_user));
            // Nothing adds this entry back later, so it stays hidden for as long as this activity
            // instance exists.
            preferenceCategory.removePreference(subscriptionPref);
        }
    }

    /**
     * Sets card bind.
     */
    private void setCardBind() {
        // The card entry is clickable only when a card is bound locally and the session user can
        // rebill; in every other case it is disabled.
        boolean isBinded = PrefUtils.getBindCard(context);

        final AccountHelper helper = AccountHelper.getInstance(context);
        boolean canUnbind = helper.getSessionUser().isCanRebill();

        if (canUnbind && isBinded) {
            preferenceCard.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // This four-argument form of show gives a dialog that the user cannot cancel,
                    // so the screen stays blocked until the purge reports back.
                    final ProgressDialog progressDialog = ProgressDialog.show(context, null,
                            getString(R.string.loading), true);

                    final PurgeRebillsAsync purgeRebillsAsync = new PurgeRebillsAsync(context,
                            new PurgeRebillsAsync.OnPurgeCompleteListener() {
                                @Override
                                public void onSuccess() {
                                    progressDialog.dismiss();
                                    // On success, both the bound flag and the stored last digits
                                    // are cleared, and the entry is disabled to prevent a second
                                    // purge.
                                    PrefUtils.setBindCard(context, false);
                                    PrefUtils.setCardLastNum(context, "");
                                    preferenceCard.setEnabled(false);
                                }

                                @Override
                                public void onFail(Exception exception) {
                                    // On failure, the local state is left as it was, so the entry
                                    // stays enabled and the user can try again.
                                    progressDialog.dismiss();
                                    Toast.makeText(context, exception.getMessage(),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                    purgeRebillsAsync.execute();

                    return true;
                }
            });
        } else {
            preferenceCard.setEnabled(false);
        }
    }

    /**
     * Sets phone bind preference
     */
    private void setPhoneBind() {
        // Unbinding the phone only clears the local flag and disables the entry; this code makes
        // no network call.
        boolean isBinded = PrefUtils.getBindPhoneNum(context);
        if (isBinded) {
            preferencePhone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    PrefUtils.setBindPhoneNum(context, false);
                    preferencePhone.setEnabled(false);
                    return true;
                }
            });
        } else {
            preferencePhone.setEnabled(false);
        }
    }

    /**
     * Shows/hides settings of user account
     *
     * @param display Flag (true - to show preferences, false otherwise)
     */
    private void displayAccountSettings(boolean display) {
        // Both branches act on the field references, so the entries found in onCreate are the ones
        // that are added or removed here.
        final PreferenceCategory preferenceCategory
                = (PreferenceCategory) findPreference(getString(R.string.settings_key_account));
        if (display) {
            preferenceCategory.addPreference(preferenceBalance);
            preferenceCategory.addPreference(preferenceCoupon);
            preferenceCategory.addPreference(preferenceTopUp);
            preferenceCategory.addPreference(preferenceCard);
            preferenceCategory.addPreference(preferencePhone);
        } else {
            preferenceCategory.removePreference(preferenceBalance);
            preferenceCategory.removePreference(preferenceCoupon);
            preferenceCategory.removePreference(preferenceTopUp);
            preferenceCategory.removePreference(preferenceCard);
            preferenceCategory.removePreference(preferencePhone);
        }
    }
}
