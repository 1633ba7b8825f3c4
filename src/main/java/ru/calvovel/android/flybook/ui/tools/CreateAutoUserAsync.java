/*
 * Signs in an automatically generated account in the background, registering it first when the
 * server rejects the login as unknown. doInBackground reads the auto login from Utils. An empty
 * login, or any error recorded by login, cancels the task, so onCancelled shows errorMessage in a
 * long toast. On success the session user is stored in AccountHelper and the database, push
 * registration is forced and the credentials are saved. onPostExecute then loads the user's books
 * before calling the optional listener.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.entities.SessionUser;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.LoginException;
import ru.calvovel.android.catalit.client.exceptions.RegistrationException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredUser;
import ru.calvovel.android.flybook.client.entitys.UserLogin;
import ru.calvovel.android.flybook.gcm.GCMHelper;
import ru.calvovel.android.flybook.partner.PartnerHelper;
import ru.calvovel.android.flybook.ui.LoginActivity;
import ru.calvovel.android.flybook.ui.utils.AnalyticsHelper;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class CreateAutoUserAsync extends AsyncTask<Void, Void, Void> {

    private Context context;
    /**
     * Starts empty, and doInBackground treats any non-empty value as failure, so every error path
     * in login must set it.
     */
    private String errorMessage = "";
    private OnCreateAutoUserFinishedListener createAutoUserListener;

    public CreateAutoUserAsync(Context context, OnCreateAutoUserFinishedListener createAutoUserListener) {
        this.context = context;
        this.createAutoUserListener = createAutoUserListener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        UserLogin userLogin = Utils.getAutoLogin(context);
        if (userLogin.isEmpty()) {
            errorMessage = context.getString(R.string.autouser_no_login_error);
            cancel(false);
        } else {
            // The first attempt passes an empty sid; after registration the method runs again with
            // the sid that registerUser returned.
            login(userLogin, ""); // first try login without register
            if (errorMessage.length() > 0)
                cancel(false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        AccountHelper.getInstance(context).loadUserBooks(context);
        if (createAutoUserListener != null)
            createAutoUserListener.onCreateAutoUserFinished();
    }

    @Override
    protected void onCancelled() {
        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
    }

    // login or register
    private void login(UserLogin userLogin, String sid) {
        try {
            SessionUser user = CatalitClient.getInstance().login(context, userLogin.getLogin(), userLogin.getPassword(),
                    sid);
            AccountHelper.getInstance(context).setSessionUser(user);
            PartnerHelper.getInstance().activateCuponIfNeed(context);

            DbUtils.updateUser(new StoredUser(user));

            GCMHelper.getInstance(context).registerForce();

            Utils.storeCredentials(userLogin.getLogin(), userLogin.getPassword());

        } catch (LitresConnectionException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        } catch (LoginException e) {
            // if user isn't found then register
            if (context.getString(R.string.login_exc).equals(e.getMessage())) {

                try {
                    String regsid = CatalitClient.getInstance().registerUser(context, userLogin.getLogin(),
                            userLogin.getPassword(), "");
                    // The recursive call sets errorMessage itself on failure. The registration
                    // event is tracked after it returns, whether or not that second login
                    // succeeded.
                    login(userLogin, regsid);
                    AnalyticsHelper.getInstance(context).trackEvent("general_action", "регистрация",
                            "автоматическая");
                } catch (LitresConnectionException ex) {
                    ex.printStackTrace();
                    errorMessage = ex.getMessage();
                } catch (RegistrationException ex) {
                    // Status 1 opens LoginActivity with this login in the "autologin" extra.
                    // errorMessage is still set, so the task also cancels and shows the toast.
                    if (1 == ex.getStatus()) {
                        errorMessage = context.getString(R.string.unknown_autologin_passwd);
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.putExtra("autologin", userLogin.getLogin());
                        context.startActivity(intent);
                    } else
                        errorMessage = ex.getMessage();
                }
            } else
                errorMessage = e.getMessage();
        }

    }

    public interface OnCreateAutoUserFinishedListener {
        void onCreateAutoUserFinished();
    }

}
