/*
 * Turns touches on a view into swipe and double-tap callbacks on a SwipeCallback. It acts both as
 * the view's touch listener and as its GestureDetector's listener. onTouch compares the down and
 * up x positions by itself and reports only left or right, with no Candle. The detector path
 * reports flings with a Candle built from the start and end raw coordinates, and also handles
 * taps. onTouch does not pass events to the detector, so the detector only sees events that are
 * forwarded to the public detector field.
 */
package com.calvinor.android.smartstock.utils;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

	private Activity activity;
	public GestureDetector detector;
	private SwipeCallback listener;

	/**
	 * These are pixel thresholds for flings. A fling needs more than minDistance along an axis and
	 * a speed above minVelocity. Movement beyond maxOffset on either axis rejects the fling.
	 */
	private int minDistance = 100; // 移动量
	private int maxOffset = 350; // 修正偏移量
	private int minVelocity = 100; // 速度量

	public int tapMode = 2;
	public boolean enabled = true;
	
	public boolean singleTapped = false;
	
	/**
	 * Holds the x of the last ACTION_DOWN, read on ACTION_UP.
	 */
	float downX = 0.0f;

	public SwipeGestureListener(Activity activity, SwipeCallback listener) {
		this.activity = activity;
		this.detector = new GestureDetector(activity, this);
		this.listener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event == null) {
			return false;
		} else {
			//监听光标左右移动
			switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN: {
			    	downX = event.getX();
				}   		
			    	break;
			    case MotionEvent.ACTION_UP: {
			    	float upX = event.getX();
			    	// Equal x reports nothing, but any other horizontal difference, however small,
			    	// reports a swipe.
			    	if (downX < upX) {
			    		this.listener.onSwipe(SwipeCallback.SWIPE_DIRECTION_RIGHT, null);
			    	} 
			    	if (downX > upX) {
			    		this.listener.onSwipe(SwipeCallback.SWIPE_DIRECTION_LEFT, null);
			    	}
			    }
			    	break;
			}
			// Consumes every non-null event, including moves.
			return true;
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2 == null) {
			return false;
		} else {
			float deltaX = Math.abs(e1.getX() - e2.getX());
			float deltaY = Math.abs(e1.getY() - e2.getY());

			// Example: a 400 px drag exceeds maxOffset 350 and is ignored however fast it is.
			if (deltaX > this.maxOffset || deltaY > this.maxOffset) {
				return false;
			}

			float absVelocityX = Math.abs(velocityX);
			float absVelocityY = Math.abs(velocityY);

			boolean result = true;

			Candle c = new Candle(e1.getRawX(), e1.getRawY(), e2.getRawX(), e2.getRawY());
			// The horizontal axis is checked first. With deltaX 150 and deltaY 200, both above 100
			// at enough speed, the fling is reported as left or right.
			if (absVelocityX > this.minVelocity && deltaX > this.minDistance) {
				if (e1.getX() > e2.getX()) {
					this.listener.onSwipe(SwipeCallback.SWIPE_DIRECTION_LEFT, c);
				} else {
					this.listener.onSwipe(SwipeCallback.SWIPE_DIRECTION_RIGHT, c);
				}
			} else if (absVelocityY > this.minVelocity && deltaY > this.minDistance) {
				if (e1.getY() > e2.getY()) {
					this.listener.onSwipe(SwipeCallback.SWIPE_DIRECTION_UP, c);
				} else {
					this.listener.onSwipe(SwipeCallback.SWIPE_DIRECTION_DOWN, c);
				}
			} else {
				result = false;
			}
			return result;
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		singleTapped = true;
		// Returns false so the tap is not consumed; nothing here resets singleTapped.
		return false;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		this.listener.onDoubleTap(e);
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		// Consumes every event that is part of a double-tap gesture.
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// In tapMode 2, a confirmed single tap is sent to the activity again with its action set
		// to -13.
		if (this.tapMode == 2) {
			e.setAction(-13);
			this.activity.dispatchTouchEvent(e);
		}
		return false;
	}
}
