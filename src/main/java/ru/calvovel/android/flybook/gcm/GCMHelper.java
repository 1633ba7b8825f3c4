package ru.calvovel.android.flybook.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.ui.utils.Utils;

/**
 * Process-wide singleton that registers the device for GCM pushes. It caches the registration ID
 * together with the app versionCode the ID was obtained under.
 */
public class GCMHelper {
    private static final String TAG = "GCMMessage." + GCMHelper.class.getSimpleName();

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String EXTRA_MESSAGE = "message";
    private static final int GCM_APPLICATION_ID = 19;
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static final String ERROR_GCM_NOT_SUPPORTED_BY_API_LEVEL = "GCM does not supported, because android api level less than 8";
    private static final String ERROR_GOOGLE_PLAY_SERVICE_NOT_AVAILABLE = "GCM does not supported, because GooglePlayServices not available, resultCode=";

    private static GCMHelper sInstance;
    private Context mContext;

    private GCMHelper(Context context) {
        mContext = context;
    }

    /**
     * Only the application context is kept, so the singleton never holds an Activity. Once the
     * instance exists, later calls ignore their context argument.
     */
    public synchronized static GCMHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GCMHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * register device if regId is not registered;
     */
    public void register() {
        register(false);
    }

    /**
     * forced register device even regId already registered
     */
    public void registerForce() {
        register(true);
    }

    /**
     * Nothing happens unless Play Services is usable. The task starts when the cached ID is empty
     * or stale, or when forced. A forced run still reuses a current cached ID and only repeats the
     * server registration.
     */
    private void register(boolean forceRegister) {
        LogDog.logDebug(TAG, "try register device, is force=" + forceRegister);
        if (checkPlayServices(null)) {
            String regid = getRegistrationId(mContext);
            if (TextUtils.isEmpty(regid) || forceRegister) {
                new GCMRegistrationAsync().execute();
            }
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it does not, display a dialog that allows
     * users to download the APK from the Google Play Store or enable it in the device's system settings.
     * 
     * @param act
     *            to show error dialog; if null, no dialog is shown
     */
    public boolean checkPlayServices(Activity act) {
        boolean result = false;
        // API level 7 and below have no GCM support, so the result stays false and no dialog is
        // shown.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
            LogDog.logDebug(TAG, ERROR_GCM_NOT_SUPPORTED_BY_API_LEVEL);
            Crashlytics.logException(new Throwable(ERROR_GCM_NOT_SUPPORTED_BY_API_LEVEL));
        } else {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
            if (resultCode != ConnectionResult.SUCCESS) {
                Crashlytics.logException(new Throwable(ERROR_GOOGLE_PLAY_SERVICE_NOT_AVAILABLE + resultCode));
                LogDog.logError(TAG, ERROR_GOOGLE_PLAY_SERVICE_NOT_AVAILABLE + resultCode);

                // The resolution dialog appears only for user-recoverable codes other than
                // SERVICE_INVALID, and only with a live Activity. Otherwise the failure is only
                // logged.
                if ((resultCode != ConnectionResult.SERVICE_INVALID)
                        && GooglePlayServicesUtil.isUserRecoverableError(resultCode) && (act != null)
                        && !act.isFinishing()) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, act, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                }
            } else {
                LogDog.logDebug(TAG, "checkPlayServices all ok");
                result = true;
            }
        }
        return result;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's {@code SharedPreferences}.
     * 
     * @param context
     *            application's context.
     * @param regId
     *            registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // The versionCode is saved next to the ID so that getRegistrationId can treat the ID as
        // stale after an app update.
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        LogDog.logDebug(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * 
     * <p>
     * If result is empty, the app needs to register.
     * 
     * @return registration ID, or empty string if there is no existing registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (TextUtils.isEmpty(registrationId)) {
            LogDog.logDebug(TAG, "Registration not found.");
            registrationId = "";
        } else {
            // Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                LogDog.logDebug(TAG, "App version changed.");
                registrationId = "";
            }
        }
        return registrationId;
    }

    /**
     * Returns the application version.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        // The preferences file is named after this class, "GCMHelper", so renaming the class loses
        // the cached ID.
        return context.getSharedPreferences(GCMHelper.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private class GCMRegistrationAsync extends AsyncTask<Void, Void, Void> {
        private String message;

        @Override
        protected Void doInBackground(Void... params) {
            // GoogleCloudMessaging.register blocks on the network, so it has to stay in
            // doInBackground and off the main thread.
            try {
                String regid = getRegistrationId(mContext);
                if (TextUtils.isEmpty(regid)) {
                    LogDog.logDebug(TAG, "generate regId");
                    regid = GoogleCloudMessaging.getInstance(mContext).register(SENDER_ID);
                } else {
                    LogDog.logDebug(TAG, "reuse regId");
                }
                String sid = null;
                // sid stays null for an anonymous user, and the device is then registered without
                // a session.
                if (AccountHelper.getInstance(mContext).isAuthenticated()) {
                    sid = AccountHelper.getInstance(mContext).getSessionUser().getSid();
                }
                String lang = Utils.getSiteLanguage(mContext);
                // The server call comes before storeRegistrationId. An ID is therefore cached only
                // after the server accepted it, and a failure leaves the cache unchanged.
                CatalitClient.getInstance().registerDevice(mContext, sid, regid, Utils.getMacAdress(mContext), lang,
                        GCM_APPLICATION_ID);
                LogDog.logDebug(TAG, "regId: " + regid);
                storeRegistrationId(mContext, regid);
            } catch (IOException ex) {
                // On these exceptions the task cancels itself, so onCancelled logs the message
                // instead of onPostExecute running.
                message = ex.getMessage();
                cancel(false);
            } catch (LitresConnectionException ex) {
                message = ex.getMessage();
                cancel(false);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            LogDog.logDebug(TAG, message);
        }

    }
}
