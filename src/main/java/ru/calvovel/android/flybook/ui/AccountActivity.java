/*
 * Shows and edits the signed-in user's login and password. For an automatically created account it
 * instead lets the user sign into an existing account or register the current one under a typed
 * email and password. Edits go into tmpUser, a copy of the session user made on each resume, while
 * user keeps the values last accepted by the server. Each row's ViewHolder swaps a label for an
 * edit box and, when editing ends, writes the text into tmpUser; for a regular account it then
 * sends it through UpdateUserInfoAsync, whose success copies tmpUser into user and runs a
 * listener. A local logout broadcast closes the screen while it is resumed.
 */
package ru.calvovel.android.flybook.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.entities.SessionUser;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.LoginException;
import ru.calvovel.android.catalit.client.exceptions.RegistrationException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredUser;
import ru.calvovel.android.flybook.client.entitys.UserLogin;
import ru.calvovel.android.flybook.client.entitys.UserSubscription;
import ru.calvovel.android.flybook.ui.groups.BaseActivity;
import ru.calvovel.android.flybook.ui.tools.LogoutAsync;
import ru.calvovel.android.flybook.ui.tools.MergeAccountAsync;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class AccountActivity extends BaseActivity {
    private static final String TAG = AccountActivity.class.getSimpleName();

    /**
     * Edit-type codes given to each ViewHolder; they choose the input style of its edit box and
     * which field of tmpUser saveEditToUserObject writes.
     */
    private static final int EDIT_LOGIN = 1;
    private static final int EDIT_PASSWORD = 2;

    /**
     * user holds the values last saved on the server and tmpUser a copy holding unsaved edits;
     * initUser rebuilds both on every resume, so edits not yet sent are dropped when the screen
     * comes back.
     */
    private SessionUser user, tmpUser;

    /**
     * The row whose edit box is open, or null; opening another row or pressing a form button
     * closes it first so its text lands in tmpUser.
     */
    private ViewHolder currentEditHolder;
    private Context context;

    /**
     * Runs after an automatic account is merged into the account typed on the form. On success a
     * stored subscription is moved to the merged user's id and the saved card binding and its last
     * digits are cleared; on failure the message is shown; either way the screen closes.
     */
    private MergeAccountAsync.OnMergeAccountListener mergeAccountListener = new MergeAccountAsync.OnMergeAccountListener() {
        @Override
        public void onSuccess(SessionUser mainUser) {
            UserSubscription subscription = PrefUtils.getSubscription(context);
            if (subscription != null) {
                subscription.setUserId(mainUser.getUserId());
                PrefUtils.setSubscription(context, subscription);
            }
            PrefUtils.setBindCard(context, false);
            PrefUtils.setCardLastNum(context, "");
            AccountActivity.this.finish();
        }

        @Override
        public void onFail(String errorMessage) {
            Toast.makeText(AccountActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            AccountActivity.this.finish();
        }
    };

    private View.OnClickListener registrationOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closing an open edit first copies the text still in the box into tmpUser before
            // checkForm reads it.
            if (currentEditHolder != null) {
                currentEditHolder.finishEdit();
            }
            if (checkForm()) {
                if (!tmpUser.getLogin().matches("[^@]+@[^.]+\\..{2,}")) {
                    Toast.makeText(AccountActivity.this, R.string.no_username, Toast.LENGTH_SHORT).show();
                } else {
                    // Captured before the update runs, because onPostExecute overwrites user with
                    // tmpUser; the server receives the password it currently holds.
                    String oldPasswd = user.getPassword();
                    new UpdateUserInfoAsync(new OnUpdateCompleteListener() {
                        @Override
                        public void onSuccess() {
                            // After the server accepts the new login and password, the local
                            // stored user and the saved credentials are updated, then the screen
                            // is restarted so its layout is built again from the updated values.
                            DbUtils.updateUser(new StoredUser(tmpUser));
                            Utils.storeCredentials(tmpUser.getLogin(), tmpUser.getPassword());
                            finish();
                            startActivity(new Intent(AccountActivity.this, AccountActivity.class));
                        }
                    }, oldPasswd).execute();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account);
        // Kept so the listeners and the background task can reach a Context outside the activity's
        // own methods.
        context = this;

        Button logoutButton = (Button)findViewById(R.id.logout_btn);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (new LogoutAsync(AccountActivity.this)).execute();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        /**
         * Close the screen when there is no session
         */
        if (!AccountHelper.getInstance(this).isAuthenticated()) {
            finish();
        } else {
            // Called on every resume, so tmpUser starts as a fresh copy of the current session
            // user.
            initUser();
            setTitle(R.string.personal_settings);
            String login = "", passwd = "";
            // An automatic account shows explanation text, its generated login, and login and
            // registration buttons, with empty rows; a regular account shows its login, a hint
            // instead of the password, and the logout button.
            if (isAutoUser()) {
                String autologin = Utils.getAutoLogin(this).getLogin();
                
                findViewById(R.id.login_explanation).setVisibility(View.VISIBLE);
                findViewById(R.id.account_manage_buttons).setVisibility(View.VISIBLE);
                final TextView tempAccountView = (TextView) findViewById(R.id.temporary_account);
                tempAccountView.setVisibility(View.VISIBLE);
                tempAccountView.setText(String.format(getString(R.string.login_temporary_account), autologin));
                
                Button loginButton = (Button)findViewById(R.id.account_login_button);
                loginButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        if (currentEditHolder != null)
                            currentEditHolder.finishEdit();
                        // Only empty fields are rejected here; the merge sends the current session
                        // user together with the typed login and password.
                        if (checkForm()){
                            new MergeAccountAsync(AccountActivity.this, AccountHelper.getInstance(AccountActivity.this).getSessionUser(),
                                    tmpUser.getLogin(), tmpUser.getPassword(), mergeAccountListener).execute();
                        }
                        
                    }
                });
                
                Button registrationButton = (Button)findViewById(R.id.account_registration_button);
                
                registrationButton.setOnClickListener(registrationOnClickListener);
                // The form starts blank, so checkForm fails until both fields have been typed.
                tmpUser.setLogin("");
                tmpUser.setPassword("");
                
            } else {
                login = user.getLogin();
                // The real password is never shown; the row displays a hint string, and ViewHolder
                // leaves the password box empty.
                passwd = getString(R.string.hidden_password_hint);
                findViewById(R.id.logout_btn).setVisibility(View.VISIBLE);
                
            }
            
            (new ViewHolder(findViewById(R.id.account_login), EDIT_LOGIN)).fillViews(R.string.login, login);
            (new ViewHolder(findViewById(R.id.account_password), EDIT_PASSWORD)).fillViews(R.string.password_hint, passwd);
            // Registered only while a session exists and removed in onPause, so a logout broadcast
            // closes the screen only while it is in front.
            LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver,
                    new IntentFilter("ru.calvovel.android.flybook.logout"));
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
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

    private void initUser() {
        user = AccountHelper.getInstance(this).getSessionUser();
        tmpUser = new SessionUser(user);
    }
    
    /**
     * True when the session user's login equals the stored automatic login, that is, when the
     * account was created automatically.
     */
    private boolean isAutoUser() {
        String autologin = Utils.getAutoLogin(this).getLogin();
        return user.getLogin().equals(autologin) ? true : false;
        
    }
    
    
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    
    /**
     * Checks only that both tmpUser fields are non-empty, showing a toast for the first empty one;
     * the login format is checked separately at registration.
     */
    private boolean checkForm() {
        if (tmpUser.getLogin().length() == 0) {
            Toast.makeText(this, R.string.user_rename_login_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        
        if (tmpUser.getPassword().length() == 0) {
            Toast.makeText(this, R.string.user_rename_passwd_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Drives one account row made of a title, a value label and a hidden edit box: tapping the
     * label opens the box, and finishEdit closes it and saves the text.
     */
    private class ViewHolder implements View.OnClickListener {

        private TextView accountInfoTitleView;
        private TextView accountInfoValueView;
        private EditText accountInfoValueEdit;
        private View mainView;
        private int editType;
        private View.OnClickListener finishEditOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishEdit();
            }
        };

        private ViewHolder(View view, int editType) {
            accountInfoTitleView = (TextView) view.findViewById(R.id.account_info_title);
            accountInfoValueView = (TextView) view.findViewById(R.id.account_info_value);
            accountInfoValueEdit = (EditText) view.findViewById(R.id.account_info_edit);
            mainView = view;
            this.editType = editType;
            setInputTypeForEdit(editType);
        }

        /**
         * The password box masks its text; the login box uses the email-address input variation.
         */
        private void setInputTypeForEdit(int editType) {
            if (editType == EDIT_PASSWORD)
                accountInfoValueEdit.setTransformationMethod(new PasswordTransformationMethod());
            else if (editType == EDIT_LOGIN)
                accountInfoValueEdit.setRawInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        
        void fillViews(int titleResId, String value) {
            fillViews(getString(titleResId), value);
        }
        
        void fillViews(String title, String value) {
            accountInfoTitleView.setText(title);
            // The password box always starts empty, chosen by comparing the title with the
            // password hint string, so the hint shown in the label never becomes a value.
            if(title.equals(getString(R.string.password_hint)))
                accountInfoValueEdit.setText("");
            else
                accountInfoValueEdit.setText(value);
            
            accountInfoValueView.setText(value);
            accountInfoValueView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Opening this row first closes any other open row, so at most one box is being
            // edited.
            if (currentEditHolder != null) {
                currentEditHolder.finishEdit();
            }
            accountInfoValueView.setVisibility(View.GONE);
            accountInfoValueEdit.setVisibility(View.VISIBLE);
            accountInfoValueEdit.requestFocus();

            InputMethodManager imm = (InputMethodManager) AccountActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(accountInfoValueEdit, InputMethodManager.SHOW_IMPLICIT);

            // From now on, taps on the page background or on the row itself close the edit.
            findViewById(R.id.account_main_layout).setOnClickListener(finishEditOnClick);
            mainView.setOnClickListener(finishEditOnClick);

            accountInfoValueEdit.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    // A key press delivers both a down and an up event with repeat count 0; the
                    // second finds the box already hidden, so its finishEdit call does nothing.
                    if ((keyCode == KeyEvent.KEYCODE_ENTER
                            || keyCode == KeyEvent.KEYCODE_BACK)
                            && keyEvent.getRepeatCount() == 0) {
                        finishEdit();
                        return true;
                    }
                    return false;
                }
            });

            currentEditHolder = this;
        }

        public void finishEdit() {
            // Returns without action unless this row's box is open, so a second call does nothing.
            if (accountInfoValueEdit.getVisibility() == View.VISIBLE) {
                saveEditToUserObject(editType, accountInfoValueEdit);
                // Only the login row shows what was typed; the password row keeps its hint.
                if (fieldChanged() && editType != EDIT_PASSWORD) {
                    accountInfoValueView.setText(accountInfoValueEdit.getText());
                }
           
                InputMethodManager imm = (InputMethodManager) AccountActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(accountInfoValueEdit.getWindowToken(), 0);
                accountInfoValueEdit.setVisibility(View.GONE);
                accountInfoValueView.setVisibility(View.VISIBLE);

                // Automatic accounts are not saved on each edit; their values wait in tmpUser for
                // the login or registration button. For a regular account each closed edit sends
                // tmpUser, with user's current password as the old one.
                if (!isAutoUser())
                    new UpdateUserInfoAsync(new OnUpdateCompleteListener() {

                        @Override
                        public void onSuccess() {
                            DbUtils.updateUser(new StoredUser(tmpUser));
                            Utils.storeCredentials(tmpUser.getLogin(),
                                    tmpUser.getPassword());
                        }
                    }, user.getPassword()).execute();
                
                
            }
        }
        
        /**
         * The password row's label holds the hint, so any typed password counts as a change there.
         */
        private boolean fieldChanged() {
            return !accountInfoValueView.getText().toString().equals(accountInfoValueEdit.getText().toString());
        }

        private void saveEditToUserObject(int editItem, EditText editText) {
            String value = editText.getText().toString();

            switch (editItem) {
                case EDIT_LOGIN:
                    tmpUser.setLogin(value);
                    break;
                // For an automatic account an empty box clears the password, and checkForm then
                // rejects the form.
                case EDIT_PASSWORD:
                    // An empty box leaves a regular user's password as it is.
                    if (value.length() > 0 || isAutoUser())
                        tmpUser.setPassword(value);
                    break;
            }

        }
    }

    /**
     * Sends tmpUser to the server off the main thread. A handled failure stores its message and
     * cancels the task, so onPostExecute is skipped and onCancelled shows the message as a toast
     * instead.
     */
    private final class UpdateUserInfoAsync extends AsyncTask<Void, Void, Void> {
        private OnUpdateCompleteListener completeListener;
        private String errorMessage;
        private String oldPasswd;

        private UpdateUserInfoAsync(OnUpdateCompleteListener listener, String oldPasswd) {
            completeListener = listener;
            this.oldPasswd = oldPasswd;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            saveUserInfo();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs only when no caught exception cancelled the task; user takes on the accepted
            // values before the listener runs.
            user.copyFrom(tmpUser);
            if (completeListener != null) {
                completeListener.onSuccess();
            }
        }

        @Override
        protected void onCancelled() {
            Toast.makeText(AccountActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
        }

        private void saveUserInfo() {
            try {
                CatalitClient.getInstance().saveUserInfo(AccountActivity.this, tmpUser, oldPasswd);
            } catch (final LitresConnectionException e) {
                errorMessage = e.getMessage();
                cancel(false);
            } catch (RegistrationException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
                cancel(false);
            } catch (LoginException e) {
                // Session expired: re-authenticate with the stored user and retry
                try {
                    StoredUser tmpUser = DbUtils.getUser();
                    UserLogin userLogin = AccountHelper.compareDbUser(tmpUser);
                    AccountHelper.getInstance(context).tryAuthenticate(context, userLogin.getLogin(),
                            userLogin.getPassword());
                    // The fresh session id goes into the activity's tmpUser, not the local
                    // StoredUser of the same name, so the repeated saveUserInfo call carries the
                    // new session.
                    AccountActivity.this.tmpUser.setSid(AccountHelper.getInstance(context).getSessionUser().getSid());
                    saveUserInfo();
                } catch (LitresConnectionException e1) {
                    errorMessage = e1.getMessage();
                    cancel(false);
                } catch (LoginException loginException) {
                    errorMessage = loginException.getMessage();
                    // A second login failure ends the session: the user is logged out, the screen
                    // finishes and the task is cancelled so the message is still shown.
                    AccountHelper.getInstance(context).logout();
                    AccountActivity.this.finish();
                    cancel(false);
                }
            }
        }
    }

    /**
     * Called on the main thread after a successful update, once user already holds the new values.
     */
    interface OnUpdateCompleteListener {
        public void onSuccess();
    }
}
