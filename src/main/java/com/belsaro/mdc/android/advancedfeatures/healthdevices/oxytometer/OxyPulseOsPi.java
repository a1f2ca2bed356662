/*
 * Immutable holder for one pulse packet; all fields are set once in the constructor.
 */
package com.belsaro.mdc.android.advancedfeatures.healthdevices.oxytometer;

/**
 * Pulse and oxygen saturation packet of the oximeter: packet sequence number, pulse rate (bpm)
 * and SpO2 (%).
 */
public class OxyPulseOsPi {

	private final int sequence;
	private final int pulse;
	/**
	 * Holds the SpO2 percentage, not a device reference.
	 */
	private final int oximeter;

	public OxyPulseOsPi(int sequence, int pulse, int oximeter) {
		this.sequence = sequence;
		this.pulse = pulse;
		this.oximeter = oximeter;
	}

	public int getSequence() { return sequence; }
	public int getPulse() { return pulse; }
	public int getOximeter() { return oximeter; }
}
