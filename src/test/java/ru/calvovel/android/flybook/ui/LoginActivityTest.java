/*
 * Exercises LoginActivity and the automatic sign-in against the hosted server. Input checks answer
 * with toasts before any request. Server refusals answer with alerts: wrong password, busy email
 * and unknown recovery mail. Success finishes the screen with RESULT_OK and puts the user in both
 * the session and the database. The automatic login comes from the device, so tests set the stored
 * device_id or ANDROID_ID to get a distinct one. They then check that starting CatalogActivity
 * signs that login in, or opens LoginActivity with it when the server already holds it under
 * another password.
 */
package ru.calvovel.android.flybook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

/** Job 8: login, registration, auto user, password recovery (issue 9 item 1). */
public class LoginActivityTest extends HostedTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh screen and fills both fields without pressing anything; the caller chooses
     * the button.
     */
    private LoginActivity open(String login, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.edit_enter_login)).setText(login);
        ((EditText) a.findViewById(R.id.edit_enter_password)).setText(password);
        return a;
    }

    /**
     * Gives the message of the latest alert, which this screen uses for server errors, unlike the
     * toasts it shows for input errors.
     */
    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void logsInFromTheScreen() {
        server().addUser("login1@example.com", "pw1", "login1@example.com", 10);
        LoginActivity a = open("login1@example.com", "pw1");
        a.findViewById(R.id.button_enter_login).performClick();
        settle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("login1@example.com", AccountHelper.getInstance(ctx).getSessionUser().getLogin());
        assertEquals("login1@example.com", DbUtils.getUser().getLogin());
    }

    @Test
    public void rejectsBadInputAndWrongPassword() {
        // An empty password is caught before any request: only a toast appears, so no settle is
        // needed.
        LoginActivity a = open("reader", "");
        a.findViewById(R.id.button_enter_login).performClick();
        assertEquals(ctx.getString(R.string.password_not_specify_exc), ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.edit_enter_password)).setText("wrong");
        a.findViewById(R.id.button_enter_login).performClick();
        // This attempt reaches the server and is refused; the screen stays open and nobody is
        // signed in.
        settle();
        assertEquals(ctx.getString(R.string.login_exc), alertMessage());
        assertFalse(a.isFinishing());
        assertFalse(AccountHelper.getInstance(ctx).isAuthenticated());

        // both fields empty: the device's automatic login is tried
        a = open("", "");
        a.findViewById(R.id.button_enter_login).performClick();
        settle();
        // The automatic login is written into the login field, which is what is checked here.
        assertEquals(Utils.getAutoLogin(ctx).getLogin(), ((TextView) a.findViewById(R.id.edit_enter_login)).getText().toString());
    }

    @Test
    public void registersAndLogsIn() {
        // no-mail is not an email address, so registration is refused by a toast before any
        // request.
        LoginActivity a = open("no-mail", "pw");
        a.findViewById(R.id.button_registration).performClick();
        assertEquals(ctx.getString(R.string.no_username), ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.edit_enter_login)).setText("reader@example.com");
        a.findViewById(R.id.button_registration).performClick();
        settle();
        assertEquals(ctx.getString(R.string.email_busy), alertMessage());

        ((EditText) a.findViewById(R.id.edit_enter_login)).setText("newcomer@example.com");
        a.findViewById(R.id.button_registration).performClick();
        settle();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("newcomer@example.com", AccountHelper.getInstance(ctx).getSessionUser().getLogin());
        // A newly registered user starts with a balance of 0 on the server.
        assertEquals(0.0, server().getBalance("newcomer@example.com"), 0);
    }

    @Test
    public void recoversPasswordFromTheLoginScreen() {
        LoginActivity a = open("", "");
        // The recovery form is a plain dialog; its button sends the address typed into it.
        a.findViewById(R.id.pass_recover).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.pass_recover_mail_edit)).setText("poor@example.com");
        form.findViewById(R.id.pass_recover_button).performClick();
        settle();
        assertEquals(ctx.getString(R.string.pass_recover_success), ShadowToast.getTextOfLatestToast());
        // The server records the request for a known address; an unknown one gets the no_such_mail
        // alert below.
        assertTrue(server().getRecoveryMails().contains("poor@example.com"));

        a.findViewById(R.id.pass_recover).performClick();
        form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.pass_recover_mail_edit)).setText("nobody@example.com");
        form.findViewById(R.id.pass_recover_button).performClick();
        settle();
        assertEquals(ctx.getString(R.string.no_such_mail_exc), alertMessage());
    }

    /** The app's start signs a new device in with an automatic account it registers on the server. */
    @Test
    public void startCreatesAutoUser() {
        // A fixed device_id fixes the automatic login, so getAutoLogin gives the same value again
        // for the asserts.
        ctx.getSharedPreferences("device_id.xml", 0).edit().putString("device_id", "dev-auto-1").commit();
        Robolectric.buildActivity(CatalogActivity.class).setup();
        settle();
        String auto = Utils.getAutoLogin(ctx).getLogin();
        assertEquals(auto, AccountHelper.getInstance(ctx).getSessionUser().getLogin());
        assertEquals(auto, DbUtils.getUser().getLogin());
    }

    /** Devices that report the platform's placeholder MAC address, as the host does, get their own automatic logins (issue 17). */
    @Test
    public void placeholderMacDevicesGetTheirOwnAutoLogin() {
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "1111aaaa2222bbbb");
        String first = Utils.getAutoLogin(ctx).getLogin();
        // The device_id preferences are cleared between the two ANDROID_ID values, so the second
        // call works from the new ANDROID_ID.
        ctx.getSharedPreferences("device_id.xml", 0).edit().clear().commit();
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "3333cccc4444dddd");
        assertNotEquals(first, Utils.getAutoLogin(ctx).getLogin());
    }

    /** An automatic login taken on the server with another password sends the user to the login screen. */
    @Test
    public void autoUserWithForeignPasswordOpensLogin() {
        ctx.getSharedPreferences("device_id.xml", 0).edit().putString("device_id", "dev-auto-2").commit();
        String auto = Utils.getAutoLogin(ctx).getLogin();
        // The automatic login is put on the server first with a different password, so the app's
        // sign-in with it fails.
        server().addUser(auto, "other", "", 0);
        CatalogActivity a = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        settle();
        assertEquals(ctx.getString(R.string.unknown_autologin_passwd), ShadowToast.getTextOfLatestToast());
        // Started intents are taken in order until the LoginActivity one, since others may come
        // first; if none matches, next ends up null.
        Intent next = shadowOf(a.getApplication()).getNextStartedActivity();
        while (next != null && !LoginActivity.class.getName().equals(next.getComponent().getClassName()))
            next = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(auto, next.getStringExtra("autologin"));
        // The failed automatic sign-in leaves no session user.
        assertNull(AccountHelper.getInstance(ctx).getSessionUser());
    }
}
