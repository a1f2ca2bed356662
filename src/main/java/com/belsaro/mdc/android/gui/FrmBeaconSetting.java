/*
 * Reads the setting type from the extras, then either finishes at once by switching on an already
 * registered distance beacon, or fills the fields from the config or the extras. Save writes the
 * config, then notifyBeaconChange tells AppConfig and reloads BeaconParams before the form closes.
 * getValueKey maps the type to the single config key shown in txtValue.
 */
package com.belsaro.mdc.android.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.beacon.config.BeaconParams;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;

/**
 * The beacon settings a script opens (JSMBeacon, event 7000), by "keysettingtype":
 * 1 and 100 the RSSI at one metre of the distance beacon, 10 that of the location beacon (ids in
 * "keybeaconuuid", "keybeaconmajor", "keybeaconminor"), 2 the distance beacon's sensibility,
 * 3 the registration of the distance beacon ("keybeaconstartifregistered": an already registered
 * beacon is just switched on). Save writes the config and tells the beacon parts of the change.
 */
public class FrmBeaconSetting extends FrmModel {

	private int mSettingType;
	private EditText txtUuid, txtMajor, txtMinor, txtValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_beacon_setting);
		// A missing extras bundle is replaced by an empty one, so every key below falls back to
		// its default and the type becomes 0.
		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		mSettingType = extras.getInt("keysettingtype", 0);
		AppConfig cfg = AppConfig.getInstance();
		// Shortcut only for type 3 with the flag set and a stored uuid: the layout fields are
		// never used, the beacon is enabled and the form closes. Without a stored uuid the normal
		// registration form opens.
		if (mSettingType == 3 && extras.getBoolean("keybeaconstartifregistered", false)
				&& !cfg.getStringValue("distancebeaconuuid").isEmpty()) {
			cfg.setValue("distancebeaconenabled", true);
			notifyBeaconChange(cfg);
			finish();
			return;
		}
		txtUuid = findViewById(R.id.txtBeaconUuid);
		txtMajor = findViewById(R.id.txtBeaconMajor);
		txtMinor = findViewById(R.id.txtBeaconMinor);
		txtValue = findViewById(R.id.txtBeaconValue);
		// Only registration edits the ids, loading them from the config; the other types show the
		// ids from the extras read-only, and type 2 hides them.
		boolean register = mSettingType == 3;
		txtUuid.setText(register ? cfg.getStringValue("distancebeaconuuid") : extras.getString("keybeaconuuid", ""));
		txtMajor.setText(register ? cfg.getStringValue("distancebeaconmajor") : extras.getString("keybeaconmajor", ""));
		txtMinor.setText(register ? cfg.getStringValue("distancebeaconminor") : extras.getString("keybeaconminor", ""));
		for (EditText txt : new EditText[] { txtUuid, txtMajor, txtMinor }) {
			txt.setEnabled(register);
			txt.setVisibility(mSettingType == 2 ? View.GONE : View.VISIBLE);
		}
		txtValue.setVisibility(register ? View.GONE : View.VISIBLE);
		// Filled for every type, even registration where the field is hidden; every type but 2 and
		// 10, including 0 and unknown ones, falls to the distance beacon's RSSI key.
		txtValue.setText(cfg.getStringValue(getValueKey()));
		findViewById(R.id.btnBeaconSave).setOnClickListener(v -> {
			if (register) {
				cfg.setValue("distancebeaconuuid", StringUtils.trim(txtUuid.getText().toString()));
				cfg.setValue("distancebeaconmajor", StringUtils.trim(txtMajor.getText().toString()));
				cfg.setValue("distancebeaconminor", StringUtils.trim(txtMinor.getText().toString()));
				cfg.setValue("distancebeaconenabled", true);
			} else {
				cfg.setValue(getValueKey(), StringUtils.trim(txtValue.getText().toString()));
			}
			notifyBeaconChange(cfg);
			finish();
		});
	}

	private String getValueKey() {
		return mSettingType == 2 ? "distancebeaconsensibility"
				: mSettingType == 10 ? "locationbeacondevice1meterrssi" : "distancebeacondevice1meterrssi";
	}

	private void notifyBeaconChange(AppConfig cfg) {
		cfg.notifyChange();
		BeaconParams.getInstance().reload();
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
