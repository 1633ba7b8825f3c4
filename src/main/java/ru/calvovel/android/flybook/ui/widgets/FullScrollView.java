/*
 * Measures its child without limits and moves the content through the view's own scroll offset.
 * Drags call scrollBy, and flings run an OverScroller that computeScroll steps each frame; every
 * path ends in the clamping scrollTo. onInterceptTouchEvent takes a gesture from children once it
 * passes the slop, and onTouchEvent tracks velocity and scrolls.
 */
package ru.calvovel.android.flybook.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * A FrameLayout that holds one child of any size and scrolls it in both directions by drag and
 * fling. The scroll position is kept within the child's bounds.
 */
public class FullScrollView extends FrameLayout {
    private OverScroller scroller;
    private VelocityTracker velocityTracker;
    private float lastX, lastY;
    private boolean dragging;
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;

    public FullScrollView(Context context) {
        super(context);
        init(context);
    }

    public FullScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        // A ViewGroup with willNotDraw set and no background skips its own draw pass, which is
        // where the scroll bars are drawn.
        setWillNotDraw(false);
    }

    /**
     * The child is measured with no limit on either axis, so it keeps its full size.
     */
    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(unspecified, unspecified);
    }

    /**
     * FrameLayout measures children through this variant, so it must ignore the parent's limits
     * and the margins just as measureChild does.
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(unspecified, unspecified);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Clamps the current offset again after layout, since a smaller child or a larger view can
        // lower the maximum.
        scrollTo(getScrollX(), getScrollY());
    }

    private int getMaxScrollX() {
        if (getChildCount() == 0) return 0;
        // Child size minus the padded viewport, never below 0. A 1500 px child in a 1080 px view
        // with 20 px padding on each side gives 1500 - 1040 = 460.
        return Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private int getMaxScrollY() {
        if (getChildCount() == 0) return 0;
        return Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    @Override
    public void scrollTo(int x, int y) {
        // scrollBy and every fling step come through here and are clamped to 0..max on each axis.
        // When the child fits inside the view, both limits are 0 and the content stays put.
        super.scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), Math.max(0, Math.min(y, getMaxScrollY())));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                // A touch during a running fling is taken at once, so the finger stops the fling
                // instead of reaching a child.
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                // Either axis passing the slop starts a drag. lastX and lastY are reset at that
                // point, so the first scroll step starts where the slop was crossed instead of
                // jumping by the slop.
                if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop) {
                    dragging = true;
                    lastX = ev.getX();
                    lastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = ev.getX();
                float y = ev.getY();
                // The content moves opposite to the delta: moving the finger 30 px left (x drops
                // by 30) gives scrollBy(30, 0).
                scrollBy((int) (lastX - x), (int) (lastY - y));
                lastX = x;
                lastY = y;
                awakenScrollBars();
                break;
            case MotionEvent.ACTION_UP:
                // Pixels per second, capped at the system maximum; the fling negates the velocity
                // for the same reason the drag deltas are reversed.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int vx = (int) velocityTracker.getXVelocity();
                int vy = (int) velocityTracker.getYVelocity();
                if (Math.abs(vx) > minFlingVelocity || Math.abs(vy) > minFlingVelocity) {
                    scroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, getMaxScrollX(), 0, getMaxScrollY());
                    postInvalidate();
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // The tracker is recycled on both UP and CANCEL; the next event obtains a new one.
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        // Runs during drawing. While the scroller is active, each frame jumps to its current point
        // and requests another frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            awakenScrollBars();
            postInvalidate();
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return getChildCount() == 0 ? getWidth() : getChildAt(0).getWidth();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return getChildCount() == 0 ? getHeight() : getChildAt(0).getHeight();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return getScrollX();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return getScrollY();
    }
}
