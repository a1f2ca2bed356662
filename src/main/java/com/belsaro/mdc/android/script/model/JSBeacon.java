/*
 * Carries one beacon's readings in public fields, copied from an MdcBeacon or left at Java
 * defaults by the empty constructor; getScript returns script source for a constructor with the
 * same nine properties.
 */
package com.belsaro.mdc.android.script.model;

import com.belsaro.mdc.android.model.MdcBeacon;

public class JSBeacon extends AJSModel {

	public int typeCode;
	public String id1;
	public String id2;
	public String id3;
	public int serviceUuid;
	public double distance;
	public int manufacturer;
	public int rssi;
	public int txPower;

	public JSBeacon() {}

	/**
	 * Copies each getter result straight into its field with no checks, so a null gBeacon fails
	 * with a NullPointerException.
	 */
	public JSBeacon(MdcBeacon gBeacon) {
		typeCode		= gBeacon.getTypeCode();
		id1				= gBeacon.getId1();
		id2				= gBeacon.getId2();
		id3				= gBeacon.getId3();
		serviceUuid		= gBeacon.getServiceUuid();
		distance		= gBeacon.getDistance();
		manufacturer	= gBeacon.getManufacturer();
		rssi			= gBeacon.getRssi();
		txPower			= gBeacon.getTxPower();
	}

	@Override
	public String getScript(){
		String script = "";

		// Arguments are positional, so adding a property means extending the parameter list and
		// the assignments below in the same order.
		script += "function JSBeacon(typeCode,id1,id2,id3,serviceUuid,distance,manufacturer,rssi,txPower) {\n";
		script += "     this.typeCode = typeCode;\n";
		script += "     this.id1 = id1;\n";
		script += "     this.id2 = id2;\n";
		script += "     this.id3 = id3;\n";
		script += "     this.serviceUuid = serviceUuid;\n";
		script += "     this.distance = distance;\n";
		script += "     this.manufacturer = manufacturer;\n";
		script += "     this.rssi = rssi;\n";
		script += "     this.txPower = txPower;\n";
		script += "}\n\n";

		return script;
	}
}
