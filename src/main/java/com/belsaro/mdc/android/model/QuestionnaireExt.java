/*
 * Holds per-questionnaire settings, most of them packed into custom5 as a pipe-delimited string
 * such as "|GR:30|DF|TBO:2|". A flag reader tests for a whole token with contains. A valued reader
 * finds a "|KEY:" prefix, skips its length, reads up to the next pipe and converts the text with a
 * fallback. Every token must have a pipe on both sides to be found, and every reader except
 * getLocationTimeoutSec throws if custom5 is null.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.mdc.android.log.Logger;

public class QuestionnaireExt  extends JSONModel {
	
	private static final long serialVersionUID = -5133277093602428186L;
	
	// Enumera tipi di sincronizzazione possibili
	public static final int SYN_TYPE_DEFAULT = 0;
	public static final int SYN_TYPE_END_APP = 1;
	public static final int SYN_TYPE_END_APP_BACKGROUND = 2;
	public static final int SYN_TYPE_DISABLED = 3;
	
	private int idq;
	private String img;
	private int custom1;
	private int custom2;
	private int custom3;
	private String custom4;
	private String custom5;
	
	public QuestionnaireExt(int idq, String img, int custom1, int custom2, int custom3, String custom4, String custom5) {
		this.idq = idq;
		this.img = img;
		this.custom1 = custom1;
		this.custom2 = custom2;
		this.custom3 = custom3;
		this.custom4 = custom4;
		this.custom5 = custom5;
	}

	public int getCustom1() {
		return custom1;
	}

	public int getCustom2() {
		return custom2;
	}

	public int getCustom3() {
		return custom3;
	}

	public String getCustom4() {
		return custom4;
	}

	public String getCustom5() {
		return custom5;
	}

	public int getIdq() {
		return idq;
	}

	public String getImg() {
		return img;
	}

	/**
	 * Both the valued form |GO:n| and the bare form |GO| count, so the number is optional.
	 */
	public boolean isGPSLocationOptional() {
		return custom5.contains("|GO:") || custom5.contains("|GO|");
	}

	public boolean isGPSLocationRequired() {
		return custom5.contains("|GR:") || custom5.contains("|GR|");
	}

	public boolean isCoarseLocationOptional() {
		return custom5.contains("|LO:") || custom5.contains("|LO|");
	}

	public boolean isCoarseLocationRequired() {
		return custom5.contains("|LR:") || custom5.contains("|LR|");
	}
	
	/**
	 * Uses the first key found in the order GR, GO, LR, LO, so "|GO:20|GR:40|" gives 40. It
	 * returns 10 when there is no key, when the flag is bare like |GR|, or when the closing pipe
	 * is missing; in that last case substring throws and the exception is caught.
	 */
	public int getLocationTimeoutSec() {
		int retval = 10;
		try {
			int inipos = custom5.indexOf(("|GR:"));
			if (inipos < 0) {
				inipos = custom5.indexOf(("|GO:"));
			}

			if (inipos < 0) {
				inipos = custom5.indexOf(("|LR:"));
			}

			if (inipos < 0) {
				inipos = custom5.indexOf(("|LO:"));
			}

			if (inipos >= 0) {
				inipos = inipos + 4;
				int endpos = custom5.indexOf(("|"), inipos);
				retval = NumberUtils.convertStringToInteger(custom5.substring(inipos, endpos), 10);
			}	
		} catch (Exception e) {
			Logger.d("Unable to retrieve getLocationTimeoutSec(), use default");
		}
		return retval;
	}

	public boolean isGPSAntennaOnRequiredToOpen() {
		return custom5.contains("|GA|");
	}

	public boolean isPrintSummaryAfterSaveDataColection() {
		return custom5.contains("|PS:") || custom5.contains("|PS|");
	}
	
	/**
	 * Returns the text between "|PS:" and the next pipe, e.g. "Report/Q1", or "" when only |PS| is
	 * present. Nothing is caught here, so a missing closing pipe throws to the title getters.
	 */
	private String getPrintSummaryTitles() {
		String retval = "";
		if (custom5.contains("|PS:")) {
			int inipos = custom5.indexOf("|PS:");
			inipos = inipos + 4;
			int endpos = custom5.indexOf(("|"), inipos);
			retval = custom5.substring(inipos, endpos);
		}
		return retval;
	}

	public boolean isAutoReopen() {
		return custom5.contains("|AO|");
	}
	
	public boolean isSaveAsDraftEnabled() {
		return custom5.contains("|DF|");
	}
	
	public boolean isRemoveExitMessage() {
		return custom5.contains("|RXM|");
	}

	public boolean isSummaryPresentInPortrait() {
		return custom5.contains("|SAS|");
	}

	public String getPrintSummaryTitle() {
		// getString is called with 1 only when size is at least 1, so positions here count from 1.
		// "Report/Q1" gives "Report" here and "Q1" from getPrintSummarySubTitle.
		StringTokenizerUtils st = new StringTokenizerUtils(getPrintSummaryTitles(), "/");
		return st.size() > 0 ? st.getString(1) : "";
	}

	public String getPrintSummarySubTitle() {
		StringTokenizerUtils st = new StringTokenizerUtils(getPrintSummaryTitles(), "/");
		return st.size() > 1 ? st.getString(2) : "";
	}

	public boolean isSaveLocalCopy() {
		return custom5.contains("|STR|");		
	}
	
	/**
	 * The leading pipe keeps |DBG| from matching inside |RDBG|, so the two debug flags are
	 * independent.
	 */
	public boolean isJsDebug() {
		return custom5.contains("|DBG|");		
	}
	
	public boolean isJsRemoteDebug() {
		return custom5.contains("|RDBG|");		
	}
	
	/**
	 * The key "|TBO:" is five characters. An absent or unparsable value gives 0, and "|TBO:3|"
	 * gives 3.
	 */
	public int getAppTabOrder() {
		int retval = 0;
		if (custom5.contains("|TBO:")) {
			int inipos = custom5.indexOf(("|TBO:"));
			inipos = inipos + 5;
			int endpos = custom5.indexOf(("|"), inipos);
			retval = NumberUtils.convertStringToInteger(custom5.substring(inipos, endpos), 0);
		}	
		return retval;
	}
	
	public int getAppLeftMenuOrder() {
		int retval = 0;
		if (custom5.contains("|HMO:")) {
			int inipos = custom5.indexOf(("|HMO:"));
			inipos = inipos + 5;
			int endpos = custom5.indexOf(("|"), inipos);
			retval = NumberUtils.convertStringToInteger(custom5.substring(inipos, endpos), 0);
		}	
		return retval;
	}

	/**
	 * An absent key gives 999999, but a present, unparsable value gives -1, because the
	 * converter's fallback differs from the initial value; "|DBO:abc|" returns -1.
	 */
	public int getAppDashboardOrder() {
		int retval = 999999;
		if (custom5.contains("|DBO:")) {
			int inipos = custom5.indexOf(("|DBO:"));
			inipos = inipos + 5;
			int endpos = custom5.indexOf(("|"), inipos);
			retval = NumberUtils.convertStringToInteger(custom5.substring(inipos, endpos), -1);
		}	
		return retval;
	}
	
	public boolean isAppBarDontSaveDraft() {
		return custom5.contains("|ABDSD|");
	}
	
	public boolean isAppBarButtonDoubleClickRestartApp() {
		return custom5.contains("|ABROS|");
	}
	
	public boolean isProfileApp() {
		return custom5.contains("|PQ|");
	}
	
	/**
	 * The parsed number is not checked against the SYN_TYPE_ constants, so "|ST:7|" returns 7. An
	 * absent or unparsable value gives 0, which is SYN_TYPE_DEFAULT.
	 */
	public int getSyncType() {
		int retval = SYN_TYPE_DEFAULT;
		if (custom5.contains("|ST:")) {
			int inipos = custom5.indexOf(("|ST:"));
			inipos = inipos + 4;
			int endpos = custom5.indexOf(("|"), inipos);
			retval = NumberUtils.convertStringToInteger(custom5.substring(inipos, endpos), 0);
		}	
		return retval;
	}

	public String getAppJSLibs() {
		return custom4;
	}
	
	@Override
	public String toString() {
		return "QuestionnaireExt [idq=" + idq + ", img=" + img
				+ ", custom1=" + custom1 + ", custom2=" + custom2
				+ ", custom3=" + custom3 + ", custom4=" + custom4
				+ ", custom5=" + custom5 + "]";
	}

}
