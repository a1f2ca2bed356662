/*
 * Row of the answers extra table.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Extra values of an answer, keyed by idq, idd, idgr and progressivo plus keyval, with ten string
 * values. Same shape as {@link AnswerExt}, stored in its own table (answersextra); media files
 * are kept in it through {@link AnswerExtraMedia}.
 */
public class AnswerExtra extends JSONModel {

	private static final long serialVersionUID = -4516420963215716263L;

	/**
	 * Part of the row key with no setter, fixed when the object is built.
	 */
	private String keyval;
	/**
	 * Only val01 to val04 have setters; val05 to val10 can be set only through the constructor.
	 */
	private String val01;
	private String val02;
	private String val03;
	private String val04;
	private String val05;
	private String val06;
	private String val07;
	private String val08;
	private String val09;
	private String val10;

	/**
	 * Together with keyval these four ints key the row; idd, idgr, idq and progressivo can all be
	 * changed after construction.
	 */
	private int idd;
	private int idgr;
	private int idq;
	/**
	 * Tells apart several extra rows that share the same question, group and questionnaire.
	 */
	private int progressivo;

	/**
	 * Parameter order follows the table's columns: keyval, val01..val10, then idd, idgr, idq and
	 * progressivo.
	 */
	public AnswerExtra(String keyval, String val01, String val02, String val03, String val04, String val05, String val06, String val07, String val08, String val09, String val10,
			int idd, int idgr, int idq, int progressivo) {
		this.keyval = keyval;
		this.val01 = val01;
		this.val02 = val02;
		this.val03 = val03;
		this.val04 = val04;
		this.val05 = val05;
		this.val06 = val06;
		this.val07 = val07;
		this.val08 = val08;
		this.val09 = val09;
		this.val10 = val10;
		this.idd = idd;
		this.idgr = idgr;
		this.idq = idq;
		this.progressivo = progressivo;
	}

	public String getKeyval() { return keyval; }

	public String getVal01() { return val01; }
	public void setVal01(String val01) { this.val01 = val01; }

	public String getVal02() { return val02; }
	public void setVal02(String val02) { this.val02 = val02; }

	public String getVal03() { return val03; }
	public void setVal03(String val03) { this.val03 = val03; }

	public String getVal04() { return val04; }
	public void setVal04(String val04) { this.val04 = val04; }

	/**
	 * Read-only from here on: any change to val05 to val10 needs a new object.
	 */
	public String getVal05() { return val05; }

	public String getVal06() { return val06; }

	public String getVal07() { return val07; }

	public String getVal08() { return val08; }

	public String getVal09() { return val09; }

	public String getVal10() { return val10; }

	public int getIdd() { return idd; }
	public void setIdd(int idd) { this.idd = idd; }

	public int getIdgr() { return idgr; }
	public void setIdgr(int idgr) { this.idgr = idgr; }

	public int getIdq() { return idq; }
	public void setIdq(int idq) { this.idq = idq; }

	public int getProgressivo() { return progressivo; }
	public void setProgressivo(int progressivo) { this.progressivo = progressivo; }

	@Override
	public String toString() {
		// Lists the keys first, in the order idq, idd, idgr, progressivo, keyval, which differs
		// from the constructor's parameter order.
		return "AnswerExtra{" +
				"idq=" + idq +
				", idd=" + idd +
				", idgr=" + idgr +
				", progressivo=" + progressivo +
				", keyval='" + keyval + '\'' +
				", val01='" + val01 + '\'' +
				", val02='" + val02 + '\'' +
				", val03='" + val03 + '\'' +
				", val04='" + val04 + '\'' +
				", val05='" + val05 + '\'' +
				", val06='" + val06 + '\'' +
				", val07='" + val07 + '\'' +
				", val08='" + val08 + '\'' +
				", val09='" + val09 + '\'' +
				", val10='" + val10 + '\'' +
				'}';
	}
}
