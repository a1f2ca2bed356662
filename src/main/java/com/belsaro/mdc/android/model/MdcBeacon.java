/*
 * Holds one beacon reading or setting as plain values, with only the three ids changeable after
 * construction; the has-checks report how much of the id triple is filled, treating blank text
 * like null, and clone gives an independent copy.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

/**
 * A beacon seen by the beacon service: its type code, the three identifiers (uuid, major, minor as
 * text), service uuid, estimated distance in metres, manufacturer, rssi and tx power. The settings
 * of the alarm, distance and location beacons are carried in the same object with only the ids set.
 */
public class MdcBeacon extends JSONModel implements Cloneable {

	private static final long serialVersionUID = -5617370367452360541L;

	private int typeCode;
	/**
	 * Ids start as "" so a beacon made with the no-argument constructor has no null ids until a
	 * setter passes one.
	 */
	private String id1 = "";
	private String id2 = "";
	private String id3 = "";
	private int serviceUuid;
	private double distance;
	private int manufacturer;
	private int rssi;
	private int txPower;

	/**
	 * Leaves every number at 0 and every id at "".
	 */
	public MdcBeacon() {
	}

	public MdcBeacon(int typeCode, String id1, String id2, String id3, int serviceUuid, double distance,
			int manufacturer, int rssi, int txPower) {
		this.typeCode = typeCode;
		this.id1 = id1;
		this.id2 = id2;
		this.id3 = id3;
		this.serviceUuid = serviceUuid;
		this.distance = distance;
		this.manufacturer = manufacturer;
		this.rssi = rssi;
		this.txPower = txPower;
	}

	public int getTypeCode() { return typeCode; }

	public String getId1() { return id1; }
	public void setId1(String id1) { this.id1 = id1; }

	public String getId2() { return id2; }
	public void setId2(String id2) { this.id2 = id2; }

	public String getId3() { return id3; }
	public void setId3(String id3) { this.id3 = id3; }

	public int getServiceUuid() { return serviceUuid; }
	public double getDistance() { return distance; }
	public int getManufacturer() { return manufacturer; }
	public int getRssi() { return rssi; }
	public int getTxPower() { return txPower; }

	/** True when uuid, major and minor are all set. */
	public boolean hasAllId() {
		// Whitespace counts as unset: with id3 = " " the trim leaves "" and the result is false
		// even when uuid and major are set.
		return hasUuidAndMajor() && id3 != null && !id3.trim().isEmpty();
	}

	/** True when uuid and major are set. */
	public boolean hasUuidAndMajor() {
		return id1 != null && !id1.trim().isEmpty() && id2 != null && !id2.trim().isEmpty();
	}

	/**
	 * A copy with the same values, so a later change of this beacon does not show in it.
	 */
	@Override
	public MdcBeacon clone() {
		// Built through the constructor, not super.clone, so no CloneNotSupportedException arises;
		// the id strings are shared, which leaves the copy unaffected because String is immutable.
		return new MdcBeacon(typeCode, id1, id2, id3, serviceUuid, distance, manufacturer, rssi, txPower);
	}

	@Override
	public String toString() {
		return "MdcBeacon [id1=" + id1 + ", id2=" + id2 + ", id3=" + id3 + ", distance=" + distance + ", rssi=" + rssi + "]";
	}
}
