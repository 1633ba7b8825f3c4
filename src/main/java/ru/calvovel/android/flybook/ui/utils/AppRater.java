package ru.calvovel.android.flybook.ui.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import ru.calvovel.android.flybook.R;

public class AppRater {
    /**
     * Both thresholds are strict, so the prompt can appear from the sixth launch and only once
     * more than one day has passed since the first. The day span is computed in int, so values
     * above 24 overflow.
     */
    private final static int DAYS_UNTIL_PROMPT = 1;
    private final static int LAUNCHES_UNTIL_PROMPT = 5;

    /**
     * Помнить можно в соответствии с текущей версией приложения.
     *
     */
    private enum Prefs {

        LAUNCH_COUNT("launch_count"),
        DECLINED_TO_RATE("declined_to_rate"),
        RATED_CURRENT_VERSION("rated_current_version"),
        FIRST_LAUNCH_DATE("first_launch_date"),
        REMINDER_REQUEST_DATE("reminder_request_date"),
        TRACKING_VERSION("tracking_version");

        private String value;

        private Prefs(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Проверка условий, при которых нам показывается диалог
     * <p/>
     * Проверяем, использовалось ли приложение более LAUNCHES_UNTIL_PROMPT раз, больше чем DAYS_UNTIL_PROMPT назад,
     * и не пользователь ли уже говорил, что не может звезды ставить.
     */
    private static boolean ratingConditionsHaveBeenMet(SharedPreferences prefs) {
        // A stored count of exactly 5 still returns false.
        if (prefs.getInt(Prefs.LAUNCH_COUNT.getValue(), 0) <= LAUNCHES_UNTIL_PROMPT) return false;
        long dateFirstLaunch = prefs.getLong(Prefs.FIRST_LAUNCH_DATE.getValue(), 0);
        if (System.currentTimeMillis() <= dateFirstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))
            return false;
        // Если пользователь уже ранее говорил, что не хочет звезды ставить, или он Оценил звездами
        if (prefs.getBoolean(Prefs.DECLINED_TO_RATE.getValue(), false) ||
                prefs.getBoolean(Prefs.RATED_CURRENT_VERSION.getValue(), false)) {
            return false;
        }

        // A reminder date of 0 means the prompt was never postponed, so this check passes at once.
        long dateReminder = prefs.getLong(Prefs.REMINDER_REQUEST_DATE.getValue(), 0);
        if (System.currentTimeMillis() <= dateReminder + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))
            return false;

        return true;
    }

    /**
     * Rate app
     * <p/>
     * <p>Check settings, counts etc and shows dialog 'Are you want to rate this app in Market?'
     * if application was used more than LAUNCHES_UNTIL_PROMPT times and first start was more than DAYS_UNTIL_PROMPT days ago.</p>
     *
     * @return true - dialog was shown, false otherwise
     */
    public static boolean rate(Context context) {
        // The file name must match the one used in increment.
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        boolean dialogShown = false;
        // Rate when conditions will be met
        if (Utils.isOnline() && ratingConditionsHaveBeenMet(prefs)) {
            showRateDialog(context, editor);
            dialogShown = true;
        }
        return dialogShown;
    }

    /**
     * Increments launch counter
     */
    public static void increment(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String trackingVersion = prefs.getString(Prefs.TRACKING_VERSION.getValue(), "");
        String versionName = Utils.getVersionName(context);
        // On the first run no version is stored yet. Assigning the current version to the local
        // variable sends this run down the same-version branch.
        if (trackingVersion.equals(""))
            editor.putString(Prefs.TRACKING_VERSION.getValue(), trackingVersion
                    = versionName);

        if (trackingVersion.equals(versionName)) {
            Long firstLaunchDate = prefs.getLong(Prefs.FIRST_LAUNCH_DATE.getValue(), 0);
            // The first launch date is set once and stays fixed until the version changes.
            if (firstLaunchDate == 0)
                editor.putLong(Prefs.FIRST_LAUNCH_DATE.getValue(), System
                        .currentTimeMillis());

            // Increment launch counter
            int launchCount = prefs.getInt(Prefs.LAUNCH_COUNT.getValue(), 0) + 1;
            editor.putInt(Prefs.LAUNCH_COUNT.getValue(), launchCount);
        } else { // Якщо нова версія, все обнуляємо
            editor.putString(Prefs.TRACKING_VERSION.getValue(), versionName);
            editor.putLong(Prefs.FIRST_LAUNCH_DATE.getValue(), System.currentTimeMillis());
            editor.putInt(Prefs.LAUNCH_COUNT.getValue(), 1);
            editor.putBoolean(Prefs.RATED_CURRENT_VERSION.getValue(), false);
            editor.putBoolean(Prefs.DECLINED_TO_RATE.getValue(), false);
            editor.putLong(Prefs.REMINDER_REQUEST_DATE.getValue(), 0);
        }
        // All the edits above are written together here.
        Utils.prefApply(editor);
    }

    /**
     * Shows dialog 'Are you want to rate this app in Market?'
     *
     * @param context Context
     */
    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        // context must be an Activity, because it is cast to one to get the layout inflater.
        final Dialog dialog = new Dialog(context, Utils.isEinkDevice() ? R.style.EinkRateDialogStyle : R.style.RateDialogStyle);
        dialog.setTitle(context.getString(R.string.rate_title));
        View layout = ((Activity)context).getLayoutInflater().inflate(R.layout.app_rater, null);
        dialog.setContentView(layout);
        View rateNowButton = layout.findViewById(R.id.rate_now);
        rateNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A null editor only skips remembering the answer. rate() always supplies one.
                if (editor != null) {
                    editor.putBoolean(Prefs.RATED_CURRENT_VERSION.getValue(), true);
                    Utils.prefApply(editor);
                }
                // Without a market app the exception is only logged, yet this version stays marked
                // as rated.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        View rateLaterButton = layout.findViewById(R.id.rate_later);
        rateLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (editor != null) {
                    // This postpones the next prompt until DAYS_UNTIL_PROMPT have passed from now.
                    editor.putLong(Prefs.REMINDER_REQUEST_DATE.getValue(), System.currentTimeMillis());
                    Utils.prefApply(editor);
                }
            }
        });
        View rateNeverButton = layout.findViewById(R.id.rate_never);
        rateNeverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (editor != null) {
                    // This suppresses the prompt until increment sees a new app version.
                    editor.putBoolean(Prefs.DECLINED_TO_RATE.getValue(), true);
                    Utils.prefApply(editor);
                }
            }
        });
        dialog.show();

    }
}
