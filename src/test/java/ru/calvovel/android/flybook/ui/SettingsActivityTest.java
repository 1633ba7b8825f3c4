/*
 * Exercises SettingsActivity, and the about and offer pages opened from LoginActivity, against the
 * hosted server. open() seeds a user with a balance, logs in, settles and only then builds the
 * activity, so the account rows are built with a live session. Each test picks the site through
 * PrefUtils before open(). Tests that change session flags build a new activity to see them. Rows
 * are tapped through the ListView adapter, the way a user reaches them, so a preference missing
 * from the list fails the test.
 */
package ru.calvovel.android.flybook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

/** Job 10: settings (balance, coupon, top-up, card and phone unbinding), about and offer pages. */
public class SettingsActivityTest extends HostedTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The order matters: the server user comes first, then the login and a settle, then the
     * activity, so the session is present when the activity is created.
     */
    private SettingsActivity open(String login, double balance) {
        server().addUser(login, "pw", "", balance);
        AccountHelper.getInstance(ctx).login(ctx, login, "pw", "");
        settle();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle();
        return a;
    }

    private static Preference pref(SettingsActivity a, int key) {
        // Preferences are found by the string resource that holds their key.
        return a.findPreference(a.getString(key));
    }

    /** Taps a row of the list as shown. */
    private static void click(SettingsActivity a, int key) {
        // Finds the row whose adapter item is the very same Preference object (identity, not
        // equals), so only preferences actually shown can be tapped. A missing row raises an
        // AssertionError naming its key.
        Preference p = pref(a, key);
        ListView list = a.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == p) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("row not shown: " + p.getKey());
    }

    private static String target(SettingsActivity a) {
        // Consumes the next started intent and returns its target class name. It throws
        // NullPointerException if nothing was started or the intent has no component.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsAccountAndRefreshesBalance() {
        PrefUtils.setSite(ctx, 1); // as the first start leaves it
        SettingsActivity a = open("set-balance", 50);
        assertEquals("set-balance", pref(a, R.string.settings_key_profile).getSummary());
        // Balance summaries are Russian text with whole rubles.
        assertEquals("Баланс: 50 руб.", pref(a, R.string.settings_key_balance).getSummary());

        // Only the server balance changes here; the summary updates only after the balance row is
        // tapped and the reply settles.
        server().setBalance("set-balance", 321.9);
        click(a, R.string.settings_key_balance);
        settle();
        // 321.9 is shown as 321: the fractional part is dropped, not rounded up.
        assertEquals("Баланс: 321 руб.", pref(a, R.string.settings_key_balance).getSummary());

        click(a, R.string.settings_key_top_up);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The top-up page opens in a browser through ACTION_VIEW, and its URL ends with the
        // current session id as the sid parameter.
        assertTrue(browser.getDataString().endsWith("?sid=" + AccountHelper.getInstance(ctx).getSessionUser().getSid()));
        click(a, R.string.settings_key_coupon);
        assertEquals(CouponActivity.class.getName(), target(a));
        click(a, R.string.settings_key_profile);
        assertEquals(AccountActivity.class.getName(), target(a));
    }

    @Test
    public void accountRowsOnlyOnTheMainSite() {
        PrefUtils.setSite(ctx, 2);
        SettingsActivity a = open("set-site", 0);
        // With site 2, the account category is expected to be empty.
        assertEquals(0, ((PreferenceCategory) pref(a, R.string.settings_key_account)).getPreferenceCount());
    }

    @Test
    public void unbindsCardAndPhone() {
        PrefUtils.setSite(ctx, 1); // as the first start leaves it
        PrefUtils.setBindCard(ctx, true);
        PrefUtils.setCardLastNum(ctx, "4242");
        PrefUtils.setBindPhoneNum(ctx, true);
        SettingsActivity a = open("set-unbind", 0);
        // The card is bound in prefs, but this user's session cannot rebill, so the card row is
        // disabled.
        assertFalse(pref(a, R.string.settings_key_card).isEnabled()); // the server allows no rebill for this user

        // canRebill is changed on the session, and a new activity is built so the rows are created
        // from the changed session.
        AccountHelper.getInstance(ctx).getSessionUser().setCanRebill(true);
        a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle();
        click(a, R.string.settings_key_card);
        settle();
        // Unbinding clears the bind flag, resets the stored last digits to an empty string and
        // disables the row.
        assertFalse(PrefUtils.getBindCard(ctx));
        assertEquals("", PrefUtils.getCardLastNum(ctx));
        assertFalse(pref(a, R.string.settings_key_card).isEnabled());

        // No settle follows this click, so unbinding the phone is expected to take effect within
        // the click itself.
        click(a, R.string.settings_key_phone);
        assertFalse(PrefUtils.getBindPhoneNum(ctx));
        assertFalse(pref(a, R.string.settings_key_phone).isEnabled());
    }

    @Test
    public void aboutAndOfferPagesFromLogin() {
        // No user is logged in; the about and offer links work from the login screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // The about page is loaded as data through loadDataWithBaseURL, and the test reads that
        // HTML back from the shadow WebView.
        String html = shadowOf((WebView) about.findViewById(R.id.about_litres)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains(Utils.getVersionName(ctx)));
        // Both placeholders must be replaced before loading; the version check above shows the
        // version name was filled in.
        assertFalse(html.contains("%version%") || html.contains("%subscription_info%"));

        login.findViewById(R.id.reg_offer).performClick();
        OfferActivity offer = Robolectric.buildActivity(OfferActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // The offer activity's content is a bare WebView, the first child of android.R.id.content.
        WebView page = (WebView) ((ViewGroup) offer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://pda.bookstore.example/pages/oferta/", shadowOf(page).getLastLoadedUrl());
        // The client returns true, meaning the page does not load it, for other hosts, and false
        // for the offer page itself. Only the offer page loads inside the WebView.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://elsewhere.example/"));
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://pda.bookstore.example/pages/oferta/"));
    }
}
