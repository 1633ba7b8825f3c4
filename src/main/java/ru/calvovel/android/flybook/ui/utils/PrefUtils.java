/*
 * Stores and reads the app's user settings in the default SharedPreferences of the given Context.
 * Each setter opens an editor, changes one or more keys and passes the editor to Utils.prefApply
 * to persist it. Each getter supplies a default when its key is absent, so callers get a usable
 * value before anything has been saved. Some keys are constants declared here, while others are
 * read from string resources. Subscription data is spread over three keys that setSubscription
 * writes together and getSubscription rebuilds into one object.
 */
package ru.calvovel.android.flybook.ui.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.UserSubscription;

public final class PrefUtils {
    /**
     * Joined with an activity's fully qualified class name to give each activity its own help
     * flag, e.g. "show_help_" followed by the class name.
     */
    private static final String HELP_PREFIX = "show_help_";
    private static final String CURRENT_READING_MODE = "current_reading_mode";
    private static final String LAST_BOOK_READ_ID = "last_book_read_id";
    private static final String BRIGHTNESS_CONTROL = "brightness_control";
    private static final String BRIGHTNESS = "brightness";
	private static final String SITE = "site";
    private static final String SUBSCRIPTION_USER = "subscription_user";
    private static final String SUBSCRIPTION_DATE = "subscription_date";
    private static final String SUBSCRIPTION_VALID = "subscription_valid";
    private static final String CARD_LAST_NUM = "card_last_num";
    private static final String BIND_CARD = "bind_card";
    private static final String SMS_COUNTRY = "sms_country";
    private static final String SMS_OPERATOR = "sms_operator";
    private static final String BIND_USER_PHONE = "bind_user_phone";
    /**
     * Returned by getLastBookReadId when no id has been stored, or after removeLastReadBookId or
     * clearUserPrefs has deleted it.
     */
    public static final long NO_BOOK_READING_YET = -1;
    private static final String INSTALLED_BY_MEGAFON = "installed_by_megafon";

    /**
     * Removes only the reading mode and the last read book id, so later reads return 0 and
     * NO_BOOK_READING_YET. Subscription, card, SMS, brightness and help keys are left untouched.
     */
    public static void clearUserPrefs(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove(CURRENT_READING_MODE);
        prefsEditor.remove(LAST_BOOK_READ_ID);
        Utils.prefApply(prefsEditor);
    }

