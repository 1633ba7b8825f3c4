/*
 * Builds the reader settings screen from R.xml.preferences, then adjusts it. Each of the four
 * colour preferences opens a PreferenceColorDialog with a palette, the help checkbox is unticked
 * on every open, and the status bar option is removed on big tablets. Of the day and night text
 * screens, the one for the inactive reading mode is removed, so only the current mode's colours
 * can be edited. The action bar home button closes the screen.
 */
package ru.calvovel.android.flybook.ui;

import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.read.PreferenceColorDialog;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

/**
 * Settings for book view activity.
 */
@SuppressWarnings("deprecation")
public class BookViewPreferenceActivity extends SherlockPreferenceActivity {

    /**
     * Public values for the tap zone orientation; nothing in this class reads them.
     */
    public static final String TAP_ZONE_VERTICAL = "vertical";
    public static final String TAP_ZONE_HORIZONTAL = "horizontal";

    /**
     * Two palettes of 16 colour resource ids each. Light colours are offered for day backgrounds
     * and night fonts, and dark colours for day fonts and night backgrounds, so the text always
     * contrasts with its background.
     */
    private static final int[] LIGHT_COLORS = {R.color.white, R.color.light_adbel, R.color.light_beige,
            R.color.light_cream, R.color.light_dark_peach, R.color.light_ivory, R.color.light_lavender,
            R.color.light_lemon_cream, R.color.light_linen, R.color.light_papaya_whip, R.color.light_peach_yellow,
            R.color.light_perhydor, R.color.light_tan, R.color.light_wheat, R.color.light_yellow_pink,
            R.color.light_seashell};
    private static final int[] DARK_COLORS = {R.color.black, R.color.dark_grey, R.color.dark_grey_1,
            R.color.light_black, R.color.dark_anthracite, R.color.dark_bistre, R.color.dark_wet_asphalt,
            R.color.dark_coffee, R.color.dark_fulvous, R.color.dark_red_sea, R.color.dark_marengo,
            R.color.dark_navy_blue, R.color.dark_pale_mauve, R.color.dark_russet, R.color.dark_green_1,
            R.color.dark_green};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On API 10 and lower the black theme is set and the action bar hidden before
        // super.onCreate. From API 11 the same flags are passed as options and mask, which turns
        // on home-as-up and the title and leaves the other display options as they were.
        if (Build.VERSION.SDK_INT <= 10) {
            setTheme(android.R.style.Theme_Black);
            getSupportActionBar().hide();
        }
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 11)
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE,
                    ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        addPreferencesFromResource(R.xml.preferences);

        // init color preferences
        initColorPreferences(getString(R.string.setting_day_font_color), DARK_COLORS,
                R.color.white, BookViewActivity.DEFAULT_DAY_FONT_COLOR);
        // Arguments are key, palette, dialog backdrop and default. The backdrop contrasts with the
        // swatches: white behind dark ones, black behind light ones. For example, day background
        // shows light swatches on black with light_cream as the default.
        initColorPreferences(getString(R.string.setting_day_background_color), LIGHT_COLORS,
                R.color.black, R.color.light_cream);
        initColorPreferences(getString(R.string.setting_night_background_color), DARK_COLORS,
                R.color.white, R.color.dark_grey);
        initColorPreferences(getString(R.string.setting_night_font_color), LIGHT_COLORS,
                R.color.black, R.color.white);

        ((CheckBoxPreference) findPreference(getString(R.string.setting_show_help))).setChecked(false);

        // The status bar checkbox is removed from the top screen, so it must sit directly under
        // that screen for removePreference to find it.
        if (Utils.isBigTablet(this)) {
            PreferenceScreen topScreen = getPreferenceScreen();
            CheckBoxPreference statusBarPref = (CheckBoxPreference) findPreference(getString(R.string.setting_status_bar));
            topScreen.removePreference(statusBarPref);
        }

        // remove not needed category
        PreferenceScreen mainPrefScreen = (PreferenceScreen) findPreference(getString(R.string.setting_main_screen));
        PreferenceScreen textPrefScreen;
        // 0 is the day reading mode
        if (PrefUtils.getCurrentReadingMode(this) == BookViewActivity.DAY_MODE)
            textPrefScreen = (PreferenceScreen) findPreference(getString(R.string.setting_night_screen));
        else
            textPrefScreen = (PreferenceScreen) findPreference(getString(R.string.setting_day_screen));

        // The removal goes through the main screen, which must be the direct parent of the day and
        // night text screens.
        mainPrefScreen.removePreference(textPrefScreen);

        setTitle(R.string.book_view_setting_title);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        // The home button closes the settings and reports the event as consumed; other items go to
        // the superclass.
        if (android.R.id.home == item.getItemId()) {
            finish();
            res = true;
        } else
            res = super.onOptionsItemSelected(item);
        return res;
    }

    /*
     * Init color preferences, by setting onClickListener for them
     */
    private Preference initColorPreferences(final String colorPrefKey, final int[] colors,
                                            final Integer dialogBackResId, final int defaultColor) {
        // The listener captures the key, palette and defaults, and builds a new dialog on each
        // click. The backdrop colour is applied only when it is non-null; all four calls in
        // onCreate pass one.
        Preference colorPreference = findPreference(colorPrefKey);
        colorPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                PreferenceColorDialog colorDialog = new PreferenceColorDialog(BookViewPreferenceActivity.this);
                colorDialog.setColorSharedPrefKey(colorPrefKey);
                colorDialog.fillColors(colors, defaultColor);
                if (dialogBackResId != null) colorDialog.setColors(dialogBackResId);
                colorDialog.show();
                return true;
            }
        });
        return colorPreference;
    }
}
