/*
 * Builds the dialog's views once, in the constructor, from the CustomDialogBuilder it is given. It
 * inflates one layout and shows only the parts the builder set. Button clicks go through
 * onButtonClick. For the positive button that method first hands the input text or the checked
 * item to the builder's callbacks. It then runs the button's listener and dismisses according to
 * the button's or the builder's flag. checkInput keeps the positive button's enabled state in step
 * with the input length on every edit. The builder is kept and read again on each click, so
 * changes made to it later affect later clicks.
 */
package com.belsaro.android.lib.gui.dialog;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsaro.android.lib.R;
import com.belsaro.materialdialogs.DialogAction;
import com.belsaro.materialdialogs.internal.MDTintHelper;

/**
 * The dialog built by CustomDialogBuilder.
 */
public class CustomDialog extends AppCompatDialog {

	/** Told of every key released while the dialog has focus. */
	public interface OnKeyListener {
		/**
		 * Receives this dialog instead of a DialogInterface, so no cast is needed.
		 */
		void onKey(CustomDialog dialog, int keyCode, KeyEvent event);
	}

	private final CustomDialogBuilder mBuilder;
	/**
	 * Bound to the main looper, so timeout clicks run on the UI thread whichever thread calls
	 * setTimeout.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private TextView mTitleView;
	private Toolbar mToolbar;
	private EditText mInput;
	private ListView mList;
	/**
	 * All three are non-null after the constructor, found in the layout, even when the builder
	 * defined no such button.
	 */
	private Button mPositive, mNegative, mNeutral;

	CustomDialog(CustomDialogBuilder builder) {
		// The fullscreen flag picks a theme without an action bar instead of the alert dialog
		// theme. This has to be decided here, because the theme is fixed when the dialog is
		// constructed.
		super(builder.context, builder.fullscreen ? R.style.Theme_AppCompat_Light_NoActionBar : R.style.Theme_AppCompat_Light_Dialog_Alert);
		mBuilder = builder;
		// Removes the window's own title. The title shows in mTitleView or in the toolbar instead.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		View root = LayoutInflater.from(getContext()).inflate(R.layout.lib_dialog_custom, null);
		setContentView(root);
		if (builder.fullscreen) {
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		setCancelable(builder.cancelable);
		// 0 means no accent. Every tint below is then skipped and the widgets keep their theme
		// colours.
		int accent = builder.accentColor;

		mTitleView = root.findViewById(R.id.lib_dlg_title);
		// mToolbar is assigned only here. Once it exists, setTitle writes to it instead of
		// mTitleView.
		if (builder.showToolbar) {
			mToolbar = root.findViewById(R.id.lib_dlg_toolbar);
			mToolbar.setVisibility(View.VISIBLE);
			if (builder.toolbarImage != 0) mToolbar.setLogo(builder.toolbarImage);
			if (builder.toolbarBackgroundColor != null) mToolbar.setBackgroundColor(builder.toolbarBackgroundColor);
			if (builder.toolbarForegroundColor != null) mToolbar.setTitleTextColor(builder.toolbarForegroundColor);
		}
		// Runs after mToolbar is set, so the title goes to the toolbar when one is shown and
		// otherwise to mTitleView.
		setTitle(builder.title);

		// The content area is also shown when only progress was asked for. Its text is then set to
		// null.
		if (builder.content != null || builder.progress) {
			root.findViewById(R.id.lib_dlg_content_scroll).setVisibility(View.VISIBLE);
			((TextView) root.findViewById(R.id.lib_dlg_content)).setText(builder.content);
			if (builder.progress) {
				ProgressBar progressBar = root.findViewById(R.id.lib_dlg_progress);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setIndeterminate(builder.progressIndeterminate);
				if (!builder.progressIndeterminate) progressBar.setMax(builder.progressMax);
				if (accent != 0) MDTintHelper.setTint(progressBar, accent);
			}
		}

		if (builder.customView != null) {
			View view = builder.customView;
			// A view can have only one parent, so it is detached from any earlier one. This lets
			// the same view go into a newly created dialog.
			if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
			if (builder.wrapInScrollView) {
				ScrollView scroll = new ScrollView(getContext());
				scroll.addView(view);
				// The ScrollView then takes the custom view's place in the frame.
				view = scroll;
			}
			FrameLayout frame = root.findViewById(R.id.lib_dlg_custom);
			frame.addView(view);
			frame.setVisibility(View.VISIBLE);
		}

		if (builder.inputCallback != null) {
			mInput = root.findViewById(R.id.lib_dlg_input);
			mInput.setVisibility(View.VISIBLE);
			// setInput already replaced an unset -1 with plain text, so a real input type always
			// arrives here.
			mInput.setInputType(builder.inputType);
			if (accent != 0) mInput.setBackgroundTintList(ColorStateList.valueOf(accent));
			mInput.addTextChangedListener(new TextWatcher() {
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
				// Rechecks after every edit, so the positive button follows the length as the user
				// types.
				@Override public void afterTextChanged(Editable s) { checkInput(); }
			});
		}

		if (builder.items != null) {
			mList = root.findViewById(R.id.lib_dlg_list);
			mList.setVisibility(View.VISIBLE);
			mList.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, builder.items));
			// A negative or out-of-range index leaves nothing checked. The positive button then
			// reports no selection.
			if (builder.selectedIndex >= 0 && builder.selectedIndex < builder.items.length) {
				mList.setItemChecked(builder.selectedIndex, true);
			}
		}

