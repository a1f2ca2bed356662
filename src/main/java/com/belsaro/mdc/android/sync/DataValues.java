/*
 * Holds one record as parallel lists of field names and string values, and reads values by name
 * with typed conversion. getValue is the shared lookup behind the typed getters. The instance
 * getHashDigest produces a SHA-512 over the name/value pairs that does not depend on field order.
 * The static getHashDigest chains those per-record digests into one SHA-1 and returns it as Base64
 * text for a whole list.
 */
package com.belsaro.mdc.android.sync;

import android.util.Base64;

import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.mdc.android.util.HashIndexedArray;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataValues
{
	
	/**
	 * Index i of fieldNames pairs with index i of fieldValues, and both lists are kept as the
	 * references passed to the constructor.
	 */
	private final HashIndexedArray<String> fieldNames;
	private final List<String> fieldValues;
			
	public DataValues(final HashIndexedArray<String> fieldList, final List<String> fieldValues)
	{
		this.fieldNames = fieldList;
		this.fieldValues = fieldValues;
	}
		
	private String getValue(final String fieldName)
	{
		// Tries the exact name first and then its lowercase form, so "Code" falls back to "code".
		// If neither is found, the empty string is returned.
		int index = fieldNames.getIndex(fieldName);
		
		if (index >= 0) {
			return fieldValues.get(index);
		}
		
		// se non trovo il campo con il case-sensitive, controllo anche il case-insensitive
		index = fieldNames.getIndex(fieldName.toLowerCase());
		if (index < 0) {
			return "";
		} else {
			return fieldValues.get(index);
		}
			
	}


	public String getStringValue(final String fieldName)
	{
		return getValue(fieldName);
	}
	
	
	public int getIntValue(final String fieldName)
	{
		// A missing field arrives here as "" and is passed to the converter with a fallback of 0.
		return NumberUtils.convertStringToInteger(getValue(fieldName),0);
	}
	
	
	public double getDoubleValue(final String fieldName)
	{
		return NumberUtils.convertStringToDouble(getValue(fieldName),0.0);
	}
	
	
	public byte[] getHashDigest() throws NoSuchAlgorithmException {
		// This removes duplicates from fieldNames.
		Map<String,String> validFieldValues = new HashMap<String,String>(fieldNames.size());
		
		for (int i = 0; i < fieldNames.size(); i++) {
			// When a name appears more than once, the value at the later index overwrites the
			// earlier one.
			validFieldValues.put(fieldNames.get(i), fieldValues.get(i));
		}
		
		// Sort by name 
		List<String> fieldNamesCopy = new ArrayList<String>(validFieldValues.keySet());
		// Sorting by name makes the digest independent of the order of fields in the lists.
		Collections.sort(fieldNamesCopy);
		
		MessageDigest digester = MessageDigest.getInstance("SHA-512");
		for (String fldName : fieldNamesCopy) {
			// Append field names and values
			digester.update(fldName.getBytes());
			digester.update(validFieldValues.get(fldName).getBytes());
		}
		
		return digester.digest();
	}
	
	
	public static String getHashDigest(final List<DataValues> cachedValues) {
		try {
			MessageDigest digester = MessageDigest.getInstance("SHA-1");
			for (DataValues values : cachedValues) {
				// List order matters: the same records in a different order give a different
				// result.
				digester.update(values.getHashDigest());
			}
			// Base64.DEFAULT wraps long lines and ends the text with a newline. An empty list
			// yields the SHA-1 of no input.
			return Base64.encodeToString(digester.digest(), Base64.DEFAULT);
		} catch (NoSuchAlgorithmException e) {
			// should not fail
			return null;
		}
	}
	
	
	@Override
	public String toString() {
		return "DataValues [" + fieldValues + "]";
	}
	

}
