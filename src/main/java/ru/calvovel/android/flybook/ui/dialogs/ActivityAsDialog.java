/*
 * Sizes an activity's window like a dialog: its width is capped at 320 dp and narrowed on small
 * screens, and its height wraps its content.
 */
package ru.calvovel.android.flybook.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import ru.calvovel.android.flybook.ui.utils.Utils;

final public class ActivityAsDialog {
    private static int WIDTH_DP = 320;
    private static int SIDE_PADDING_DP = 10;

    public static void setupWindow(Activity activity) {
        final WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Uses the screen's shorter side minus 10 dp per side, e.g. a 360 dp side gives 340, which
        // is capped to 320, while a 300 dp side gives 280.
        int calculated_max_width_dp = ((int) smallestWidthDp(activity)) - SIDE_PADDING_DP*2;
        if (calculated_max_width_dp > WIDTH_DP) {
            calculated_max_width_dp = WIDTH_DP;
        }
        params.width = Utils.dpToPixels(calculated_max_width_dp);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        activity.getWindow().setAttributes(params);
    }

    private static float smallestWidthDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float screenWidth = dm.widthPixels / dm.density;
        float screenHeight = dm.heightPixels / dm.density;
        // Returning the smaller of width and height keeps the result the same in portrait and
        // landscape.
        return screenWidth < screenHeight ? screenWidth : screenHeight;
    }
}
