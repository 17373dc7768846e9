/*
 * List view that draws an extra header view over the top of its rows. The header is never added as
 * a child: the list measures it in onMeasure, places it at the top-left in onLayout, and draws it
 * itself after the rows in dispatchDraw. The header's content comes from refreshHeader, which runs
 * on every layout and can also be called directly. Content is filled in only when the adapter
 * implements HeaderConfigurer.
 */
package com.calvinor.android.smartstock.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that maintains a header pinned at the top of the list.
 */
public class PinnedHeaderListView extends ListView {

    /**
     * Implemented by the list's adapter to fill the pinned header view with content.
     */
    public interface HeaderConfigurer {
        void setupHeader(View header);
    }

    private HeaderConfigurer headerAdapter;
    // view drawn pinned at the top of the list
    private View pinnedHeaderView;

    /**
     * Header size cached from the last measure and reused each time the header is laid out.
     */
    private int headerWidth;
    private int headerHeight;

    /**
     * Stays false until refreshHeader has run with both a header and a configurer, so nothing is
     * drawn before the header has content.
     */
    private boolean headerShown;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderView(View view) {
        pinnedHeaderView = view;
        if (pinnedHeaderView != null) {
            // Fading edges are turned off while a header is set; the layout request makes the next
            // measure and layout include the header.
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Only an adapter that implements HeaderConfigurer can fill the header; with any other
        // adapter refreshHeader does nothing.
        if (adapter instanceof HeaderConfigurer) {
            headerAdapter = (HeaderConfigurer) adapter;
        } else {
            headerAdapter = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (pinnedHeaderView != null) {
            // Measured with the list's own specs, after the list itself has been measured.
            measureChild(pinnedHeaderView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = pinnedHeaderView.getMeasuredWidth();
            headerHeight = pinnedHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pinnedHeaderView != null) {
            pinnedHeaderView.layout(0, 0, headerWidth, headerHeight);
            getFirstVisiblePosition();
            refreshHeader();
        }
    }

    public final void refreshHeader() {

        if (pinnedHeaderView == null || headerAdapter == null) {
            return;
        }

        headerAdapter.setupHeader(pinnedHeaderView);
        // Puts the header back at the top if setupHeader moved it.
        if (pinnedHeaderView.getTop() != 0) {
            pinnedHeaderView.layout(0, 0, headerWidth, headerHeight);
        }
        headerShown = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerShown && pinnedHeaderView != null) {
            // Drawn after the rows so the header covers whichever row is scrolled beneath it.
            drawChild(canvas, pinnedHeaderView, getDrawingTime());
        }
    }

}
