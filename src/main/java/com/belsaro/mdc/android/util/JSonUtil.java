package com.belsaro.mdc.android.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.log.Logger;

import java.util.HashMap;

/**
 * Classe di utilità per trasformare oggetti JSON
 */
public class JSonUtil {

	private static final String TAG = "JSON_UTIL";

	private JSonUtil() {
		super();
	}	


	/**
	 * Metodo per recuperare il valore di un campo JSon e salvarlo in String
	 * @param obj JsonObject analizzato
	 * @param fieldName nome del campo testuale ricercato
	 * @return una string contenente il valore ricercato o "" se si verifica un problema
	 */
	public static String getAsString(JsonObject obj, String fieldName) {
		String valueStr = "";
		try {
			if (obj != null) {
				// A missing field returns null from get, and a JSON null cannot be read as a
				// string. Both throw and leave "".
				valueStr = obj.get(fieldName).getAsString();
				valueStr = StringUtils.trim(valueStr);
			}
		} catch(Exception e) {
			Logger.d(TAG, "getAsString: " +e.getMessage());
		}

		return valueStr;
	}


	/**
	 * Converte una mappa di stringhe in un JsonElement.
	 * Restituisce null se la mappa è null, vuota o la conversione fallisce.
	 */	
	public static JsonElement toJsonElement(HashMap<String, String> value){
	JsonElement elem = null;
	// Null or empty maps return null without calling Gson.
	if (value != null && !value.isEmpty()) {
	Gson gson = new Gson();
	try {
		elem = gson.toJsonTree(value, new TypeToken<HashMap<String, String>>(){}.getType());
	} catch (Exception e) {
		Logger.e(TAG, "toJsonElement", e);
	  }
	}
	return elem;
	}
}
