/*
 * Fills a shared privacy-and-terms panel and later checks it before the screen goes on.
 * setPrivacyAndTermsPanel reads, for one Type, the privacy and terms URLs, a show-checkbox flag
 * and label texts from resources. It hides everything first, then shows only the parts that have
 * content. It wires each link label to open FrmWebView and reports an initial acceptance value to
 * the caller's listener. checkPrivacyAndTerms is called later, for example on submit, and blocks
 * with a dialog only while a shown checkbox is unticked.
 */
package com.belsaro.mdc.android.gui.helper;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.gui.FrmWebView;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.log.Logger;

public class PrivacyAndTerms {

	/**
	 * Each constant picks its own set of URL, flag and label resources in setPrivacyAndTermsPanel;
	 * ABOUT has no checkbox flag.
	 */
	public enum Type {B2B_ACTIVATION, B2B_LOGIN, B2C_SIGNUP, B2C_LOGIN, ABOUT}
	
	private PrivacyAndTerms() {}
	
	public static void setPrivacyAndTermsPanel(final FrmModel frmModel, View v, Type type, CompoundButton.OnCheckedChangeListener chkChangeListener) {
		// A colour of 0 means the layout's own colours are kept.
		setPrivacyAndTermsPanel(frmModel, v, type, 0, chkChangeListener);
	}
	public static void setPrivacyAndTermsPanel(final FrmModel frmModel, View v, Type type, int textColor, CompoundButton.OnCheckedChangeListener chkChangeListener) {	    
    	try {

			boolean checkByDefault = false;
			LinearLayout llPrivacyAndTerms = (LinearLayout) v.findViewById(R.id.llPrivacyEndTerms);
			TextView lblPrivacyAndTerms = (TextView) v.findViewById(R.id.lblPrivacyAndTerms);
    		CheckBox chkPrivacyAndTerms = (CheckBox) v.findViewById(R.id.chkPrivacyAndTerms);
    		TextView lblTerms = (TextView) v.findViewById(R.id.lblTerms);
    		TextView lblPrivacy = (TextView) v.findViewById(R.id.lblPrivacy);
			// 0 is the fully transparent colour int, so it can serve as "no override".
			if (textColor!=0) {
				lblPrivacyAndTerms.setTextColor(textColor);
				lblTerms.setTextColor(textColor);
				lblPrivacy.setTextColor(textColor);
				chkPrivacyAndTerms.setButtonTintList(ColorStateList.valueOf(textColor));
			}
    		// OR-ing keeps the label's existing paint flags and only adds the underline.
    		lblTerms.setPaintFlags(lblTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			lblPrivacy.setPaintFlags(lblPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			// Everything starts GONE so that only parts with a URL or flag become visible, even
			// when the same view is filled again.
			llPrivacyAndTerms.setVisibility(View.GONE);
			chkPrivacyAndTerms.setVisibility(View.GONE);
			lblTerms.setVisibility(View.GONE);
			lblPrivacy.setVisibility(View.GONE);
    		
    		// Empty defaults mean an unmatched type shows no panel and no links.
    		String privacyURL ="";
    		String termsURL="";

			if (type == Type.B2B_ACTIVATION) {			
				privacyURL = StringUtils.trim(frmModel.getResources().getString(R.string.b2b_activation_privacy_url));
				termsURL = StringUtils.trim(frmModel.getResources().getString(R.string.b2b_activation_terms_url));
				// This boolean decides whether the checkbox is shown, not whether it starts
				// ticked.
				checkByDefault = frmModel.getResources().getBoolean(R.bool.b2b_activation_privacyandterms_check);
				lblPrivacyAndTerms.setText(StringUtils.trim(frmModel.getResources().getString(R.string.lblB2BActivationPrivacyAndTerms)));
				lblTerms.setText(StringUtils.trim(frmModel.getResources().getString(R.string.lblB2BActivationTerms)));
				lblPrivacy.setText(StringUtils.trim(frmModel.getResources().getString(R.string.lblB2BActivationPrivacy)));
			} else if (type == Type.B2B_LOGIN) {
				privacyURL = StringUtils.trim(frmModel.getResources().getString(R.string.b2b_login_privacy_url));
				termsURL = StringUtils.trim(frmModel.getResources().getString(R.string.b2b_login_terms_url));
				checkByDefault = frmModel.getResources().getBoolean(R.bool.b2b_login_privacyandterms_check);
				lblPrivacyAndTerms.setText(StringUtils.trim(frmModel.getResources().getString(R.string.lblB2BLoginPrivacyAndTerms)));
				lblTerms.setText(StringUtils.trim(frmModel.getResources().getString(R.string.lblB2BLoginTerms)));
				lblPrivacy.setText(StringUtils.trim(frmModel.getResources().getString(R.string.lblB2BLoginPrivacy)));
			} else if (type == Type.B2C_SIGNUP) {
				privacyURL = StringUtils.trim(frmModel.getResources().getString(R.string.b2c_signup_privacy_url));
				termsURL = StringUtils.trim(frmModel.getResources().getString(R.string.b2c_signup_terms_url));
				checkByDefault = frmModel.getResources().getBoolean(R.bool.b2c_signup_privacyandterms_check);
				lblPrivacyAndTerms.setText(StringUtils.trim(frmModel.getResources().getString(R.string.lblB2CSignupPrivacyAndTerms)));
				lblTerms.setText(StringUtils.trim(frmModel.getResources().getString(R.string.lblB2CSignupTerms)));
				lblPrivacy.setText(StringUtils.trim(frmModel.getResources().getString(R.string.lblB2CSignupPrivacy)));
			} else if (type == Type.B2C_LOGIN) {
				privacyURL = StringUtils.trim(frmModel.getResources().getString(R.string.b2c_login_privacy_url));
				termsURL = StringUtils.trim(frmModel.getResources().getString(R.string.b2c_login_terms_url));
				checkByDefault = frmModel.getResources().getBoolean(R.bool.b2c_login_privacyandterms_check);
				lblPrivacyAndTerms.setText(StringUtils.trim(frmModel.getResources().getString(R.string.lblB2CLoginPrivacyAndTerms)));
				lblTerms.setText(StringUtils.trim(frmModel.getResources().getString(R.string.lblB2CLoginTerms)));
				lblPrivacy.setText(StringUtils.trim(frmModel.getResources().getString(R.string.lblB2CLoginPrivacy)));
			} else if (type == Type.ABOUT) {
				privacyURL = StringUtils.trim(frmModel.getResources().getString(R.string.about_privacy_url));
				termsURL = StringUtils.trim(frmModel.getResources().getString(R.string.about_terms_url));
				lblPrivacyAndTerms.setText(StringUtils.trim(frmModel.getResources().getString(R.string.lblAboutPrivacyAndTerms)));
				lblTerms.setText(StringUtils.trim(frmModel.getResources().getString(R.string.lblAboutTerms)));
				lblPrivacy.setText(StringUtils.trim(frmModel.getResources().getString(R.string.lblAboutPrivacy)));
			} else {
				lblPrivacyAndTerms.setText("");
				lblTerms.setText("");
				lblPrivacy.setText("");
			}
    	
    	    // Set the listener for the change of the check box value
    	    chkPrivacyAndTerms.setOnCheckedChangeListener(chkChangeListener);    	    
    		    	    
    	    // Show the panel only if there is a link to show
    		if(!privacyURL.isEmpty() || !termsURL.isEmpty()) llPrivacyAndTerms.setVisibility(View.VISIBLE);
    		// The checkbox may be made visible inside a panel that stays GONE; the final report
    		// and checkPrivacyAndTerms both count that case as accepted.
    		if(checkByDefault) chkPrivacyAndTerms.setVisibility(View.VISIBLE);
    		    		    		    		
    		// Show or hide the Terms
    		if (!termsURL.isEmpty()) {
    			// Only a non-empty URL makes a label visible and clickable, so the panel can show
    			// one link without the other.
    			lblTerms.setVisibility(View.VISIBLE);
        		
    			// The title is read after setText above, so the web view title matches the visible
    			// label text.
    			final String title = lblTerms.getText().toString();
        		final String url = termsURL;
        		
        		// Show with internal web browser
        		lblTerms.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
	        			// The bundle keys title, url and builtinzoom are what FrmWebView receives;
	        			// zoom is turned off.
	        			Bundle params = new Bundle();
	    				params.putSerializable("title", title);
						params.putSerializable("url", url);
						params.putSerializable("builtinzoom", false);
						frmModel.showForm(FrmWebView.class, 0, params, true, false);
					}
        		});	
    		}
    		
    		// Show or hide the Privacy
    		if (!privacyURL.isEmpty()) {
    			lblPrivacy.setVisibility(View.VISIBLE);
    			
        		// The title and URL are copied into final locals so the click listener can capture
        		// them.
        		final String title = lblPrivacy.getText().toString();
        		final String url = privacyURL;
        		
        		// Show with internal web browser
        		lblPrivacy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
	        			Bundle params = new Bundle();
	    				params.putSerializable("title", title);
						params.putSerializable("url", url);
						params.putSerializable("builtinzoom", false);
						frmModel.showForm(FrmWebView.class, 0, params, true, false);
					}
        		});
    		}
    		
    		// Report as checked if the checkbox or the panel is not visible
    		if (chkChangeListener!=null) {
    			// Example: B2B_LOGIN with a terms URL and its flag false leaves the checkbox GONE,
    			// so true is reported; with the flag true and the box unticked, false is reported.
    			boolean checkIsVisible = chkPrivacyAndTerms.getVisibility()==View.VISIBLE ? true : false;
    			boolean termsAndConditionIsVisible = llPrivacyAndTerms.getVisibility()==View.VISIBLE ? true : false;
    			// The listener is called once by hand, because setOnCheckedChangeListener fires
    			// only on later changes; this gives the caller a starting value before any tap.
    			chkChangeListener.onCheckedChanged(chkPrivacyAndTerms, (chkPrivacyAndTerms.isChecked() || !checkIsVisible || !termsAndConditionIsVisible));
    		}
    		
    	} catch (Exception e) {
    		// Any failure is logged, and the panel is left as far as it got. A layout missing one
    		// of the views would make findViewById return null and then throw. If the failure
    		// comes before the final report, the listener gets no starting value.
    		Logger.e(e);
    	}
	}
	
	/**
	 * Looks up the checkbox and panel in the form's root view.
	 */
	public static boolean checkPrivacyAndTerms(final FrmModel frmModel) {
		return checkPrivacyAndTerms(frmModel, null);
	}
	/**
	 * Returns false and shows a dialog only when the checkbox is visible and unticked. It checks
	 * the box's own visibility and the panel's, so a visible box inside a hidden panel does not
	 * block. Any exception counts as accepted.
	 */
	public static boolean checkPrivacyAndTerms(final FrmModel frmModel, View itemView) {	    
    	try {
    		// A given itemView limits the lookup to that subtree, for forms where the panel sits
    		// inside a child view.
    		View v = (itemView!=null) ? itemView : frmModel.getRootView();
    		CheckBox chkPrivacyAndTerms = (CheckBox) v.findViewById(R.id.chkPrivacyAndTerms);
    		LinearLayout llPrivacyAndTerms = (LinearLayout) v.findViewById(R.id.llPrivacyEndTerms);
    		// A layout without the panel falls back to the checkbox's own visibility.
    		boolean panelIsVisible = llPrivacyAndTerms==null || llPrivacyAndTerms.getVisibility()==View.VISIBLE;
    		if (panelIsVisible && chkPrivacyAndTerms.getVisibility()==View.VISIBLE && !chkPrivacyAndTerms.isChecked()) {
    			String msg = frmModel.getResources().getString(R.string.msgPrivacyAndTerms);
    			String buttonLabel = frmModel.getResources().getString(R.string.ok);
				// The dialog tells the user to accept; returning false lets the caller stop its
				// action.
				frmModel.showDialog(msg, buttonLabel);
				return false;
    		}
    	} catch (Exception e) {
    		Logger.e(e);
    	}
    	// Reached when the box is ticked or hidden, the panel is hidden, or an exception was
    	// logged.
    	return true;
	}
	
}
