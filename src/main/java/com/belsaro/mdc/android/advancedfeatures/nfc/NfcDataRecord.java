/*
 * Mutable record filled field by field through its setters.
 */
package com.belsaro.mdc.android.advancedfeatures.nfc;

/**
 * One NDEF record of a tag: its TNF (format), hex id, type and decoded data.
 */
public class NfcDataRecord {

	/**
	 * Defaults are 0 and empty strings, so a field that was never set reads as empty rather than
	 * null. A setter can still store null.
	 */
	private int format = 0;
	private String id = "";
	private String type = "";
	private String data = "";

	public void setFormat(int format) { this.format = format; }
	public void setId(String id) { this.id = id; }
	public void setType(String type) { this.type = type; }
	public void setData(String data) { this.data = data; }

	public int getFormat() { return format; }
	public String getId() { return id; }
	public String getType() { return type; }
	public String getData() { return data; }
}
