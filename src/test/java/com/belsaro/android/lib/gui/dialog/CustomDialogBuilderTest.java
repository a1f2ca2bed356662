/*
 * Exercises CustomDialogBuilder and DateDialog in a Robolectric activity. The tests cover input
 * length limits gating the positive button, button callbacks and dismissal under setAutoDismiss, a
 * timeout that presses a button, single-choice lists and date picking. Each test builds and shows
 * a dialog, drives its views directly and checks the calls list, which the callbacks append to in
 * the order they fire.
 */
package com.belsaro.android.lib.gui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.appeaser.sublimepickerlibrary.datepicker.SublimeDatePicker;
import com.belsaro.android.lib.R;
import com.belsaro.materialdialogs.DialogAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogBuilderTest {

	private AppCompatActivity activity;
	private final List<String> calls = new ArrayList<>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
	}

	@Test
	public void inputDialogEnablesOkForAcceptedLengthAndHandsTheTextOver() {
		CustomDialogBuilder builder = new CustomDialogBuilder(activity);
		builder.setTitle("Name");
		builder.setContent("Enter a name");
		// With a range of 2 to 5 characters, the empty field and later the six-character abcdef
		// leave OK disabled, while abc enables it.
		builder.setInputRange(2, 5);
		builder.setInput(false, (dialog, input) -> calls.add("input:" + input));
		// A null listener still dismisses on OK, and the entered text reaches the input callback.
		builder.setPositiveButton("OK", null);
		builder.setNegativeButton("Cancel", (dialog, which) -> calls.add("negative"));
		CustomDialog dialog = builder.show();

		assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
		dialog.getInputEditText().setText("abcdef");
		assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
		dialog.getInputEditText().setText("abc");
		assertTrue(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());

		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals("[input:abc]", calls.toString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void buttonsCallBackAndDismissByTheirFlagAndTimeoutPressesTheButton() {
		CustomDialogBuilder builder = new CustomDialogBuilder(activity);
		// With auto-dismiss off, a button closes the dialog only when its own flag asks for it, as
		// the neutral button's true does.
		builder.setAutoDismiss(false);
		builder.setCancelable(false);
		// which is compared with BUTTON_POSITIVE, so the listener receives the standard
		// DialogInterface button constant.
		builder.setPositiveButton("Send", (dialog, which) -> calls.add("positive:" + (which == DialogInterface.BUTTON_POSITIVE)));
		builder.setNeutralButton("Later", true, (dialog, which) -> calls.add("neutral"));
		CustomDialog dialog = builder.show();
		assertTrue(ShadowDialog.getLatestDialog() == dialog);

		// setAutoDismiss(false): the positive button keeps the dialog open
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		assertTrue(dialog.isShowing());

		// the neutral button dismisses by its own flag, pressed by the timeout
		dialog.setTimeout(3, DialogAction.NEUTRAL);
		// Two seconds into the three-second timeout nothing has happened; two more seconds pass it
		// and press the neutral button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("[positive:true, neutral]", calls.toString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void singleChoiceHandsTheCheckedItemOverOnOk() {
		CustomDialogBuilder builder = new CustomDialogBuilder(activity);
		// Item 0 starts checked; checking item 2 before OK makes the callback receive position 2
		// and its label print.
		builder.setItems(new CharSequence[]{"open", "share", "print"}, 0,
				(dialog, position, label) -> calls.add(position + ":" + label));
		builder.setPositiveButton("Choose", null);
		CustomDialog dialog = builder.show();

		ListView list = dialog.findViewById(R.id.lib_dlg_list);
		list.setItemChecked(2, true);
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals("[2:print]", calls.toString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void dateDialogReportsThePickedDateOnOk() {
		// Calendar months count from zero, so FEBRUARY is reported as 1; 2024 is a leap year, so
		// day 29 is valid.
		DateDialog dateDialog = new DateDialog(activity, 2024, Calendar.FEBRUARY, 29);
		dateDialog.setOnDateDialogListener(date -> calls.add(date.get(Calendar.YEAR) + "-" + date.get(Calendar.MONTH) + "-" + date.get(Calendar.DAY_OF_MONTH)));
		dateDialog.show();
		CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
		SublimeDatePicker picker = dialog.findViewById(R.id.dtInput);
		assertEquals(2024, picker.getYear());

		// Pressing OK without touching the picker reports the initial date.
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals("[2024-1-29]", calls.toString());
		assertFalse(dialog.isShowing());
	}
}
