/*
 * Holds a log level and an idq, set once in the constructor and only read after.
 */
package com.belsaro.mdc.android.script.model;

public class AppLogLevel {
	private int loglevel		= 0;
	private int	idq				= 0;

	public AppLogLevel(int loglevel, int idq) {
		this.loglevel = loglevel;
		this.idq = idq;
	}
	public int getLogLevel() {
		return loglevel;
	}
	public int getIdq() {
		return idq;
	}
}
