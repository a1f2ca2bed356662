/*
 * One form serves two modes chosen at creation. Edit mode hides e-mail and password and fills the
 * other fields from the logged user's params. save checks name and surname in both modes. In edit
 * mode it writes the profile into AppLogin and then uploads it. In signup mode it also requires an
 * e-mail and calls signup. Both paths show a waiting dialog, and their callbacks return to the UI
 * thread to dismiss it. Success goes through done, which ends the form with RESULT_OK. Failure
 * keeps the form open with a toast. mPhotoB64 is shared by the photo picker, setPhoto and save.
 */
package com.belsaro.mdc.android.gui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.app.callback.syncprocess.SignupCallback;
import com.belsaro.mdc.android.app.callback.syncprocess.UpdateUserProfileCallback;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.sync.model.Login;
import com.belsaro.mdc.android.sync.model.Signup;
import com.belsaro.mdc.android.sync.model.SignupExtraData;

import java.io.ByteArrayOutputStream;

/**
 * Signs a new user up (extra "modetype" 1, the default: e-mail, password, name, surname, photo,
 * sent by AppSyncProcess.signup) or edits the profile of the logged user ("modetype" 2: name,
 * surname and photo are stored in AppLogin, which marks them to sync, then uploaded by
 * AppSyncProcess.updateUserProfile; a failed upload is sent again later, since the mark stays).
 * The photo is taken or picked by tapping it and travels as a base64 JPEG.
 */
public class FrmSignupAndEditProfile extends FrmModel {

	public static final int MODE_SIGNUP = 1;
	public static final int MODE_EDIT_PROFILE = 2;

	private int mMode;
	/**
	 * Base64 of the photo, or empty. It is sent as it is, so an empty string sends no photo.
	 */
	private String mPhotoB64 = "";

	private EditText txtEmail;
	private EditText txtPwd;
	private EditText txtName;
	private EditText txtSurname;
	private ImageView imgPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_signup_and_edit_profile);

		Bundle extra = getIntent().getExtras();
		Object modeType = extra != null ? extra.get("modetype") : null;
		// A missing or non-Integer extra falls back to signup. A number other than 2 also takes
		// the signup path in save, since only MODE_EDIT_PROFILE is tested.
		mMode = modeType instanceof Integer ? (Integer) modeType : MODE_SIGNUP;
		setTitle(mMode == MODE_EDIT_PROFILE ? R.string.titleEditProfile : R.string.titleSignup);

		txtEmail = findViewById(R.id.txtProfileEmail);
		txtPwd = findViewById(R.id.txtProfilePwd);
		txtName = findViewById(R.id.txtProfileName);
		txtSurname = findViewById(R.id.txtProfileSurname);
		imgPhoto = findViewById(R.id.imgProfilePhoto);

		if (mMode == MODE_EDIT_PROFILE) {
			AppLogin.UserParams userParams = AppLogin.getInstance().getUserParams();
			txtEmail.setVisibility(View.GONE);
			txtPwd.setVisibility(View.GONE);
			txtName.setText(userParams.getName());
			txtSurname.setText(userParams.getSurname());
			setPhoto(userParams.getProfilePhotoB64());
		}

		// Each new photo is re-encoded as JPEG at quality 80 and base64 without line breaks, then
		// shown through setPhoto.
		imgPhoto.setOnClickListener(v -> takeOrPickPhoto(true, photo -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 80, out);
			setPhoto(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
		}));
		findViewById(R.id.btnProfileSave).setOnClickListener(v -> save());
	}

	private void setPhoto(String b64) {
		mPhotoB64 = StringUtils.trim(b64);
		try {
			// DEFAULT decoding also accepts line breaks, so stored strings with wraps still
			// decode.
			byte[] data = Base64.decode(mPhotoB64, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Bytes that are valid base64 but no image keep the string and leave the previous
			// image on screen.
			if (bitmap != null) {
				imgPhoto.setImageBitmap(bitmap);
			}
		} catch (IllegalArgumentException e) {
			// Invalid base64 clears the string, so nothing undecodable is saved.
			mPhotoB64 = "";
		}
	}

	private void save() {
		String name = StringUtils.trim(txtName.getText().toString());
		String surname = StringUtils.trim(txtSurname.getText().toString());
		// Name is checked before surname, so only the first missing field gets an error at a time.
		if (name.isEmpty()) {
			txtName.setError(getString(R.string.msgErrSignupNome));
			return;
		}
		if (surname.isEmpty()) {
			txtSurname.setError(getString(R.string.msgErrSignupCognome));
			return;
		}

		if (mMode == MODE_EDIT_PROFILE) {
			AppLogin appLogin = AppLogin.getInstance();
			// The values are stored before the upload starts, so a failed upload still leaves them
			// in AppLogin.
			appLogin.setUserParamsExtName(name);
			appLogin.setUserParamsExtSurname(surname);
			appLogin.setUserParamsExtPhoto(mPhotoB64);

			ProgressDialog.showWaitingDialog(this);
			AppSyncProcess.getInstance().updateUserProfile(new UpdateUserProfileCallback() {
				@Override
				public void onSuccess() {
					runOnUiThread(() -> done(getString(R.string.msgProfileSaved)));
				}

				@Override
				public void onFailure(String error) {
					runOnUiThread(() -> {
						ProgressDialog.dismissWaitingDialog();
						showToast(getString(R.string.msgProfileSaveError, StringUtils.trim(error)));
					});
				}
			});
			// Edit mode ends here. The e-mail check below applies to signup only.
			return;
		}

		String email = StringUtils.trim(txtEmail.getText().toString());
		if (email.isEmpty()) {
			txtEmail.setError(getString(R.string.msgErrSignupEmail));
			return;
		}
		ProgressDialog.showWaitingDialog(this);
		// The password is trimmed but not checked. Only the e-mail is required on top of name and
		// surname.
		AppSyncProcess.getInstance().signup(email, StringUtils.trim(txtPwd.getText().toString()), name, surname, mPhotoB64,
				AppLogin.LoginMethod.B2C_CUSTOM, true, new SignupCallback() {
			@Override
			public void onSuccess(Signup signup, Login login) {
				runOnUiThread(() -> done(null));
			}

			@Override
			public void onFailure(String status, String error, SignupExtraData extraData) {
				runOnUiThread(() -> {
					ProgressDialog.dismissWaitingDialog();
					// An empty error text falls back to the status value in the message.
					showToast(getString(R.string.msgSignupError, StringUtils.trim(error).isEmpty() ? status : error));
				});
			}
		});
	}

	private void done(String message) {
		ProgressDialog.dismissWaitingDialog();
		// Signup passes null and gets no toast. Edit mode toasts its saved message.
		if (message != null) {
			showToast(message);
		}
		setFrmResult(Activity.RESULT_OK, null);
		finish();
	}

	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}
}