		if (builder.adapter != null) {
			RecyclerView recycler = root.findViewById(R.id.lib_dlg_recycler);
			recycler.setVisibility(View.VISIBLE);
			recycler.setLayoutManager(builder.layoutManager != null ? builder.layoutManager : new LinearLayoutManager(getContext()));
			// The adapter receives the dialog before it is attached, so its row clicks can reach
			// this dialog.
			builder.adapter.setDialog(this);
			recycler.setAdapter(builder.adapter);
		}

		mPositive = initButton(root, R.id.lib_dlg_btn_positive, DialogAction.POSITIVE, accent);
		mNegative = initButton(root, R.id.lib_dlg_btn_negative, DialogAction.NEGATIVE, accent);
		mNeutral = initButton(root, R.id.lib_dlg_btn_neutral, DialogAction.NEUTRAL, accent);
		// Must stay after the buttons are set up, because checkInput uses mPositive. An input
		// dialog therefore opens with the positive button already set for its initial empty text.
		checkInput();
	}

	/**
	 * A button without a spec is returned untouched and gets no click listener, so it never
	 * reaches onButtonClick.
	 */
	private Button initButton(View root, int id, final DialogAction action, int accent) {
		Button button = root.findViewById(id);
		CustomDialogBuilder.ButtonSpec spec = mBuilder.getButton(action);
		if (spec != null) {
			button.setVisibility(View.VISIBLE);
			button.setText(spec.label);
			if (accent != 0) button.setTextColor(accent);
			button.setOnClickListener(v -> onButtonClick(action));
		}
		return button;
	}

	/** The positive button hands over the input or the checked item first, then runs its listener. */
	private void onButtonClick(DialogAction action) {
		// The spec is read again at click time. It is non-null here, because only buttons with a
		// spec got a listener or pass setTimeout's check.
		CustomDialogBuilder.ButtonSpec spec = mBuilder.getButton(action);
		if (action == DialogAction.POSITIVE) {
			if (mInput != null) {
				// The callback receives the live Editable of the field, not a copy.
				mBuilder.inputCallback.onInput(this, mInput.getText());
			}
			if (mList != null && mBuilder.singleChoiceCallback != null) {
				int position = mList.getCheckedItemPosition();
				// When nothing is checked the callback is skipped, but the button's listener below
				// still runs.
				if (position != ListView.INVALID_POSITION) {
					mBuilder.singleChoiceCallback.onSelection(this, position, mBuilder.items[position]);
				}
			}
		}
		if (spec.listener != null) {
			// Maps the action to the DialogInterface button constant, so listeners written for
			// platform dialogs get the usual which values.
			int which = action == DialogAction.POSITIVE ? DialogInterface.BUTTON_POSITIVE
					: action == DialogAction.NEGATIVE ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
			spec.listener.onClick(this, which);
		}
		// The button's own flag wins. A null flag falls back to the builder's autoDismiss, read at
		// click time.
		boolean autoDismiss = spec.autoDismiss != null ? spec.autoDismiss : mBuilder.autoDismiss;
		if (autoDismiss) {
			dismiss();
		}
	}

	/** Enables the positive button of an input dialog only for an accepted length. */
	private void checkInput() {
		if (mInput == null) return;
		int length = mInput.getText().length();
		boolean ok = mBuilder.inputAllowEmpty || length > 0;
		// A minimum above 0 overrides inputAllowEmpty. Example with min 3 and max 10: 2 characters
		// disable the button, 3 to 10 enable it, and 11 disable it.
		if (mBuilder.inputMinLength >= 0 && length < mBuilder.inputMinLength) ok = false;
		if (mBuilder.inputMaxLength > 0 && length > mBuilder.inputMaxLength) ok = false;
		mPositive.setEnabled(ok);
	}

	public Button getActionButton(DialogAction action) {
		switch (action) {
			case POSITIVE: return mPositive;
			case NEGATIVE: return mNegative;
			// NEUTRAL and any other action return the neutral button.
			default: return mNeutral;
		}
	}

	public EditText getInputEditText() {
		return mInput;
	}

	/**
	 * When a toolbar is shown, mTitleView is left as inflated. Otherwise mTitleView shows the
	 * title and hides itself for null or empty text.
	 */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		if (mToolbar != null) {
			mToolbar.setTitle(title);
		} else if (mTitleView != null) {
			mTitleView.setText(title);
			mTitleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
		}
	}

	public void setOnKeyListener(final OnKeyListener listener) {
		// A null listener clears the key listener. Otherwise the wrapper forwards only key-up
		// events and returns false, so the dialog still handles the key itself, for instance back.
		super.setOnKeyListener(listener == null ? null : (DialogInterface.OnKeyListener) (dialog, keyCode, event) -> {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				listener.onKey(CustomDialog.this, keyCode, event);
			}
			return false;
		});
	}

	/** After seconds, presses the button of action if the dialog is still showing (a null action presses nothing). */
	public void setTimeout(int seconds, final DialogAction action) {
		// Does nothing when the builder defined no button for action, so the delayed click always
		// has a listener to run.
		if (action == null || mBuilder.getButton(action) == null) return;
		// The 1000L keeps the delay in long arithmetic. Example: setTimeout(5, NEGATIVE) clicks
		// the negative button after 5000 ms.
		mHandler.postDelayed(() -> {
			// isShowing is checked when the delay ends, so a dialog dismissed earlier is not
			// clicked.
			if (isShowing()) {
				getActionButton(action).performClick();
			}
		}, seconds * 1000L);
	}
}
