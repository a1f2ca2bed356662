package com.belsaro.mdc.android.util;

import java.security.SecureRandom;

/**
 * Classe di utilità per generare il codice di un PIN
 */
public class PinGeneratorUtil {


	private PinGeneratorUtil() {
		super();
	}




	/**
	 * Generatore di numeri. Restituisce una stringa di numeri della
	 * lunghezza corrispondente al parametro.
	 *
	 * @param  length Lunghezza della stringa di numeri da restituire.
	 * @return La stringa di numeri casuale.
	 */
	public static String numericPIN(int length) {
		// Lengths below 1 are raised to 1, so the result is never empty.
		if(length < 1)  length = 1;

        StringBuilder sb = new StringBuilder();
        SecureRandom r = new SecureRandom(); 
        for(int i = 0; i < length; i++){   
           // Each digit 0-9 is drawn independently, so leading zeros occur and the PIN must stay a
           // string.
           sb.append(r.nextInt(10));
        }
        String str = sb.toString();
        
        return str;
    }
}
