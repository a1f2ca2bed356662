/*
 * Holds one list row's data behind a fluent Builder: setters store values, build wraps the builder
 * and the getters read its fields. The item keeps a reference to the builder instead of copying
 * its fields, so setters called on the same builder after build still change the item.
 */
package com.belsaro.android.lib.gui.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * One row of a MaterialSimpleListAdapter: an id, an icon, a text and a background colour.
 */
public class MaterialSimpleListItem {

	private final Builder mBuilder;

	private MaterialSimpleListItem(Builder builder) {
		mBuilder = builder;
	}

	public long getId() {
		return mBuilder.mId;
	}

	public Drawable getIcon() {
		return mBuilder.mIcon;
	}

	public CharSequence getContent() {
		return mBuilder.mContent;
	}

	public int getBackgroundColor() {
		return mBuilder.mBackgroundColor;
	}

	@Override
	public String toString() {
		// Falls back to a fixed placeholder when no content was set, so toString never returns
		// null.
		return mBuilder.mContent != null ? mBuilder.mContent.toString() : "(no content)";
	}

	public static class Builder {

		/**
		 * Used only to resolve the icon resource in icon(int).
		 */
		private final Context mContext;
		private long mId;
		private Drawable mIcon;
		private CharSequence mContent;
		private int mBackgroundColor;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder id(long id) {
			mId = id;
			return this;
		}

		public Builder icon(int iconRes) {
			// The drawable is loaded at once from the builder's context, so the item holds a
			// Drawable, not a resource id.
			mIcon = ContextCompat.getDrawable(mContext, iconRes);
			return this;
		}

		public Builder content(CharSequence content) {
			mContent = content;
			return this;
		}

		public Builder backgroundColor(int color) {
			mBackgroundColor = color;
			return this;
		}

		public MaterialSimpleListItem build() {
			return new MaterialSimpleListItem(this);
		}
	}
}
