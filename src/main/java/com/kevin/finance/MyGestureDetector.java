/*
 * Turns horizontal flings into tab switches on a Finance_androidActivity. A fling that drifts more
 * than 250 px vertically is ignored. Otherwise a move of over 120 px at over 100 px/s switches to
 * the right tab when moving leftward, and to the left tab when moving rightward.
 */
package com.kevin.finance;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 100;
	
	Finance_androidActivity mParent = null;
	public MyGestureDetector(Activity parent) {
		// Throws ClassCastException if the parent is any other activity type.
		mParent = (Finance_androidActivity)parent;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Any exception raised during the checks is swallowed, and the fling is reported as
		// unhandled.
		try {
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				return false;
			// right to left swipe
			else if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && 
					Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {		
				mParent.switchRightTab();
				return true;
			}  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && 
					Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				mParent.switchLeftTab();
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
}
