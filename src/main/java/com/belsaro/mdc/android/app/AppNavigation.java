/*
 * Records, for each screen pair given as current idq and idd, the idq and idd it was shown from,
 * in a map held by the AppNavigation singleton.
 */
package com.belsaro.mdc.android.app;

import java.util.HashMap;

public class AppNavigation {

	private static AppNavigation instance = null;

	private HashMap<String, NavData> mHsNav;

	private AppNavigation() {
		mHsNav = new HashMap<String, NavData>();
	}

	public static AppNavigation getInstance() {
		if (instance == null)
			instance = new AppNavigation();
		return instance;
	}

	/**
	 * The key joins the pair with a dash, so 3 and 7 give "3-7"; a repeat call with the same pair
	 * replaces the earlier entry.
	 */
	public void setShowFrom(int currentIdq, int currentIdd, int fromIdq, int fromIdd) {

		// Genero la chiave
		String key = currentIdq + "-" + currentIdd;

		// Genero la struttura dati
		NavData data = new NavData(fromIdq, fromIdd);

		// Aggiungo alla hashmap
		mHsNav.put(key, data);
	}

	// Interno alla classe
	private static class NavData {
		private int idq = 0;
		private int idd = 0;

		public NavData(int idq, int idd) {
			this.idq = idq;
			this.idd = idd;
		}
	}
}
