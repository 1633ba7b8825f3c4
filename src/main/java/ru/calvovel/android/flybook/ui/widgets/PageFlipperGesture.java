/*
 * Turns touches on a page flipper into reader actions. Taps in the outer thirds flip pages and a
 * centre tap toggles the slider, while flings that move more sideways than up or down flip pages.
 * A vertical drag near the left edge changes brightness, and a press held almost still for 700 ms
 * starts text selection. onDown records the start point and brightness and arms a one-shot timer;
 * onScroll keeps currentX/currentY fresh and either extends the selection or changes brightness.
 * The owning view must call onLongTapUp on every release, which ends a selection and drops the
 * timer so a pending check is ignored.
 */
package ru.calvovel.android.flybook.ui.widgets;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.Timer;
import java.util.TimerTask;

import ru.calvovel.android.flybook.ui.BookViewActivity;

public final class PageFlipperGesture extends GestureDetector.SimpleOnGestureListener {
    private static final String TAG = "PageFlipperGesture";
    private PageViewFlipper pageFlipper;
    /**
     * Touch-down point; taps pick their zone from it rather than from the release point, and the
     * long-press check measures drift from it.
     */
    private float startY;
    private float startX;
    private BookViewActivity bookViewActivity;
    private String tapZoneType;
    /**
     * Brightness at touch down; each brightness drag step adds its delta to this fixed base, so
     * successive onScroll calls don't pile up.
     */
    private int startBrightness;
    // Long tap constants and variables
    private static final int TAP_DISTANCE = 10;
    /**
     * Milliseconds the finger must stay down before checkLongPress runs.
     */
    private static final int TAP_LONG_TIME = 700;
    /**
     * Timer of the latest press; the delayed check runs only while it is still this exact object.
     */
    private Timer checkLongPressTimer;
    /**
     * True once checkLongPress has accepted the press; onScroll then routes movement to selection
     * instead of brightness.
     */
    private boolean isLongPress;
    private float currentX;
    private float currentY;

    private boolean tapZoneReverse = false;
    private boolean brightnessGestureEnabled;

    /**
     *
     * @param context       Context
     * @param flipper       PageViewFlipper
     * @param tapType       Type of tap zone, "vertical" or another value for horizontal zones
     * @param tapReverse    Change logic of tap zones
     */
    public PageFlipperGesture (Context context, PageViewFlipper flipper, String tapType, boolean tapReverse, boolean brightnessGestureEnabled) {
        pageFlipper = flipper;
        tapZoneType = tapType;
        tapZoneReverse = tapReverse;
        this.brightnessGestureEnabled = brightnessGestureEnabled;
        // The context must be a BookViewActivity, otherwise this cast throws ClassCastException.
        bookViewActivity = (BookViewActivity) context;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        startY = currentY = e.getY();
        startX = currentX = e.getX();
        // Captured once per gesture so the brightness drag is relative to the value at touch down.
        startBrightness = bookViewActivity.getBrightness();

        //Long tap
        isLongPress = false;
        // A fresh Timer per press; the final local copy lets the queued check tell whether it
        // still belongs to the newest press.
        final Timer timer = checkLongPressTimer = new Timer();
        // The Timer's own thread waits 700 ms after touch down, then hands the check to the UI
        // thread, where onScroll updates currentX/currentY. A release in between clears
        // checkLongPressTimer, so the check then does nothing.
        checkLongPressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                bookViewActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (timer == checkLongPressTimer) checkLongPress();
                    }
                });
            }
        }, TAP_LONG_TIME);

        // Returning true keeps GestureDetector reporting the rest of this gesture to the listener.
        return true;
    }

    /**
     * Called by PageViewFlipper on ACTION_UP before the gesture detector sees the event; returning
     * true after a selection makes the caller skip the detector, so the release is not also taken
     * as a tap or fling.
     */
    public boolean onLongTapUp() {
        boolean res = false;
        if (isLongPress) {
            bookViewActivity.getCalculateBook().getPageQuotation().endSelection();
            res = true;
        }
        // Cancelling stops the timer thread, and nulling the field makes an already posted
        // UI-thread check fail its identity test.
        if (checkLongPressTimer != null) checkLongPressTimer.cancel();
        checkLongPressTimer = null;
        return res;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        // Zones run along the chosen axis: with a width of 600, half is 300 and centerHalf 100, so
        // taps past 400 go forward, taps below 200 go back, and 200 to 400 toggles the slider.
        float half;
        float centerHalf;
        if ("vertical".equals(tapZoneType)) {
            half = pageFlipper.getHeight() / 2;
            centerHalf = pageFlipper.getHeight() / 6;
        } else {
            half = pageFlipper.getWidth() / 2;
            centerHalf = pageFlipper.getWidth() / 6;
        }
        float sp;
        if ("vertical".equals(tapZoneType))
            sp = startY;
        else
            sp = startX;
        // tapZoneReverse only swaps which outer zone goes forward; the centre zone is unaffected.
        if (sp > half + centerHalf) {
            if (tapZoneReverse) {
                pageFlipper.showPrevPage();
            } else
                pageFlipper.showNextPage();
            bookViewActivity.switchOffSlider();
        } else if (sp < half - centerHalf) {
            if (tapZoneReverse) {
                pageFlipper.showNextPage();
            } else
                pageFlipper.showPrevPage();
            bookViewActivity.switchOffSlider();
        } else
            bookViewActivity.switchSlider();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        // Kept current so the timer's long-press check sees where the finger is now.
        currentX = e2.getX();
        currentY = e2.getY();

        if (isLongPress) {
            bookViewActivity.getCalculateBook().getPageQuotation().select(currentX, currentY);
        } else if(brightnessGestureEnabled && currentX < pageFlipper.getPaddingLeft()*1.5) {
            float deltaX = e1.getX() - e2.getX();
            float deltaY = e1.getY() - e2.getY();
            if (Math.abs(deltaY) > Math.abs(deltaX)) {
                // One brightness step per percent of view height: with a height of 1000,
                // onePercent is 10, so a finger 150 px above its start gives startBrightness plus
                // 15; moving down gives a negative delta.
                int dragRange = pageFlipper.getHeight();
                int onePercent = dragRange / 100;
                int delta = (int) ((startY - currentY) / onePercent);
                int brightness = startBrightness + delta;
                bookViewActivity.changeBrightness(brightness);
            }
        }
        return true;
    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
        boolean res = false;
        // dX is start minus end, so a leftward fling (dX > 0) goes forward; flings that are mostly
        // vertical return false and change nothing.
        final float dX = e1.getX() - e2.getX();
        final float dY = e1.getY() - e2.getY();
        if (Math.abs(dX) > Math.abs(dY)) {
            if (dX > 0) {
                pageFlipper.showNextPage();
            } else {
                pageFlipper.showPrevPage();
            }
            res = true;
        }
        return res;
    }

    private void checkLongPress() {
        float dX = currentX - startX;
        float dY = currentY - startY;
        // Squared distances avoid a square root; the press counts as long only if the finger
        // stayed within 10 px of where it went down.
        isLongPress = (dX * dX + dY * dY) < TAP_DISTANCE * TAP_DISTANCE;
        if (isLongPress) {
            bookViewActivity.getCalculateBook().getPageQuotation().beginSelection(currentX, currentY);
        }
    }

}
