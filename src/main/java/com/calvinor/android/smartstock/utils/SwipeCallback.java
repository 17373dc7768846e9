/*
 * Receives swipe directions, with optional gesture coordinates, and double taps from a gesture
 * listener.
 */
package com.calvinor.android.smartstock.utils;

import android.view.MotionEvent;

public interface SwipeCallback {
    int SWIPE_DIRECTION_UP = 1;
    int SWIPE_DIRECTION_DOWN = 2;
    int SWIPE_DIRECTION_LEFT = 3;
    int SWIPE_DIRECTION_RIGHT = 4;

    void onSwipe(int direction, Candle c);
    void onDoubleTap(MotionEvent e);

}
