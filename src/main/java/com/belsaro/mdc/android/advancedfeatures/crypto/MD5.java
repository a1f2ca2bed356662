/*
 * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex characters, two per
 * byte; any exception, including a null input, is logged and returns "".
 */
package com.belsaro.mdc.android.advancedfeatures.crypto;

import com.belsaro.mdc.android.log.Logger;

import java.security.MessageDigest;

/**
 *  Classe utility che serve per calcolare l'MD5 di una stringa
 *  
 */

public class MD5 {
		
	
	private MD5(){};

	public static String toMD5(String s){
		try {
			MessageDigest md = MessageDigest.getInstance("MD5"); 
			byte[] hash = md.digest(s.getBytes()); 
			StringBuilder sb = new StringBuilder(); 
			for (byte b : hash) { 
				sb.append(String.format("%02x", b)); 
			}
			return sb.toString();
		}catch(Exception e) {
			Logger.e(e);
			return "";
		} 
	}
	
}
