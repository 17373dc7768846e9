package com.calvinor.android.common.ui.touchlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place: a touch that starts on the left edge of a
 * row (the grab zone, 48dp wide) and moves up or down lifts the row, and releasing it tells the
 * drop listener the old and new positions. Taps, and touches elsewhere, work as in a ListView.
 */
public class TouchListView extends ListView {

    public interface DropListener {
        void onDrop(int from, int to);
    }

    private final int grabWidth;
    private final int touchSlop;
    private final Paint dragPaint = new Paint();
    private DropListener dropListener;
    private boolean grabbing;
    private int grabY;
    private Bitmap dragBitmap;
    private int dragFrom = INVALID_POSITION;
    private int dragOffsetY;
    private int dragY;

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        grabWidth = (int) (48 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        dragPaint.setAlpha(180);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return startsDrag(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION) {
            if (!startsDrag(ev)) {
                return super.onTouchEvent(ev);
            }
            // The list's own tap and scroll handling ends here.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        dragY = (int) ev.getY();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            // Scrolls while the row is held near the top or bottom edge.
            int edge = getHeight() / 6;
            if (dragY < edge) {
                smoothScrollBy(-edge / 4, 0);
            } else if (dragY > getHeight() - edge) {
                smoothScrollBy(edge / 4, 0);
            }
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            int from = dragFrom;
            int to = pointToPosition(getWidth() / 2, Math.max(0, Math.min(dragY, getHeight() - 1)));
            if (to == INVALID_POSITION) {
                to = dragY < getHeight() / 2 ? getFirstVisiblePosition() : getCount() - 1;
            }
            dragBitmap.recycle();
            dragBitmap = null;
            dragFrom = INVALID_POSITION;
            invalidate();
            if (ev.getAction() == MotionEvent.ACTION_UP && to != from && to >= 0 && to < getCount()) {
                dropListener.onDrop(from, to);
            }
            break;
        default:
            break;
        }
        return true;
    }

    /** Follows a touch in the grab zone; true once it has moved far enough to lift its row. */
    private boolean startsDrag(MotionEvent ev) {
        if (dropListener == null || dragFrom != INVALID_POSITION) {
            return false;
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            grabbing = x < grabWidth && pointToPosition(x, y) != INVALID_POSITION;
            grabY = y;
            return false;
        }
        if (ev.getAction() != MotionEvent.ACTION_MOVE) {
            grabbing = false;
            return false;
        }
        if (!grabbing || Math.abs(y - grabY) <= touchSlop) {
            return false;
        }
        grabbing = false;
        int position = pointToPosition(grabWidth / 2, grabY);
        View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
            return false;
        }
        dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragBitmap));
        dragFrom = position;
        dragOffsetY = grabY - row.getTop();
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, 0, dragY - dragOffsetY, dragPaint);
        }
    }
}
