/*
 * Pages are laid out in a row at multiples of the pager's width, and the pager scrolls
 * horizontally to reveal them. Touch handling moves the scroll with the finger and, on release,
 * picks a page by position or fling speed. setCurrentPage then animates there with the Scroller,
 * which computeScroll drives frame by frame. currentPage is the index the listeners were last told
 * about, and layout and the fling test align to it.
 */
package com.calvinor.android.common.ui.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out side by side, each as wide as the pager, and shows one at a time; a
 * horizontal swipe or setCurrentPage moves to another page and tells the page listeners.
 */
public class Pager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageChanged(int index);
    }

    public final List<OnPageChangeListener> pageListeners = new ArrayList<OnPageChangeListener>();
    private final Scroller scroller;
    /**
     * The distance in pixels a finger must travel sideways before the pager takes the gesture.
     */
    private final int touchSlop;
    private final int minFlingVelocity;
    /**
     * Obtained on the first touch event and recycled at up or cancel.
     */
    private VelocityTracker velocityTracker;
    private int currentPage;
    private float downX;
    private float downY;
    /**
     * The finger's x at the previous event; each move scrolls by the difference from it.
     */
    private float lastX;
    private boolean dragging;

    public Pager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setCurrentPage(int index) {
        // Clamped to the children: with 3 pages, index 5 becomes 2, and with none, any index
        // becomes 0.
        index = Math.max(0, Math.min(index, getChildCount() - 1));
        int dx = index * getWidth() - getScrollX();
        // Duration equals the distance in pixels, capped at 500 ms: from scrollX 1080 to page 2 of
        // width 1080 takes 500 ms.
        scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx), 500));
        invalidate();
        // Listeners hear only real changes; snapping back to the same page animates without
        // notifying them.
        if (index != currentPage) {
            currentPage = index;
            for (OnPageChangeListener listener : pageListeners) {
                listener.onPageChanged(index);
            }
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        // Ends any animation and returns to page 0 so the next children start at the first page;
        // listeners are not told.
        scroller.forceFinished(true);
        scrollTo(0, 0);
        currentPage = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every child is measured at exactly the pager's own size.
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        // After a size change the scroll jumps, unanimated, to the current page's new offset so
        // the page stays aligned.
        if (changed) {
            scroller.forceFinished(true);
            scrollTo(currentPage * width, 0);
        }
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame applies its position and asks for the next frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    /** Takes over a gesture only once it moves more sideways than up or down. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = ev.getX();
            downY = ev.getY();
            // Touching during a settling animation takes the gesture at once, so the finger can
            // catch the page.
            dragging = !scroller.isFinished();
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = Math.abs(ev.getX() - downX);
            if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                dragging = true;
                lastX = ev.getX();
            }
            break;
        default:
            // Any other action, including up and cancel, ends the drag.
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
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            scroller.forceFinished(true);
            downX = lastX = ev.getX();
            break;
        case MotionEvent.ACTION_MOVE:
            int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
            // The finger moving 30 px left raises scrollX by 30; the result is clamped between 0
            // and the last page's offset.
            int x = (int) (getScrollX() + lastX - ev.getX());
            scrollTo(Math.max(0, Math.min(x, maxScroll)), 0);
            lastX = ev.getX();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            velocityTracker.computeCurrentVelocity(1000);
            float velocity = velocityTracker.getXVelocity();
            // Rounds to the nearest page: with width 1000, scrollX 1400 gives (1400 + 500) / 1000
            // = page 1.
            int page = getWidth() == 0 ? 0 : (getScrollX() + getWidth() / 2) / getWidth();
            // A fast fling overrides the rounding: from page 1 at scrollX 900, a quick rightward
            // swipe gives page 0 even though rounding gives 1.
            if (velocity > minFlingVelocity * 4 && getScrollX() < currentPage * getWidth()) {
                page = currentPage - 1;
            } else if (velocity < -minFlingVelocity * 4 && getScrollX() > currentPage * getWidth()) {
                page = currentPage + 1;
            }
            setCurrentPage(page);
            velocityTracker.recycle();
            velocityTracker = null;
            dragging = false;
            break;
        default:
            break;
        }
        return true;
    }
}
