/*
 * Turns a raw touch stream into a click. touch stores the position on ACTION_DOWN, and on
 * ACTION_UP it calls the overridable onClick if the finger moved at most 5 pixels on each axis.
 */
package com.belsaro.mdc.android.gui.helper;

import android.view.MotionEvent;

public class TouchEventToClickEvent {
	private static final int CLICK_ACTION_THRESHHOLD = 5;
	private float startX;
	private float startY;
	public void touch(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = ev.getX();
			startY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			float endX = ev.getX();
			float endY = ev.getY();
			if (isAClick(startX, endX, startY, endY)) {
				onClick();
			}
			break;
		}
	}
	public void onClick(){}
	private boolean isAClick(float startX, float endX, float startY, float endY) {
		float differenceX = Math.abs(startX - endX);
		float differenceY = Math.abs(startY - endY);
		// Example: down at (10,10) and up at (15,12) is a click; up at (16,10) is not.
		if (differenceX > CLICK_ACTION_THRESHHOLD || differenceY > CLICK_ACTION_THRESHHOLD) {
			return false;
		}
		return true;
	}
}
