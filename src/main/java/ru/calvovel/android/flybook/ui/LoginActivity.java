/*
 * A sign-in screen that also offers registration, password recovery, the offer page and the about
 * page. Sign-in is handed to AccountHelper, and its outcome returns as a local
 * "ru.calvovel.android.flybook.login" broadcast. That broadcast's "status" and "message" extras
 * decide between finishing with RESULT_OK and showing an error dialog. Registration runs through
 * RegistrationAsync and, on success, signs in with the returned sid over the same broadcast path.
 * The result stays RESULT_CANCELED unless a sign-in succeeds or the user was already signed in.
 */
package ru.calvovel.android.flybook.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.UserLogin;
import ru.calvovel.android.flybook.ui.dialogs.PasswordRecoveryDialog;
import ru.calvovel.android.flybook.ui.dialogs.SimpleDialog;
import ru.calvovel.android.flybook.ui.tools.RegistrationAsync;
import ru.calvovel.android.flybook.ui.utils.AnalyticsHelper;
import ru.calvovel.android.flybook.ui.utils.Utils;

@SuppressWarnings("deprecation")
public class LoginActivity extends SherlockActivity {

    private EditText loginEdit;
    private EditText passwordEdit;
    /**
     * Holds the progress dialog from the latest sign-in attempt; loginReceiver dismisses it.
     */
    private ProgressDialog dialog;
    /**
     * Holds this activity for the anonymous listeners below.
     */
    private Context context;

    /**
     * One builder is reused for every error dialog. buildedDialog keeps the last dialog shown so
     * its button can close it.
     */
    private AlertDialog.Builder builder;
    private Dialog buildedDialog;
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Utils.isEinkDevice()) setTheme(R.style.EinkLitresTheme);

        super.onCreate(savedInstanceState);
        context = this;
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE,
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        // Big tablets hide the title, and any device that is not a tablet is locked to portrait.
        if (Utils.isBigTablet(this))
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        if (!Utils.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The cancel result is the default, so leaving by Back or by the home button reports a
        // cancel.
        setResult(RESULT_CANCELED);
        // If the user is already signed in, this reports success and finishes. onCreate still runs
        // to the end, so the layout is built and the receiver registered, and onDestroy removes
        // the receiver.
        if (AccountHelper.getInstance(this).isAuthenticated()) {
            setResult(RESULT_OK);
            finish();
        }

        setContentView(R.layout.login);
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, new IntentFilter("ru.calvovel.android.flybook.login"));

        builder = new AlertDialog.Builder(this);
        loginEdit = (EditText) findViewById(R.id.edit_enter_login);
        passwordEdit = (EditText) findViewById(R.id.edit_enter_password);

        // An "autologin" extra prefills the login and moves focus to the password field.
        String autologin = getIntent().getStringExtra("autologin");
        if (autologin != null) {
            loginEdit.setText(autologin);
            passwordEdit.requestFocus();
        }

        Button loginButton = (Button) findViewById(R.id.button_enter_login);

        loginButton.setOnClickListener(loginListener);

        findViewById(R.id.button_registration).setOnClickListener(registrationOnClick);

        TextView linkTextView = (TextView) findViewById(R.id.reg_offer);
        linkTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, OfferActivity.class));
            }
        });

        findViewById(R.id.pass_recover).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new PasswordRecoveryDialog(context).show();
            }
        });

        findViewById(R.id.login_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AboutActivity.class);
                startActivity(intent);
            }
        });

        setTitle(R.string.authorization);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
    }

    private View.OnClickListener registrationOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            String loginStr = loginEdit.getText().toString();
            String passwordStr = passwordEdit.getText().toString();

            if (!loginStr.matches("[^@]+@[^.]+\\..{2,}")) {
                Toast.makeText(LoginActivity.this, R.string.no_username, Toast.LENGTH_SHORT).show();
                return;
            }

            if (checkInput(loginStr, passwordStr)) {
                new RegistrationAsync(LoginActivity.this, loginStr, passwordStr, registrationCompleteListener).execute();
            }
        }
    };

    private RegistrationAsync.OnRegistrationCompleteListener registrationCompleteListener = new RegistrationAsync.OnRegistrationCompleteListener() {
        // Reads the fields again and signs in with the sid from registration, and loginReceiver
        // receives the outcome.
        public void onSuccess(String sid) {
            String login = loginEdit.getText().toString();
            String password = passwordEdit.getText().toString();
            // Unlike the dialog in loginListener, this progress dialog is not made cancelable.
            dialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.authorization), true);
            AccountHelper.getInstance(LoginActivity.this).login(LoginActivity.this, login, password, sid);
            AnalyticsHelper.getInstance(LoginActivity.this).trackEvent("general_action", "регистрация", "обычная");
        }

        public void onFail(String errorMsg) {
            new SimpleDialog(LoginActivity.this, errorMsg).show();
        }

    };

    private View.OnClickListener loginListener = new View.OnClickListener() {
        public void onClick(View v) {

            // The stored auto-login credentials are filled in only when both fields are empty and
            // only if those credentials are not empty.
            if (loginEdit.getText().toString().length() == 0
                    && passwordEdit.getText().toString().length() == 0) {
                UserLogin userLogin = Utils.getAutoLogin(LoginActivity.this);

                if (!userLogin.isEmpty()) {
                    loginEdit.setText(userLogin.getLogin());
                    passwordEdit.setText(userLogin.getPassword());
                }
            }

            String loginStr = loginEdit.getText().toString();
            String passwordStr = passwordEdit.getText().toString();
            if (checkInput(loginStr, passwordStr)) {
                dialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.authorization), true);
                // The dialog is cancelable, so the user can dismiss it during a slow sign-in, and
                // the outcome still reaches loginReceiver later.
                dialog.setCancelable(true);
                // This path passes a null sid, while the registration path passes the sid it
                // received.
                AccountHelper.getInstance(LoginActivity.this).login(LoginActivity.this, loginStr, passwordStr, null);
            }
        }
    };

    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (dialog != null) dialog.dismiss();
            // A broadcast without "status" counts as a success.
            if (intent.getBooleanExtra("status", true)) {
                LoginActivity.this.setResult(RESULT_OK);
                finish();
            } else {
                String msg = intent.getStringExtra("message");
                // The shared builder gets its message and button set again on every failure.
                builder.setMessage(msg);
                builder.setCancelable(true);
                builder.setNeutralButton(R.string.back, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (buildedDialog != null)
                            buildedDialog.dismiss();
                    }
                });
                buildedDialog = builder.show();
            }

        }
    };

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        // Home finishes with the result set so far, which is RESULT_CANCELED unless a sign-in
        // succeeded.
        if (android.R.id.home == item.getItemId()) {
            finish();
        } else
            res = super.onOptionsItemSelected(item);
        return res;
    }

    /**
     * The login is checked before the password, so at most one toast appears. The method returns
     * true only when both are non-empty.
     */
    private boolean checkInput(String login, String passwd) {
        boolean result = true;
        if (login.length() == 0) {
            Toast.makeText(this, getString(R.string.login_not_specify_exc), Toast.LENGTH_SHORT).show();
            result = false;
        } else if (passwd.length() == 0) {
            Toast.makeText(this, getString(R.string.password_not_specify_exc), Toast.LENGTH_SHORT).show();
            result = false;
        }
        return result;
    }

}
