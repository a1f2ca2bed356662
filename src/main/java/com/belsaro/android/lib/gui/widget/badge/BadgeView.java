/*
 * Builds a small bold white text badge on a rounded coloured background. Given a target, it moves
 * the target into a new FrameLayout that takes the target's old index and layout params in the
 * parent, and places the badge on top. The badge's spot in that frame comes from a position
 * constant plus an equal margin on all sides. Both are re-applied whenever either changes. show
 * and hide only toggle visibility; the text is set through the normal TextView setters.
 */
package com.belsaro.android.lib.gui.widget.badge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small rounded counter laid over a corner of a target view. The target is wrapped in a
 * FrameLayout that takes its place in the parent; the badge starts hidden.
 */
public class BadgeView extends TextView {

	/**
	 * Position constants for setBadgePosition; any other value falls back to top right.
	 */
	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;
	public static final int POSITION_CENTER = 5;

	private int mBadgePosition = POSITION_TOP_RIGHT;
	private int mBadgeMargin;

	public BadgeView(Context context, View target) {
		super(context);
		// Sizes are converted from dp so the badge scales with screen density.
		mBadgeMargin = dip(5);
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		setPadding(dip(5), 0, dip(5), 0);
		GradientDrawable background = new GradientDrawable();
		background.setCornerRadius(dip(8));
		background.setColor(Color.parseColor("#CCFF0000"));
		setBackground(background);
		// Starts hidden; show has to be called to make it appear.
		setVisibility(View.GONE);
		if (target != null) attach(target);
	}

	private void attach(View target) {
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		// A target that is not yet in any parent still gets wrapped, but the container is then
		// attached nowhere.
		ViewGroup parent = (ViewGroup) target.getParent();
		FrameLayout container = new FrameLayout(getContext());
		if (parent != null) {
			// The index is read before removal so the container takes the target's exact slot. The
			// target's layout params move to the container, keeping its size and place in the
			// parent layout.
			int index = parent.indexOfChild(target);
			parent.removeView(target);
			parent.addView(container, index, lp);
		}
		// The target is added first so the badge, added after it, is drawn above it.
		container.addView(target);
		container.addView(this);
		applyLayoutParams();
	}

	private void applyLayoutParams() {
		// New params each time; WRAP_CONTENT keeps the badge the size of its text plus padding.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		switch (mBadgePosition) {
			case POSITION_TOP_LEFT: lp.gravity = Gravity.LEFT | Gravity.TOP; break;
			case POSITION_BOTTOM_LEFT: lp.gravity = Gravity.LEFT | Gravity.BOTTOM; break;
			case POSITION_BOTTOM_RIGHT: lp.gravity = Gravity.RIGHT | Gravity.BOTTOM; break;
			case POSITION_CENTER: lp.gravity = Gravity.CENTER; break;
			default: lp.gravity = Gravity.RIGHT | Gravity.TOP; break;
		}
		// The same margin on every side, so only the sides the gravity touches have a visible
		// effect.
		lp.setMargins(mBadgeMargin, mBadgeMargin, mBadgeMargin, mBadgeMargin);
		setLayoutParams(lp);
	}

	public void setBadgePosition(int position) {
		mBadgePosition = position;
		applyLayoutParams();
	}

	/** Margin from the target's edges, in pixels. */
	public void setBadgeMargin(int margin) {
		mBadgeMargin = margin;
		applyLayoutParams();
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	private int dip(int value) {
		// The int cast rounds down: 5 dp at density 1.5 gives 7 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}
}
