/*
 * Models one extended answer record: integer keys idq, idd, idgr and progressivo, a keyval string,
 * ten string value slots and two optional joined objects of types TabGen and TabGenAcq. The four
 * constructors chain downward, each filling the missing arguments with defaults and delegating to
 * the full constructor, so all field assignment happens in one place. Values are changed
 * afterwards through setters and read through getters; keyval has a getter but no setter, so it is
 * fixed at construction.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.mdc.android.log.Logger;

public class AnswerExt extends JSONModel implements Comparable {

	private static final long serialVersionUID = 5772060224317342543L;
	
	//-----------------------------------------------------
	//---	Private variables
	//-----------------------------------------------------

	private int idq;
	private int idd;
	private int idgr;
	private int progressivo;
	
	private String keyval;
	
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
	
	// Join tables
	private TabGen tg;
	/**
	 * Both tg and this may be null: the shorter constructors pass null for them, and toString then
	 * prints "null".
	 */
	private TabGenAcq tga;
	
	//-----------------------------------------------------
	//---	Constructors
	//-----------------------------------------------------
	
	public AnswerExt(int idq, int idd, int idgr, int progressivo,
			String keyval,
			String val01, String val02, String val03, String val04, String val05, 
			String val06, String val07, String val08, String val09, String val10,
			TabGen tg, TabGenAcq tga ) {
		// Full constructor; every other constructor ends here, so a new field needs assigning only
		// in this body.
		this.idq = idq;
		this.idd = idd;
		this.idgr = idgr;
		this.progressivo = progressivo;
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
		this.tg = tg;
		this.tga = tga;
	}
	
	public AnswerExt(int idq, int idd, int idgr, int progressivo,
			String keyval,
			String val01, String val02, String val03, String val04, String val05, 
			String val06, String val07, String val08, String val09, String val10,
			TabGen tg) {
		// Omits the TabGenAcq join, which is stored as null.
		this(idq, idd, idgr, progressivo, keyval, val01, val02, val03, val04, val05, val06, val07, val08, val09, val10, tg, null);
	}
	
	public AnswerExt(int idq, int idd, int idgr, int progressivo,
			String keyval,
			String val01, String val02, String val03, String val04, String val05, 
			String val06, String val07, String val08, String val09, String val10) {
		// Omits both joins: tg here and, through the next constructor down, tga end up null.
		this(idq, idd, idgr, progressivo, keyval, val01, val02, val03, val04, val05, val06, val07, val08, val09, val10, null);
	}
	
	public AnswerExt(int idq, int idd, int idgr, int progressivo,
			String keyval) {
		// Key-only form: all ten value slots start as empty strings, not null, and both joins are
		// null, e.g. new AnswerExt(1, 2, 3, 0, "k") gives val01 through val10 equal to "" and tg
		// and tga null.
		this(idq, idd, idgr, progressivo, keyval, "", "", "", "", "", "", "", "", "", "");
	}
	
	
	//-----------------------------------------------------
	//---	Setters
	//-----------------------------------------------------
	
	public void setIdq(int idq) {
		this.idq = idq;
	}
	
	public void setIdd(int idd) {
		this.idd = idd;
	}
	
	public void setIdgr(int idgr) {
		this.idgr = idgr;
	}
	
	public void setTg(TabGen tg) {
		this.tg = tg;
	}
	
	public void setTga(TabGenAcq tga) {
		this.tga = tga;
	}
	
	public void setProgressivo(int progressivo) {
		this.progressivo = progressivo;
	}
	
	public void setVal01(String val01) {
		this.val01 = val01;
	}

	public void setVal02(String val02) {
		this.val02 = val02;
	}

	public void setVal03(String val03) {
		this.val03 = val03;
	}

	public void setVal04(String val04) {
		this.val04 = val04;
	}

	public void setVal05(String val05) {
		this.val05 = val05;
	}

	public void setVal06(String val06) {
		this.val06 = val06;
	}

	public void setVal07(String val07) {
		this.val07 = val07;
	}

	public void setVal08(String val08) {
		this.val08 = val08;
	}

	public void setVal09(String val09) {
		this.val09 = val09;
	}

	public void setVal10(String val10) {
		this.val10 = val10;
	}

	//-----------------------------------------------------
	//---	Getters
	//-----------------------------------------------------

	public int getIdd() {
		return idd;
	}
	
	public int getIdgr() {
		return idgr;
	}
	
	public int getIdq() {
		return idq;
	}
	
	public String getKeyval() {
		return keyval;
	}

	public int getProgressivo() {
		return progressivo;
	}

	public String getVal01() {
		return val01;
	}

	public String getVal02() {
		return val02;
	}

	public String getVal03() {
		return val03;
	}

	public String getVal04() {
		return val04;
	}

	public String getVal05() {
		return val05;
	}

	public String getVal06() {
		return val06;
	}

	public String getVal07() {
		return val07;
	}

	public String getVal08() {
		return val08;
	}

	public String getVal09() {
		return val09;
	}

	public String getVal10() {
		return val10;
	}

	public TabGen getTg() {
		return tg;
	}

	public TabGenAcq getTga() {
		return tga;
	}

	@Override
	public int compareTo(Object another) {
		// The cast only tests the argument's type; its result is not read, and a failing cast
		// throws an exception that is handed to Logger.e and swallowed.
		try {
			AnswerExt answer = (AnswerExt)another;
		}
		catch (Exception e) {
			Logger.e(e);
		}
		// -1 is returned in every case, whether the cast succeeded or not, so no field takes part
		// in the result.
		return -1;
	}
	
	@Override
	public String toString() {
		// Includes tg and tga through their own toString, so the output grows with whatever those
		// objects print.
		return "AnswerExt{" +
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
				", tg=" + tg +
				", tga=" + tga +
				'}';
	}
}
