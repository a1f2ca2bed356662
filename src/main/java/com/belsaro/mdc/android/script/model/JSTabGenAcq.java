/*
 * Flattens a TabGenAcq field definition into public fields for script code, covering its
 * identifiers, type, description, numeric and length limits, photo count, several yes/no flags and
 * optional lookup settings. Several fields take their values from getters with different names,
 * such as code from getCustom5. getScript emits no constructor, only the TGA_TYPE constant table.
 */
package com.belsaro.mdc.android.script.model;

import com.belsaro.mdc.android.model.TabGenAcq;

public class JSTabGenAcq extends AJSModel {

	public int idgracq = 0;
	public int idacq = 0;
	public String code = "";
	public int showOrder = 0;
	/**
	 * Holds the raw type number taken from getTipo. The TGA_TYPE table from getScript lists the
	 * values 1 to 7 that script code compares it against.
	 */
	public int type = 0;
	public String descr = "";
	public boolean isReadOnly = false;
	public double minValue = 0;
	public double maxValue = 0;
	public int minChars = 0;
	public int maxChars = 0;
	public int maxPhotoCount = 0;
	public boolean isMandatory = false;
	public boolean isMapAddressMandatory = false;
	public boolean isMapAddressOptional = false;
	public boolean isBarcodeMandatory = false;
	public boolean isBarcodeOptional = false;
	
	public boolean isQuantity = false;
	
	public String lookupTableName = "";
	public int lookupFieldIndex = 0;
	public int lookupFieldOrder = 0;
	
	public JSTabGenAcq(){}
	
	public JSTabGenAcq(TabGenAcq tabGenAcq) {
		this.idgracq = tabGenAcq.getIdgracq();
		this.idacq = tabGenAcq.getIdacq();
		this.code = tabGenAcq.getCustom5();
		this.showOrder = tabGenAcq.getAcqorder();
		this.type = tabGenAcq.getTipo();
		this.descr = tabGenAcq.getDescrizione();
		
		this.minValue = tabGenAcq.getMinDoubleValueLimit();
		this.maxValue = tabGenAcq.getMaxDoubleValueLimit();
		this.minChars = tabGenAcq.getMinCharsLenght();
		this.maxChars = tabGenAcq.getMaxCharsLenght();
		this.maxPhotoCount = tabGenAcq.getMaxPhotoCount();
		
		// Read-only is true for any positive getReadonly value, so zero or a negative value both
		// give false.
		this.isReadOnly = (tabGenAcq.getReadonly()>0);
		this.isMandatory = tabGenAcq.isRequired();
		this.isMapAddressMandatory = tabGenAcq.isMapsAddressAcquireMandatory();
		this.isMapAddressOptional = tabGenAcq.isMapsAddressAcquireOptional();
		this.isBarcodeMandatory = tabGenAcq.isBarcodeAcquireMandatory();
		this.isBarcodeOptional = tabGenAcq.isBarcodeAcquireOptional();
		this.isQuantity = tabGenAcq.isQta();
		
		// When getLookupSpecs returns null, the three lookup fields keep their defaults of an
		// empty name and zero index and order.
		TabGenAcq.LookupSpecs lookupSpecs = tabGenAcq.getLookupSpecs();
		if(lookupSpecs != null){
			this.lookupTableName = lookupSpecs.getTableName();
			this.lookupFieldIndex = lookupSpecs.getLfi();
			this.lookupFieldOrder = lookupSpecs.getLfo();
		}
	}

	@Override
	public String getScript() {
		String script = "";
		// The table's keys and numbers are fixed in this string, so a change to type numbering
		// must be made here by hand.
		script += "var TGA_TYPE = {\n";
		script += "      'TGA_TYPE_INTEGER' : 1,\n" ;
		script += "      'TGA_TYPE_DECIMAL' : 2,\n";
		script += "      'TGA_TYPE_TEXT' : 3,\n";
		script += "      'TGA_TYPE_DATE' : 4,\n";
		script += "      'TGA_TYPE_TIME' : 5,\n";
		script += "      'TGA_TYPE_LOOKUP' : 6,\n";
		script += "      'TGA_TYPE_PHOTO' : 7\n";
		script += "};\n\n";
		return script;
	}
	
	


}
