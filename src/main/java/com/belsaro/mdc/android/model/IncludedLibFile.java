/*
 * Describes one library file by name, source and a timestamp kept as text, plus two inclusion
 * flags.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

public class IncludedLibFile extends JSONModel {
	
	private String filename = "";
	private String source = "";
	private String date_ts = "";
	/**
	 * Both flags start false, and this class offers no setter for them.
	 */
	private boolean includeinapp = false;
	private boolean includeinapphtmlform = false;
	
	public IncludedLibFile(String filename, String source, String date_ts) {
		this.filename = filename;
		this.source = source;
		this.date_ts = date_ts;
	}

	public String getFilename() {
		return filename;
	}

	public String getSource() {
		return source;
	}

	public long getDate_ts() {
		// Parses the stored text on each call, e.g. "42" gives 42; an empty or non-numeric date_ts
		// throws NumberFormatException.
		return Long.parseLong(date_ts);
	}
	
	public boolean isIncludeinapp() {
		return includeinapp;
	}

	public boolean isIncludeinapphtmlform() {
		return includeinapphtmlform;
	}

	@Override
	public String toString() {
		return "IncludedLibFile{" +
				"filename='" + filename + '\'' +
				", source='" + source + '\'' +
				", date_ts='" + date_ts + '\'' +
				", includeinapp=" + includeinapp +
				", includeinapphtmlform=" + includeinapphtmlform +
				'}';
	}
	
}
