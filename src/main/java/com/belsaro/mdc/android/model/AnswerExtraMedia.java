package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Media attachment stored as an AnswerExtra with keyval MDC_CLIENT_MEDIA. Every accessor reads or
 * writes that wrapped object, so the two views never diverge.
 */
public class AnswerExtraMedia extends JSONModel {

	//-----------------------------------------------------
	//---	Static variables
	//-----------------------------------------------------

	/** ANSWER_EXTRA KEY VAL CLIENT MEDIA  */
	private static final String ANSWER_EXTRA_KEYVAL = "MDC_CLIENT_MEDIA";
	
	
	//-----------------------------------------------------
	//---	Private variables
	//-----------------------------------------------------

	/** Wrapped answer extra holding the media data */
	private AnswerExtra mAnswerExtra = null;
	
	
	//-----------------------------------------------------
	//---	Constructors
	//-----------------------------------------------------
	
	public AnswerExtraMedia(String localPath, String additionalData) {
		// Slot layout in the wrapped extra is val01 local path, val02 additional data, val03 file
		// name and val04 notes. The other values start as "" and the trailing int arguments as 0.
		mAnswerExtra = new AnswerExtra(ANSWER_EXTRA_KEYVAL, localPath, additionalData, "", "", "", "", "", "", "", "", 0, 0, 0, 0);
	}

	
	//-----------------------------------------------------
	//---	Setters
	//-----------------------------------------------------
	
	/**
	 * @param idq the idq to set
	 */
	public void setIdq(int idq) {
		mAnswerExtra.setIdq(idq);
	}

	/**
	 * @param idd the idd to set
	 */
	public void setIdd(int idd) {
		mAnswerExtra.setIdd(idd);
	}

	/**
	 * @param idgr the idgr to set
	 */
	public void setIdgr(int idgr) {
		mAnswerExtra.setIdgr(idgr);
	}

	/**
	 * @param passo the progressivo to set
	 */
	public void setProgressivo(int passo) {
		mAnswerExtra.setProgressivo(passo);
	}
	
	
	
	//-----------------------------------------------------
	//---	Getters
	//-----------------------------------------------------
	
	/**
	 * @return the idq
	 */
	public int getIdq() {
		return mAnswerExtra.getIdq();
	}

	/**
	 * @return the idd
	 */
	public int getIdd() {
		return mAnswerExtra.getIdd();
	}

	/**
	 * @return the idgr
	 */
	public int getIdgr() {
		return mAnswerExtra.getIdgr();
	}

	/**
	 * @return the progressivo
	 */
	public int getProgressivo() {
		return mAnswerExtra.getProgressivo();
	}

	/**
	 * @return the local path
	 */
	public String getLocalPath() {
		return mAnswerExtra.getVal01();
	}

	/**
	 * @return the file name
	 */
	public String getFileName() {
		return mAnswerExtra.getVal03();
	}
	
	/**
	 * @param localPath the local path to set
	 */
	public void setLocalPath(String localPath) {
		mAnswerExtra.setVal01(localPath);
	}

	/**
	 * @return the additional data
	 */
	public String getAdditionalData() {
		return mAnswerExtra.getVal02();
	}
	
	/**
	 * @param additionalData the additional data to set
	 */
	public void setAdditionalData(String additionalData) {
		mAnswerExtra.setVal02(additionalData);
	}
	
	/**
	 * @param fileName the file name to set
	 */
	public void setFileName(String fileName) {
		mAnswerExtra.setVal03(fileName);
	}
	
	/**
	 * @param notes the notes to set
	 */
	public void setNotes(String notes) {
		// Notes have no getter here; read them through getAnswerExtra().getVal04().
		mAnswerExtra.setVal04(notes);
	}
	
	/**
	 * @return the AnswerExtra
	 */
	public AnswerExtra getAnswerExtra() {
		// Returns the wrapped instance itself, so changes made through it show up in this object's
		// getters.
		return this.mAnswerExtra;
	}
	
	//-----------------------------------------------------
	//---	Overriden methods
	//-----------------------------------------------------
	
	@Override
	public String toString() {
		return "AnswerExtraMedia{" +
				"mAnswerExtra=" + mAnswerExtra +
				'}';
	}

}
