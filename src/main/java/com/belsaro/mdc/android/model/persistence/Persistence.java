/*
 * Merges named key fields into one cached key string, e.g. "idgr=(5) idq=(7) ", ordered by map
 * iteration. Subclasses must add their fields first, because getPkey builds the string only once.
 */
package com.belsaro.mdc.android.model.persistence;

import java.util.HashMap;

public abstract class Persistence {
	
	private HashMap<String, String> mHsPKeyFields = new HashMap<>();
	private String mPKey = "";
	
	//******************************************************************
	// METODI
	//******************************************************************
	void addPKeyField(String fieldName, int fieldValue){
		addPKeyField(fieldName, String.valueOf(fieldValue));
	}
	
	/**
	 * A repeated field name replaces the earlier value.
	 */
	void addPKeyField(String fieldName, String fieldValue){
		mHsPKeyFields.put(fieldName, fieldValue);
	}
	
	String getPkey(){
		if (mPKey.isEmpty()){
			for (String fieldName: mHsPKeyFields.keySet()){
				mPKey += fieldName + "=(" + mHsPKeyFields.get(fieldName) + ") ";
			}
		}
		return mPKey;
	}
	
	public abstract void clearPersistence();

}
