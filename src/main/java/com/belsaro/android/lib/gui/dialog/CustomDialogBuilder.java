/*
 * Mutable holder of dialog settings with chained setters. Nothing is checked or applied until
 * create passes the builder itself to the CustomDialog constructor, which reads the
 * package-private fields directly. The dialog keeps a reference and reads the button specs, the
 * callbacks and the items again at click time. Changes made while a dialog is showing therefore
 * affect its later clicks. Each create builds a new dialog from the current settings.
 */
package com.belsaro.android.lib.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belsaro.materialdialogs.DialogAction;

/**
 * Collects what a CustomDialog shows (title, content, custom view, input, list, progress,
 * buttons, toolbar) and builds it with create() or show().
 * <p>
 * A button dismisses the dialog after its listener has run when its own autoDismiss flag says
 * so; buttons set without the flag follow setAutoDismiss (default true).
 */
public class CustomDialogBuilder {

	/** Label, listener and auto dismiss flag of one button (autoDismiss null = builder's flag). */
	static class ButtonSpec {
		CharSequence label;
		/**
		 * Boxed, so null can mean "not set". CustomDialog resolves null to the builder's
		 * autoDismiss.
		 */
		Boolean autoDismiss;
		DialogInterface.OnClickListener listener;
	}

	final Context context;
	/**
	 * 0 means no accent colour, and CustomDialog then skips all tinting.
	 */
	int accentColor;
	boolean cancelable = true;
	boolean autoDismiss = true;
	CharSequence title;
	CharSequence content;
	View customView;
	boolean wrapInScrollView;
	ButtonSpec positive, negative, neutral;

	boolean progress;
	boolean progressIndeterminate;
	int progressMax;

	/**
	 * -1 means not set. setInput turns it into plain text only while it is still -1, so
	 * setInputType works before or after setInput.
	 */
	int inputType = -1;
	/**
	 * A negative minimum or a maximum <= 0 adds no limit on that side.
	 */
	int inputMinLength = -1;
	int inputMaxLength = -1;
	boolean inputAllowEmpty;
	/**
	 * Its presence alone turns on the text field in CustomDialog.
	 */
	OnDialogInput inputCallback;

	CharSequence[] items;
	/**
	 * -1 leaves no item checked.
	 */
	int selectedIndex = -1;
	OnDialogSingleChoice singleChoiceCallback;

	MaterialSimpleListAdapter adapter;
	RecyclerView.LayoutManager layoutManager;

	boolean fullscreen;
	boolean showToolbar;
	int toolbarImage;
	/**
	 * Boxed, so null keeps the toolbar's theme colour, while any int, including 0, is applied.
	 */
	Integer toolbarBackgroundColor;
	Integer toolbarForegroundColor;

	public CustomDialogBuilder(Context context) {
		this.context = context;
	}

	public CustomDialogBuilder setAccentColor(int accentColor) {
		this.accentColor = accentColor;
		return this;
	}

