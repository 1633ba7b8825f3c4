/*
 * Shows a book as a ViewFlipper of BookView children and tracks the current, next and previous
 * page positions. Each flip or repaint recomputes the neighbours from the CalculateLitresBook and
 * loads them into the adjacent children, so the next flip reveals a page already laid out. Touches
 * go through onTouchEvent to PageFlipperGesture and a GestureDetector, which call back
 * showNextPage and showPrevPage. setBook must come before any repaint, and setPageThrough before
 * the first touch, because they create the book reference and the detector those paths use. The
 * flipper also listens to the progress SeekBar, mapping percent to a paragraph.
 */
package ru.calvovel.android.flybook.ui.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import java.io.IOException;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.litres_book.BookPosition;
import ru.calvovel.android.flybook.litres_book.BookView;
import ru.calvovel.android.flybook.litres_book.CalculateLitresBook;
import ru.calvovel.android.flybook.ui.BookViewActivity;
import ru.calvovel.android.flybook.ui.read.BookStyle;
import ru.calvovel.android.flybook.ui.utils.Utils;

public final class PageViewFlipper extends ViewFlipper implements SeekBar.OnSeekBarChangeListener {
    private static final int SLIDE_DURATION = 250;
    /**
     * Marker for no position yet: moveToCurrent does nothing while currentPosition equals it, and
     * setCurrentPosition maps a (-1, -1) position to the cover page.
     */
    private static final BookPosition INIT_BOOK_POSITION = new BookPosition(-1, -1);
    private BookPosition currentPosition;
    /**
     * Null means no page in that direction; hasNextPage and hasPrevPage test exactly this.
     */
    private BookPosition nextPagePosition;
    private BookPosition prevPagePosition;
    private BookViewActivity context;
    private CalculateLitresBook calculateBook;
    private boolean turnAnimate;
    private String tapZoneType;
    private BookStyle bookViewStyle;
    private PageFlipperGesture pageFlipperGesture;
    private GestureDetector gestureDetector;

    public PageViewFlipper(Context context) {
        super(context);
        // The context must be a BookViewActivity; the cast throws otherwise.
        this.context = (BookViewActivity) context;
        initView();
    }

