/*
 * Answer record stored and serialised through the JSON model base, carrying the three keys that
 * place it: questionnaire, answers group and question. All fields are mutable, so a loaded answer
 * can be re-keyed or given a new value and time before it is stored again.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

/**
 * The answer to one question (idd) of a questionnaire (idq) in one answers group (idgr): its value
 * as text and the time stamp it was given at.
 */
public class Answer extends JSONModel {

	private static final long serialVersionUID = -2282398409587920224L;

	private int idq;
	private int idgr;
	private int idd;
	private String val;
	/**
	 * Kept as text exactly as given; it is never parsed or checked here.
	 */
	private String dttime;

	/**
	 * Parameter order: idq, idgr, idd, then the value and its time stamp.
	 */
	public Answer(int idq, int idgr, int idd, String val, String dttime) {
		this.idq = idq;
		this.idgr = idgr;
		this.idd = idd;
		this.val = val;
		this.dttime = dttime;
	}

	public int getIdq() { return idq; }
	public void setIdq(int idq) { this.idq = idq; }

	public int getIdgr() { return idgr; }
	public void setIdgr(int idgr) { this.idgr = idgr; }

	public int getIdd() { return idd; }
	public void setIdd(int idd) { this.idd = idd; }

	public String getVal() { return val; }
	public void setVal(String val) { this.val = val; }

	public String getDttime() { return dttime; }
	public void setDttime(String dttime) { this.dttime = dttime; }

	@Override
	public String toString() {
		return "Answer{idq=" + idq + ", idgr=" + idgr + ", idd=" + idd + ", val='" + val + '\'' + ", dttime='" + dttime + '\'' + '}';
	}
}
