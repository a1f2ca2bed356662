/*
 * A horizontal, clickable LinearLayout that builds its own children from the styled attributes: an
 * ImageView when an icon resource is given, then a TextView, laid over a GradientDrawable
 * background. All attributes are read only once, in the constructor.
 */
package com.belsaro.fancybuttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaro.android.lib.R;

/**
 * A flat button with an optional icon left of its text, a fill colour and rounded corners, set
 * from the layout (fb_text, fb_textColor, fb_defaultColor, fb_iconResource, fb_radius).
 */
public class FancyButton extends LinearLayout {

	public FancyButton(Context context) {
		this(context, null);
	}

	public FancyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		setClickable(true);
		setFocusable(true);
		// 10dp converted to pixels for the screen density, e.g. 30 px at density 3; it is used as
		// padding on every side and as the gap after the icon.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		setPadding(pad, pad, pad, pad);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FancyButton);
		// 0 means no icon was given, so no ImageView is added and the text stands alone.
		int icon = a.getResourceId(R.styleable.FancyButton_fb_iconResource, 0);
		if (icon != 0) {
			ImageView iconView = new ImageView(context);
			iconView.setImageResource(icon);
			iconView.setPadding(0, 0, pad, 0);
			addView(iconView);
		}
		TextView textView = new TextView(context);
		// A missing fb_text gives null, which shows as no text.
		textView.setText(a.getText(R.styleable.FancyButton_fb_text));
		textView.setTextColor(a.getColor(R.styleable.FancyButton_fb_textColor, Color.WHITE));
		addView(textView);

		GradientDrawable background = new GradientDrawable();
		background.setColor(a.getColor(R.styleable.FancyButton_fb_defaultColor, Color.DKGRAY));
		// A radius of 0 gives square corners.
		background.setCornerRadius(a.getDimension(R.styleable.FancyButton_fb_radius, 0f));
		setBackground(background);
		// Recycled only after the last attribute has been read.
		a.recycle();
	}
}