    public PageViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = (BookViewActivity) context;
        initView();
    }

    public void setBook(CalculateLitresBook book) {
        this.calculateBook = book;
        // The current, next and previous children all get the book; with wrap-around these may be
        // the same child when there are fewer than three.
        setCalculateBookToChilds();
    }

    private void setCalculateBookToChilds() {
        getCurrentPageView().setBook(calculateBook);
        getNextView().setBook(calculateBook);
        getPrevView().setBook(calculateBook);
    }

    /**
     * Set flipping effect
     *
     * @param turnAnimate             animation on the turn of the page (slide)
     * @param tapZoneType             type of the tap zone, e.g. 'horizontal'
     * @param tapZoneReverse          swap the next and previous page tap zones
     * @param brightnessGestureEnabled enable brightness management by left side swipe
     */
    public void setPageThrough(boolean turnAnimate, String tapZoneType, boolean tapZoneReverse, boolean brightnessGestureEnabled) {
        this.turnAnimate = turnAnimate;
        this.tapZoneType = tapZoneType;
        pageFlipperGesture = new PageFlipperGesture(context, this, tapZoneType, tapZoneReverse, brightnessGestureEnabled);
        gestureDetector = new GestureDetector(context, pageFlipperGesture);
        // The detector's own long press stays off because PageFlipperGesture runs its own 700 ms
        // timer for selection.
        gestureDetector.setIsLongpressEnabled(false);
        // Has no effect until currentPosition leaves its initial marker value.
        repaint();
    }

    private void initView() {
        currentPosition = new BookPosition(INIT_BOOK_POSITION);
    }

    public BookPosition getCurrentPosition() {
        return currentPosition;
    }

    public BookPosition getNextPagePosition() {
        return nextPagePosition;
    }

    public void setCurrentPosition(BookPosition current) {
        // An equal position changes nothing. If fetching the cover position fails, the old
        // position stays but the neighbours are still recomputed.
        if (!current.equals(currentPosition)) {
            if (current.getParagraph() == -1 && current.getOffset() == -1) {
                try {
                    currentPosition = calculateBook.getCoverpagePosition();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else currentPosition = current;
            moveToCurrent(false);
        }
    }

    private boolean hasPrevPage() {
        return prevPagePosition != null;
    }

    private boolean hasNextPage() {
        return nextPagePosition != null;
    }

    /**
     * Loads the current and neighbouring views with their positions first, then notifies the activity.
     */
    private void move(final boolean userChanged) {
        // A neighbour view may hold a position laid out for an older page size.
        getCurrentPageView().gotoPosition(currentPosition);
        // Neighbours are loaded only when they exist, so a child may keep an older page at the
        // ends of the book.
        if (hasNextPage()) {
            getNextView().gotoPosition(nextPagePosition);
        }
        if (hasPrevPage()) {
            getPrevView().gotoPosition(prevPagePosition);
        }

        // The Handler posts to the calling thread's looper. The runnable first checks after 200
        // ms, then every 100 ms while flipping or while the in-animation is still running, and
        // only then draws user notes. For a 250 ms slide started at t=0, the check at 200 sees it
        // running and the check at 300 draws.
        final Handler handler = new Handler();
        final Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                Animation slide = getInAnimation();
                if (isFlipping() || slide != null && slide.getStartTime() + slide.getDuration() > AnimationUtils.currentAnimationTimeMillis()) {
                    handler.postDelayed(this, 100);
                } else {
                    getCurrentPageView().drawUserNotes();
                }
            }
        };
        handler.postDelayed(updateRunnable, 200);
        // The activity hears of the new position at once, not after the animation.
        context.positionChanged(currentPosition, userChanged);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepts, so children get touches first and onTouchEvent sees only those they
        // leave unconsumed.
        return false;
    }

    public BookView getNextView() {
        // Wraps around: with three children and child 2 shown, the next view is child 0;
        // getPrevView likewise maps child 0 to the last child.
        return (BookView) (hasNext() ? this.getChildAt(this.getDisplayedChild() + 1) : this.getChildAt(0));
    }

    public BookView getPrevView() {
        return (BookView) (hasPrev() ? this.getChildAt(this.getDisplayedChild() - 1) : this.getChildAt(this.getChildCount() - 1));
    }

    public BookView getCurrentPageView() {
        return (BookView) this.getCurrentView();
    }

    public void showPrevPage() {
        getCurrentPageView().closeNote();
        try {
            BookPosition tmpPrevPos = calculateBook.getPreviousPagePosition(currentPosition);
            // A null result or one equal to the current position means there is no earlier page,
            // so nothing happens.
            if (tmpPrevPos != null && !currentPosition.equals(tmpPrevPos)) {
                if (turnAnimate) {
                    if ("horizontal".equals(tapZoneType)) {
                        // For "horizontal" zones the new page slides in from the left while the
                        // old one leaves right; for any other type both move vertically, the new
                        // page coming from above.
                        setAnimations(AnimationHelper.showAnimation(0, 0, -1, 0), AnimationHelper.showAnimation(0, 0, 0, 1));
                    } else {
                        setAnimations(AnimationHelper.showAnimation(-1, 0, 0, 0), AnimationHelper.showAnimation(0, 1, 0, 0));
                    }
                } else setAnimations(null, null);
                // The flip happens before the positions shift; the child brought in was loaded
                // with prevPagePosition by the last move.
                showPrevious();
                // The old current page becomes the next one, rebuilt from its paragraph and
                // offset.
                nextPagePosition = new BookPosition(currentPosition.getParagraph(), currentPosition.getOffset());
                currentPosition = tmpPrevPos;
                try {
                    prevPagePosition = calculateBook.getPreviousPagePosition(currentPosition);
                } finally {
                    move(true);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void showNextPage() {
        getCurrentPageView().closeNote();
        try {
            BookPosition tmpNextPos = calculateBook.getNextPagePosition(currentPosition);
            // The flip is refused when the next page would start at paragraph
            // getParagraphCountBeforeNotes(), so paging forward stops there.
            if (tmpNextPos != null && calculateBook.getParagraphCountBeforeNotes() != tmpNextPos.getParagraph()) {
                if (turnAnimate) {
                    if ("horizontal".equals(tapZoneType)) {
                        // Mirror of showPrevPage: the new page enters from the right, or from
                        // below when the tap zones aren't "horizontal".
                        setAnimations(AnimationHelper.showAnimation(0, 0, 1, 0), AnimationHelper.showAnimation(0, 0, 0, -1));
                    } else {
                        setAnimations(AnimationHelper.showAnimation(1, 0, 0, 0), AnimationHelper.showAnimation(0, -1, 0, 0));
                    }
                } else setAnimations(null, null);
                showNext();
                prevPagePosition = new BookPosition(currentPosition.getParagraph(), currentPosition.getOffset());
                currentPosition = tmpNextPos;
                try {
                    nextPagePosition = calculateBook.getNextPagePosition(currentPosition);
                } finally {
                    move(true);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setAnimations(Animation inAnimation, Animation outAnimation) {
        this.setInAnimation(inAnimation);
        this.setOutAnimation(outAnimation);
    }

    private boolean hasPrev() {
        return this.getDisplayedChild() - 1 >= 0;
    }

    private boolean hasNext() {
        return this.getChildCount() > this.getDisplayedChild() + 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean res = false;
        if (MotionEvent.ACTION_UP == event.getAction()) {
            // If the release ended a selection, the detector never sees the ACTION_UP, so no tap
            // or fling fires on top of it.
            res = pageFlipperGesture.onLongTapUp();
        }
        return res || gestureDetector.onTouchEvent(event);
    }

    private void updateBookViewStyle() {
        calculateBook.setHighlightColor(bookViewStyle.getHighlightColor());
        calculateBook.setQuotationColor(bookViewStyle.getQuotationColor());
        calculateBook.setFontColor(bookViewStyle.getFontColor());
        calculateBook.setFontSize(bookViewStyle.getFontSize());
        // Line spacing is a multiplier of the font size: 1.5 with size 20 gives 30.
        calculateBook.setLineSpacing(bookViewStyle.getLineSpacing() * bookViewStyle.getFontSize());
        calculateBook.setTypeface(bookViewStyle.getTypeface());
        // Re-hands the book to the children before repaint lays out the pages again.
        setBook(calculateBook);
        repaint();
    }

    private void setBookFontSize(float fontSize, float lineSpacing) {
        // Font sizes are given in dp and stored in pixels; line spacing is scaled by the same
        // pixel size.
        float setSize = Utils.dpToPixels(fontSize);
        calculateBook.setFontSize(setSize);
        calculateBook.setLineSpacing(setSize * lineSpacing);
    }

    /**
     * Finds the entry of fontSizeArr whose pixel size equals the current size cut to an int, then
     * steps to the next larger one. With sizes 12, 14, 16 and the font at 14 dp this returns 16.
     * If no entry matches, or the font is already the largest, the largest entry is applied. The
     * returned value is in dp.
     */
    public Integer zoomIn(float lineSpacing) {
        String[] fontSizes = getResources().getStringArray(R.array.fontSizeArr);
        Integer nextSize = -1;
        for (int i = 0; i < fontSizes.length; ++i) {
            if ((int) calculateBook.getFontSize() == Utils.dpToPixels(Integer.parseInt(fontSizes[i]))) {
                if (i + 1 < fontSizes.length) {
                    nextSize = Integer.parseInt(fontSizes[i + 1]);
                    setBookFontSize(nextSize, lineSpacing);
                    break;
                }
            }
        }
        if (-1 == nextSize) {
            nextSize = Integer.parseInt(fontSizes[fontSizes.length - 1]);
            setBookFontSize(nextSize, lineSpacing);
        }
        repaint();
        return nextSize;
    }

    /**
     * Mirror of zoomIn: steps to the next smaller entry, falling back to the smallest when none
     * matches or it is already first.
     */
    public Integer zoomOut(Float lineSpacing) {
        String[] fontSizes = getResources().getStringArray(R.array.fontSizeArr);
        Integer nextSize = -1;
        for (int i = 0; i < fontSizes.length; ++i) {
            if ((int) calculateBook.getFontSize() == Utils.dpToPixels(Integer.parseInt(fontSizes[i]))) {
                if (i - 1 >= 0) {
                    nextSize = Integer.parseInt(fontSizes[i - 1]);
                    setBookFontSize(nextSize, lineSpacing);
                    break;
                }
            }
        }
        if (-1 == nextSize) {
            nextSize = Integer.parseInt(fontSizes[0]);
            setBookFontSize(nextSize, lineSpacing);
        }
        repaint();
        return nextSize;
    }

    public void setBookViewStyle(BookStyle style) {
        this.bookViewStyle = style;
        updateBookViewStyle();
    }

    public void repaint() {
        repaint(false);
    }

    public void repaint(final boolean userChanged) {
        moveToCurrent(userChanged);
        invalidate();
    }

    private void moveToCurrent(boolean userChanged) {
        try {
            // Before any position is set this is a no-op, which keeps early repaint calls from
            // touching the book.
            if (!currentPosition.equals(INIT_BOOK_POSITION)) {
                BookPosition tmpNextPos = calculateBook.getNextPagePosition(currentPosition);
                // nextPagePosition is replaced only when a next page exists and doesn't start at
                // the notes boundary; otherwise it keeps its earlier value.
                if (tmpNextPos != null && tmpNextPos.getParagraph() != calculateBook.getParagraphCountBeforeNotes())
                    nextPagePosition = calculateBook.getNextPagePosition(currentPosition);
                prevPagePosition = calculateBook.getPreviousPagePosition(currentPosition);
                move(userChanged);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Percent maps to a paragraph: progress 50 of 400 paragraphs gives 200, while 100
            // gives 400, clamped to 399.
            int p = (int) Math.round((double) seekBar.getProgress() / 100 * calculateBook.getParagraphCountBeforeNotes());
            p = p < calculateBook.getParagraphCountBeforeNotes() ? p : calculateBook.getParagraphCountBeforeNotes() - 1;
            // The position is changed in place with no repaint; while dragging only the tooltip is
            // redrawn.
            currentPosition.setPosition(p, 0);

            ProgressToolTip tooltip = (ProgressToolTip) context.findViewById(R.id.book_read_progress_tooltip);
            tooltip.setText(progress, calculateBook.getSectionLabel(currentPosition));
            tooltip.invalidate();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int p = (int) Math.round((double) seekBar.getProgress() / 100 * calculateBook.getParagraphCountBeforeNotes());
        p = p < calculateBook.getParagraphCountBeforeNotes() ? p : calculateBook.getParagraphCountBeforeNotes() - 1;
        currentPosition.setPosition(p, 0);
        // On release the same mapping is applied, and repaint(true) lays out the pages and reports
        // the change as user-made.
        repaint(true);
    }

    private static class AnimationHelper {

        public static Animation showAnimation(float fromYPosition, float toYPosition, float xFromPosition, float xToPosition) {
            // Positions are fractions of the parent's size, so 1 and -1 mean one full parent width
            // or height off screen.
            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, xFromPosition, Animation.RELATIVE_TO_PARENT, xToPosition, Animation.RELATIVE_TO_PARENT, fromYPosition, Animation.RELATIVE_TO_PARENT, toYPosition);
            animation.setDuration(SLIDE_DURATION);
            animation.setInterpolator(new AccelerateInterpolator(1.1f));
            return animation;
        }

    }
}