    /** When {@code show = true} activity shows help */
    public static void showHelpForActivity(Context context, Class activityClass, boolean show) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Because the key uses getName rather than the simple name, two activities with the same
        // simple name in different packages keep separate flags.
        editor.putBoolean(HELP_PREFIX + activityClass.getName(), show);
        Utils.prefApply(editor);

    }

    public static boolean isShowHelp(Context context, Class activityClass) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so help shows for any activity until showHelpForActivity stores false
        // for that class.
        return prefs.getBoolean(HELP_PREFIX + activityClass.getName(), true);
    }

    public static void saveCurrentReadingMode(Context context, int mode) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(CURRENT_READING_MODE, mode);
        Utils.prefApply(editor);
    }

    public static int getCurrentReadingMode(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 before saveCurrentReadingMode has ever run and again after clearUserPrefs
        // removes the key.
        return prefs.getInt(PrefUtils.CURRENT_READING_MODE, 0);
    }

    public static Long getLastBookReadId(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // getLong yields a primitive that is autoboxed into the Long return value, so this method
        // never returns null and callers compare against NO_BOOK_READING_YET instead.
        return prefs.getLong(PrefUtils.LAST_BOOK_READ_ID, NO_BOOK_READING_YET);
    }

    public static void removeLastReadBookId(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(LAST_BOOK_READ_ID);
        Utils.prefApply(editor);
    }

    public static void saveLastBookReadId(Context context, Long bookId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // putLong takes a primitive, so bookId is unboxed here, and a null bookId throws
        // NullPointerException before anything is written.
        editor.putLong(LAST_BOOK_READ_ID, bookId);
        Utils.prefApply(editor);
    }

    public static boolean isImageBackground(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The key comes from a string resource rather than a constant in this class. An absent
        // value counts as true, meaning the image background is on.
        return prefs.getBoolean(context.getString(R.string.setting_background_show), true);
    }

    public static void setSite(Context context, int site) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SITE, site);
        Utils.prefApply(editor);
    }
    public static int getSite(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(SITE, 0);
    }

    public static void setSubscription(Context context, UserSubscription data) {
        // Calls the data object's getters directly, so data must be non-null. The work is
        // delegated to the overload that takes each field separately.
        setSubscription(context, data.getUserId(), data.getTime(), data.isValid());
    }

    public static void setSubscription(Context context, int userId, long time, boolean isValid) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // All three subscription keys go through one editor and a single prefApply call, so they
        // are persisted together rather than one at a time.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SUBSCRIPTION_USER, userId);
        editor.putLong(SUBSCRIPTION_DATE, time);
        editor.putBoolean(SUBSCRIPTION_VALID, isValid);
        Utils.prefApply(editor);
    }

    public static UserSubscription getSubscription(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        UserSubscription subscription = null;
        // Defaults of 0 and false mean a subscription that was never written fails the check
        // below.
        int userId = prefs.getInt(SUBSCRIPTION_USER, 0);
        long time = prefs.getLong(SUBSCRIPTION_DATE, 0);
        boolean valid = prefs.getBoolean(SUBSCRIPTION_VALID, false);

        // A subscription object is built only when both the user id and the time are positive;
        // otherwise the method returns null. For example, setSubscription(ctx, 5, 0, true) stores
        // all three values, yet this check still yields null because the time is 0.
        if (userId > 0 && time > 0) {
            subscription = new UserSubscription(userId, time);
            // The stored valid flag is applied separately after construction, so an expired
            // subscription still comes back as an object, with its valid flag set to false.
            subscription.setValid(valid);
        }
        return subscription;
    }

    public static void setFinishSubscription(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Clears only the validity flag while the user id and time stay stored, so getSubscription
        // afterwards still returns an object, now marked not valid.
        editor.putBoolean(SUBSCRIPTION_VALID, false);
        Utils.prefApply(editor);
    }

    public static void setCardLastNum(Context context, String num) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CARD_LAST_NUM, num);
        Utils.prefApply(editor);
    }

    public static String getCardLastNum(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty string is returned when no card number has been saved, so callers cannot tell
        // an unset value from a stored empty one.
        return prefs.getString(CARD_LAST_NUM, "");
    }

    public static void setBindCard(Context context, boolean isBind) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(BIND_CARD, isBind);
        Utils.prefApply(editor);
    }

    public static boolean getBindCard(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false until setBindCard stores true.
        return prefs.getBoolean(BIND_CARD, false);
    }

    public static void setSmsCountry(Context context, String country) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SMS_COUNTRY, country);
        Utils.prefApply(editor);
    }

    public static String getSmsCountry(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty string is returned when no country has been saved; the operator getter below
        // follows the same rule.
        return prefs.getString(SMS_COUNTRY, "");
    }

    public static void setSmsOperator(Context context, String operator) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SMS_OPERATOR, operator);
        Utils.prefApply(editor);
    }

    public static String getSmsOperator(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(SMS_OPERATOR, "");
    }

    public static void setBindPhoneNum(Context context, boolean isBind) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(BIND_USER_PHONE, isBind);
        Utils.prefApply(editor);
    }

    public static boolean getBindPhoneNum(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false until setBindPhoneNum stores true.
        return prefs.getBoolean(BIND_USER_PHONE, false);
    }

    public static boolean isNotificationsEnabled(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The key comes from a string resource, and notifications count as enabled until a false
        // value is stored.
        return prefs.getBoolean(context.getString(R.string.settings_key_notifications), true);
    }

    public static boolean needUserConfrimForPosition(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Like the next getter, this uses a resource key and returns true when nothing has been
        // stored.
        return prefs.getBoolean(context.getString(R.string.setting_need_user_confirm_for_position), true);
    }

    public static boolean useVolumeButtonForNavigation(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.setting_volume_buttons_for_navigation), true);
    }

    public static boolean isUserControlBrightness(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when the key is absent.
        return prefs.getBoolean(BRIGHTNESS_CONTROL, true);
    }


    public static void setBrightness(Context context, int brightness) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(BRIGHTNESS, brightness);
        Utils.prefApply(editor);
    }

    public static int getBrightness(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns -100 when no brightness has been saved through setBrightness.
        return prefs.getInt(BRIGHTNESS, -100);
    }

    public static void setInstalledByMegafon(Context context , boolean isInstalled) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(INSTALLED_BY_MEGAFON, isInstalled);
        Utils.prefApply(editor);
    }

    public static boolean isInstalledByMegafon(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false until setInstalledByMegafon stores true.
        return prefs.getBoolean(INSTALLED_BY_MEGAFON, false);
    }
}
