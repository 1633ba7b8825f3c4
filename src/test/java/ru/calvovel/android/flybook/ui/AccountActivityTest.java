/*
 * Exercises AccountActivity against the shared server. Helpers create and log in server users, or
 * create an automatic user from a device id stored in device_id.xml. They open the screen and edit
 * a row by clicking its value and typing into its EditText. An edit is committed by clicking the
 * main layout, after which the tests check the screen, the server and the locally stored user. The
 * merge, failed merge and registration tests start from an automatic user and use the screen's
 * login and registration buttons.
 */
package ru.calvovel.android.flybook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.tools.CreateAutoUserAsync;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

/** Job 9: the account screen: edit login and password, logout, register or merge an automatic account. */
public class AccountActivityTest extends HostedTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private AccountHelper account() {
        return AccountHelper.getInstance(ctx);
    }

    /**
     * Every user gets the password pw; the balance is set on the server when the user is created.
     */
    private void login(String name, double balance) {
        server().addUser(name, "pw", "", balance);
        account().login(ctx, name, "pw", "");
        settle();
    }

    private String loginAutoUser(String device) {
        // Each test writes its own device id before creating the automatic user, then reads the
        // new login back from Utils.getAutoLogin.
        ctx.getSharedPreferences("device_id.xml", 0).edit().putString("device_id", device).commit();
        new CreateAutoUserAsync(ctx, null).execute();
        settle();
        return Utils.getAutoLogin(ctx).getLogin();
    }

    private static AccountActivity open() {
        return Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    /** Taps a row's value, types into it; the next tap elsewhere ends the edit. */
    private static void edit(AccountActivity a, int row, String value) {
        View r = a.findViewById(row);
        // Clicking the value switches the row to its EditText; setting the text commits nothing
        // until another view is clicked.
        r.findViewById(R.id.account_info_value).performClick();
        ((EditText) r.findViewById(R.id.account_info_edit)).setText(value);
    }

    private static String value(AccountActivity a, int row) {
        return ((TextView) a.findViewById(row).findViewById(R.id.account_info_value)).getText().toString();
    }

    @Test
    public void editsLoginAndPassword() throws Exception {
        login("acct-edit", 7);
        AccountActivity a = open();
        assertEquals("acct-edit", value(a, R.id.account_login));
        assertEquals(View.VISIBLE, a.findViewById(R.id.logout_btn).getVisibility());

        edit(a, R.id.account_login, "acct-edit2");
        // Clicking the main layout ends the edit and sends the rename; the balance of 7 must
        // follow the user to the new login, both on the server and locally.
        a.findViewById(R.id.account_main_layout).performClick();
        settle();
        assertEquals("acct-edit2", value(a, R.id.account_login));
        assertEquals(7, server().getBalance("acct-edit2"), 0);
        assertEquals("acct-edit2", DbUtils.getUser().getLogin());

        edit(a, R.id.account_password, "pw2");
        a.findViewById(R.id.account_main_layout).performClick();
        settle();
        // The password row shows the hidden-password hint, never the password itself.
        assertEquals(ctx.getString(R.string.hidden_password_hint), value(a, R.id.account_password));
        // The new password is used against the server, and the locally stored password must then
        // read pw2.
        account().tryAuthenticate(ctx, "acct-edit2", "pw2");
        assertEquals("pw2", DbUtils.getUser().getPassword());
    }

    @Test
    public void passwordRowClosedEmptyKeepsThePassword() {
        login("acct-keep", 0);
        AccountActivity a = open();
        // Closing the row with an empty value must leave both the stored and the session password
        // at pw.
        edit(a, R.id.account_password, "");
        a.findViewById(R.id.account_main_layout).performClick();
        settle();
        assertEquals("pw", DbUtils.getUser().getPassword());
        assertEquals("pw", account().getSessionUser().getPassword());
    }

    @Test
    public void logsOut() {
        login("acct-logout", 0);
        AccountActivity a = open();
        a.findViewById(R.id.logout_btn).performClick();
        settle();
        // Logout clears the session and the stored user and finishes the screen.
        assertFalse(account().isAuthenticated());
        assertNull(DbUtils.getUser());
        assertTrue(a.isFinishing());
    }

    @Test
    public void mergesAutoUserIntoAccount() {
        String auto = loginAutoUser("dev-merge");
        // The automatic user holds 30 and the account 100, so a successful merge should leave 130
        // on the account.
        server().setBalance(auto, 30);
        server().addUser("acct-merge", "pw", "", 100);

        AccountActivity a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.account_manage_buttons).getVisibility());
        assertEquals(String.format(ctx.getString(R.string.login_temporary_account), auto),
                ((TextView) a.findViewById(R.id.temporary_account)).getText().toString());
        edit(a, R.id.account_login, "acct-merge");
        // With a wrong password the login-error toast appears and the automatic user stays in the
        // session.
        edit(a, R.id.account_password, "wrong");
        a.findViewById(R.id.account_login_button).performClick();
        settle();
        assertEquals(ctx.getString(R.string.login_exc), ShadowToast.getTextOfLatestToast());
        assertEquals(auto, account().getSessionUser().getLogin());

        a = open();
        edit(a, R.id.account_login, "acct-merge");
        edit(a, R.id.account_password, "pw");
        a.findViewById(R.id.account_login_button).performClick();
        settle();
        assertEquals(ctx.getString(R.string.login_merge_success), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertEquals("acct-merge", account().getSessionUser().getLogin());
        // 30 + 100 = 130: the automatic user's balance moves into the merged account.
        assertEquals(130, server().getBalance("acct-merge"), 0);
    }

    @Test
    public void failedMergeKeepsTheAutoUserSignedIn() {
        String auto = loginAutoUser("dev-merge-fail");
        AccountActivity a = open();
        // the temporary account itself: the login passes, the merge into itself is refused
        edit(a, R.id.account_login, auto);
        edit(a, R.id.account_password, Utils.getAutoLogin(ctx).getPassword());
        a.findViewById(R.id.account_login_button).performClick();
        settle();
        // The screen still finishes, and the automatic user stays signed in and stored.
        assertTrue(a.isFinishing());
        assertTrue(account().isAuthenticated());
        assertEquals(auto, DbUtils.getUser().getLogin());
    }

    @Test
    public void registersAutoUser() throws Exception {
        // a device with a memory card, where the app keeps the credentials it shares between installs
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        loginAutoUser("dev-register");
        AccountActivity a = open();
        // A login that is not a mail address is rejected on the spot, so the toast is checked
        // without settle().
        edit(a, R.id.account_login, "not-a-mail");
        edit(a, R.id.account_password, "pw3");
        a.findViewById(R.id.account_registration_button).performClick();
        assertEquals(ctx.getString(R.string.no_username), ShadowToast.getTextOfLatestToast());

        edit(a, R.id.account_login, "acct-reg@example.com");
        a.findViewById(R.id.account_registration_button).performClick();
        settle();
        // Successful registration starts AccountActivity again and stores the new login as the
        // local user.
        assertEquals(AccountActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("acct-reg@example.com", DbUtils.getUser().getLogin());
        account().tryAuthenticate(ctx, "acct-reg@example.com", "pw3");

        // the next start signs the registered account in again
        resetProcess();
        Robolectric.buildActivity(CatalogActivity.class).setup();
        settle();
        // After the restart, the catalog's start must sign the registered login in again.
        assertEquals("acct-reg@example.com", account().getSessionUser().getLogin());
    }
}
