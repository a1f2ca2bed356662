/*
 * Immutable carrier of one free-data row: the text in data and memo is held as given, tied to a
 * question by idq, idgr and idd and told apart by idprogr.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Free data (with a memo) bound to a data collection (idq, idgr, idd), keyed by a progressive id.
 */
public class MagicData extends JSONModel {

	private static final long serialVersionUID = -8400232791036315186L;

	private String data;
	private String memo;
	/**
	 * The only long key here; the collection keys are int.
	 */
	private long idprogr;
	private int idd;
	private int idgr;
	private int idq;

	public MagicData(String data, String memo, long idprogr, int idd, int idgr, int idq) {
		this.data = data;
		this.memo = memo;
		this.idprogr = idprogr;
		this.idd = idd;
		this.idgr = idgr;
		this.idq = idq;
	}

	public String getData() {
		return data;
	}

	public String getMemo() {
		return memo;
	}

	public long getIdprogr() {
		return idprogr;
	}

	public int getIdd() {
		return idd;
	}

	public int getIdgr() {
		return idgr;
	}

	public int getIdq() {
		return idq;
	}

	@Override
	public String toString() {
		// Prints data in full, so a large payload makes a long log line.
		return "MagicData [idprogr=" + idprogr + ", idq=" + idq + ", idgr=" + idgr + ", idd=" + idd
				+ ", memo=" + memo + ", data=" + data + "]";
	}
}