	public CustomDialogBuilder setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		return this;
	}

	public CustomDialogBuilder setAutoDismiss(boolean autoDismiss) {
		this.autoDismiss = autoDismiss;
		return this;
	}

	public CustomDialogBuilder setTitle(CharSequence title) {
		this.title = title;
		return this;
	}

	public CustomDialogBuilder setContent(CharSequence content) {
		this.content = content;
		return this;
	}

	public CustomDialogBuilder setView(View view) {
		// Adds the view as it is, with no ScrollView around it.
		return setView(view, false);
	}

	public CustomDialogBuilder setView(View view, boolean wrapInScrollView) {
		this.customView = view;
		this.wrapInScrollView = wrapInScrollView;
		return this;
	}

	// ---------- buttons

	public CustomDialogBuilder setPositiveButton(CharSequence label, DialogInterface.OnClickListener listener) {
		// A null autoDismiss makes this button follow setAutoDismiss, as read when it is clicked.
		positive = button(label, null, listener);
		return this;
	}

	public CustomDialogBuilder setPositiveButton(CharSequence label, boolean autoDismiss, DialogInterface.OnClickListener listener) {
		// Passing false leaves the dialog open after the listener runs. The listener then has to
		// dismiss the dialog itself.
		positive = button(label, autoDismiss, listener);
		return this;
	}

	public CustomDialogBuilder setPositiveButton(int labelRes, DialogInterface.OnClickListener listener) {
		// The text is resolved at once with the builder's context. An unknown id throws
		// Resources.NotFoundException.
		return setPositiveButton(context.getText(labelRes), listener);
	}

	public CustomDialogBuilder setNegativeButton(CharSequence label, DialogInterface.OnClickListener listener) {
		negative = button(label, null, listener);
		return this;
	}

	public CustomDialogBuilder setNegativeButton(CharSequence label, boolean autoDismiss, DialogInterface.OnClickListener listener) {
		negative = button(label, autoDismiss, listener);
		return this;
	}

	public CustomDialogBuilder setNegativeButton(int labelRes, DialogInterface.OnClickListener listener) {
		return setNegativeButton(context.getText(labelRes), listener);
	}

	public CustomDialogBuilder setNeutralButton(CharSequence label, DialogInterface.OnClickListener listener) {
		neutral = button(label, null, listener);
		return this;
	}

	public CustomDialogBuilder setNeutralButton(CharSequence label, boolean autoDismiss, DialogInterface.OnClickListener listener) {
		neutral = button(label, autoDismiss, listener);
		return this;
	}

	/**
	 * A later call for the same button replaces the whole spec, label and listener together.
	 */
	private static ButtonSpec button(CharSequence label, Boolean autoDismiss, DialogInterface.OnClickListener listener) {
		ButtonSpec spec = new ButtonSpec();
		spec.label = label;
		spec.autoDismiss = autoDismiss;
		spec.listener = listener;
		return spec;
	}

	ButtonSpec getButton(DialogAction action) {
		// May return null, which CustomDialog treats as a button that is not shown.
		switch (action) {
			case POSITIVE: return positive;
			case NEGATIVE: return negative;
			default: return neutral;
		}
	}

	// ---------- progress, input, lists

	/** Shows a progress bar beside the content; max only counts when not indeterminate. */
	public CustomDialogBuilder setProgress(boolean indeterminate, int max) {
		// Also turns on the content area in CustomDialog, even when no content text was set.
		this.progress = true;
		this.progressIndeterminate = indeterminate;
		this.progressMax = max;
		return this;
	}

	public CustomDialogBuilder setInputType(int inputType) {
		this.inputType = inputType;
		return this;
	}

	/** The positive button is enabled only while the input length is within min..max (max <= 0: no upper limit). */
	public CustomDialogBuilder setInputRange(int minLength, int maxLength) {
		// Example: (1, 0) requires at least one character and sets no upper limit. (-1, -1) adds
		// no limits, leaving only the empty-input rule.
		this.inputMinLength = minLength;
		this.inputMaxLength = maxLength;
		return this;
	}

	/** Adds a text field; the positive button hands its text to callback (disabled while empty unless allowEmptyInput). */
	public CustomDialogBuilder setInput(boolean allowEmptyInput, OnDialogInput callback) {
		this.inputAllowEmpty = allowEmptyInput;
		this.inputCallback = callback;
		// Only fills in a default. A type already set through setInputType is kept.
		if (inputType == -1) inputType = InputType.TYPE_CLASS_TEXT;
		return this;
	}

	/** Single choice list with selectedIndex checked; the positive button hands the checked item to callback. */
	public CustomDialogBuilder setItems(CharSequence[] items, int selectedIndex, OnDialogSingleChoice callback) {
		// The array is stored as given, not copied. The positive button indexes into it at click
		// time.
		this.items = items;
		this.selectedIndex = selectedIndex;
		// With a null callback the list still shows, but the positive button reports no selection.
		this.singleChoiceCallback = callback;
		return this;
	}

	/** Shows the rows of adapter; a tapped row goes to the adapter's callback. layoutManager null = vertical list. */
	public CustomDialogBuilder adapter(MaterialSimpleListAdapter adapter, RecyclerView.LayoutManager layoutManager) {
		// The adapter learns of its dialog only in CustomDialog's constructor, through setDialog.
		this.adapter = adapter;
		this.layoutManager = layoutManager;
		return this;
	}

	// ---------- fullscreen and toolbar

	public CustomDialogBuilder setFullscreen(boolean fullscreen) {
		// Read once, when the dialog is constructed, to choose its theme and window size.
		this.fullscreen = fullscreen;
		return this;
	}

	public CustomDialogBuilder setShowToolbar(boolean showToolbar) {
		this.showToolbar = showToolbar;
		return this;
	}

	public CustomDialogBuilder setToolbarImage(int drawableRes) {
		// A drawable resource id. 0, the default, shows no logo.
		this.toolbarImage = drawableRes;
		return this;
	}

	public CustomDialogBuilder setToolbarBackgroundColor(int color) {
		this.toolbarBackgroundColor = color;
		return this;
	}

	public CustomDialogBuilder setToolbarForegroundColor(int color) {
		this.toolbarForegroundColor = color;
		return this;
	}

	// ---------- build

	public CustomDialog create() {
		// Each call builds a new dialog. A custom view moves to the newest dialog, because
		// CustomDialog detaches it from its previous parent.
		return new CustomDialog(this);
	}

	public CustomDialog show() {
		CustomDialog dialog = create();
		// Returns the dialog already showing, so setTimeout or getInputEditText can still be
		// called on it.
		dialog.show();
		return dialog;
	}
}
