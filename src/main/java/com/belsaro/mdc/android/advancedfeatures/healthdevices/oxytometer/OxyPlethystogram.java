/*
 * Holds one decoded packet. The eight wave values arrive as separate constructor arguments and are
 * kept in that order in one array.
 */
package com.belsaro.mdc.android.advancedfeatures.healthdevices.oxytometer;

/**
 * Plethysmogram packet of the oximeter: calendar and counter bytes and eight wave samples.
 */
public class OxyPlethystogram {

	private final int calendar;
	private final int counter;
	private final int[] dots;

	public OxyPlethystogram(int calendar, int counter, int dot1, int dot2, int dot3, int dot4, int dot5, int dot6, int dot7, int dot8) {
		this.calendar = calendar;
		this.counter = counter;
		this.dots = new int[] { dot1, dot2, dot3, dot4, dot5, dot6, dot7, dot8 };
	}

	public int getCalendar() { return calendar; }
	public int getCounter() { return counter; }
	/**
	 * Returns the internal array itself, so writes by a caller change this packet.
	 */
	public int[] getDots() { return dots; }
}
