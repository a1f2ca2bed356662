/*
 * Builds view animations whose offsets are relative to the parent, so 1f means one full parent
 * width or height away. Each slide method fixes the start and end offsets and hands them to slide.
 * slide then sets the duration and the interpolator.
 */
package com.belsaro.android.lib.gui.animation;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;

/**
 * Ready-made view animations: slides in from a side or out to the bottom, and a fade in.
 * A null interpolator means an accelerating one.
 */
public class AnimationFactory {

	public static Animation inFromRightAnimation(long duration, Interpolator interpolator) {
		// Starts one parent width to the right and ends at the view's own place.
		return slide(1f, 0f, 0f, 0f, duration, interpolator);
	}

	public static Animation inFromLeftAnimation(long duration, Interpolator interpolator) {
		return slide(-1f, 0f, 0f, 0f, duration, interpolator);
	}

	public static Animation inFromBottomAnimation(long duration, Interpolator interpolator) {
		return slide(0f, 0f, 1f, 0f, duration, interpolator);
	}

	public static Animation outToBottomAnimation(long duration, Interpolator interpolator) {
		// Starts at the view's own place and ends one parent height lower, just below the parent.
		return slide(0f, 0f, 0f, 1f, duration, interpolator);
	}

	public static Animation fadeInAnimation(long duration, long delay) {
		Animation fadeIn = new AlphaAnimation(0f, 1f);
		fadeIn.setDuration(duration);
		// The fade begins delay milliseconds after the animation is started.
		fadeIn.setStartOffset(delay);
		return fadeIn;
	}

	private static Animation slide(float fromX, float toX, float fromY, float toY, long duration, Interpolator interpolator) {
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, fromY, Animation.RELATIVE_TO_PARENT, toY);
		animation.setDuration(duration);
		// Creates a fresh AccelerateInterpolator per call when none is given, so slides start slow
		// and speed up.
		animation.setInterpolator(interpolator != null ? interpolator : new AccelerateInterpolator());
		return animation;
	}
}
