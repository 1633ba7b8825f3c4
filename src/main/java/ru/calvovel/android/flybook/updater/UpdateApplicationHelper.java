/*
 * checkForUpdates returns at once, using neither the activity nor any state.
 */
package ru.calvovel.android.flybook.updater;

import android.app.Activity;

/**
 * Checks for a newer build of the app outside the app store. Reached only when
 * Utils.isUpdaterEnabled() is true; this build has no update source, so there is nothing to check.
 */
public class UpdateApplicationHelper {

    public static void checkForUpdates(Activity activity) {
    }
}
