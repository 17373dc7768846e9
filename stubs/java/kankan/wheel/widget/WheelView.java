// Stand-in for the kankan wheel widget (not served here): a vertical picker over an adapter's
// items. It shows the current item in the middle row with its neighbours above and below; a drag
// or fling moves through the items, a tap on a neighbour moves to it, and each change of the
// current item is told to the listeners.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends LinearLayout {

    /** The current item. */
    private int currentItem;

    private AbstractWheelTextAdapter adapter;
    private int visibleItems = 5;
    private final List<OnWheelChangedListener> listeners = new ArrayList<OnWheelChangedListener>();
    private final GestureDetector gestures;
    private final Paint linePaint = new Paint();
    /** Drag distance not yet turned into item steps. */
    private float dragged;
    /** Steps left of a fling, positive towards later items. */
    private int flingSteps;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(2);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                dragged = 0;
                flingSteps = 0;
                removeCallbacks(flingStep);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                int height = itemHeight();
                dragged += dy;
                while (dragged >= height) {
                    dragged -= height;
                    setCurrentItem(currentItem + 1);
                }
                while (dragged <= -height) {
                    dragged += height;
                    setCurrentItem(currentItem - 1);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // about a quarter of a second's travel, in items
                flingSteps = (int) (-vy / 4 / itemHeight());
                post(flingStep);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                setCurrentItem(currentItem + (int) (e.getY() / itemHeight()) - visibleItems / 2);
                return true;
            }
        });
    }

    private final Runnable flingStep = new Runnable() {
        @Override
        public void run() {
            if (flingSteps == 0) {
                return;
            }
            int before = currentItem;
            setCurrentItem(currentItem + Integer.signum(flingSteps));
            flingSteps = currentItem == before ? 0 : flingSteps - Integer.signum(flingSteps);
            postDelayed(this, 40);
        }
    };

    private int itemHeight() {
        return Math.max(1, getHeight() / visibleItems);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setVisibleItems(int count) {
        visibleItems = Math.max(1, count);
        fillRows();
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        fillRows();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        listeners.add(listener);
    }

    /** Moves to the item (kept within the adapter's items) and tells the listeners if it changed. */
    public void setCurrentItem(int index) {
        if (adapter != null) {
            index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        }
        if (index < 0 || index == currentItem) {
            return;
        }
        int oldItem = currentItem;
        currentItem = index;
        fillRows();
        for (OnWheelChangedListener listener : listeners) {
            listener.onChanged(this, oldItem, currentItem);
        }
    }

    /** Shows the current item in the middle row; rows past either end stay blank. */
    private void fillRows() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getItemsCount();
        while (getChildCount() > visibleItems) {
            removeViewAt(getChildCount() - 1);
        }
        for (int row = 0; row < visibleItems && count > 0; row++) {
            int index = currentItem - visibleItems / 2 + row;
            boolean blank = index < 0 || index >= count;
            View old = row < getChildCount() ? getChildAt(row) : null;
            View view = adapter.getItem(blank ? 0 : index, old, this);
            view.setVisibility(blank ? INVISIBLE : VISIBLE);
            if (view != old) {
                if (old != null) {
                    removeViewAt(row);
                }
                addView(view, row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        getParent().requestDisallowInterceptTouchEvent(true);
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // frame the middle row
        View middle = getChildAt(visibleItems / 2);
        if (middle != null) {
            canvas.drawLine(0, middle.getTop(), getWidth(), middle.getTop(), linePaint);
            canvas.drawLine(0, middle.getBottom(), getWidth(), middle.getBottom(), linePaint);
        }
    }
}
