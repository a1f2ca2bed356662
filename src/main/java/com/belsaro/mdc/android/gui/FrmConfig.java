/*
 * Checks the radio button of the current language in onCreate, then listens for changes. When
 * AppLang.setLang reports a change, a dialog that can't be cancelled asks for the restart. LANGS
 * and LANG_BUTTONS are parallel arrays matched by index.
 */
package com.belsaro.mdc.android.gui;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;

/**
 * The user's settings: the language of the app (config "langapps": "DEVICE" follows the device).
 * A changed language asks for a restart: OK closes all activities, and the forms opened from then on
 * take it (FrmModel.attachBaseContext).
 */
public class FrmConfig extends FrmModel {

	/**
	 * Must keep the same length and order as LANG_BUTTONS; index i of one names the button of the
	 * other.
	 */
	private static final String[] LANGS = {"DEVICE", "EN", "IT"};
	private static final int[] LANG_BUTTONS = {R.id.rbLangDevice, R.id.rbLangEn, R.id.rbLangIt};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_config);
		setTitle(R.string.gl_menu_config);

		// Without an override the device button is checked; an override whose code is not in LANGS
		// leaves all three unchecked.
		String current = AppLang.getInstance().isOverrideDefaultLang() ? AppLang.getInstance().getLang() : "DEVICE";
		for (int i = 0; i < LANGS.length; i++) {
			((RadioButton) findViewById(LANG_BUTTONS[i])).setChecked(LANGS[i].equalsIgnoreCase(current));
		}

		// The buttons are checked above, before this listener is attached, so filling them never
		// calls setLang or shows the restart dialog.
		RadioGroup rgLang = findViewById(R.id.rgLang);
		rgLang.setOnCheckedChangeListener((group, checkedId) -> {
			for (int i = 0; i < LANGS.length; i++) {
				if (LANG_BUTTONS[i] == checkedId && AppLang.getInstance().setLang(LANGS[i])) {
					restartApp();
				}
			}
		});
	}

	/** The new language needs a restart: the message can't be cancelled and OK closes all activities. */
	private void restartApp() {
		CustomDialogBuilder dialog = new CustomDialogBuilder(this);
		dialog.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
		dialog.setTitle(getString(R.string.appName));
		dialog.setContent(getString(R.string.msgConfRestart));
		dialog.setCancelable(false);
		dialog.setPositiveButton(getString(R.string.ok), (d, which) -> closeAllActivities());
		dialog.show();
	}

	@Override
	protected void onToolbarHomeClick() {
		finish();
	}

	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}
}
