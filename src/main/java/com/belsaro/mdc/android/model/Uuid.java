/*
 * Pairs a counter name with its current int value. The name is fixed at construction and only the
 * value changes, through setUid, which stores any value, lower ones included, without checks.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

/**
 * A named counter used to build progressive unique ids.
 */
public class Uuid extends JSONModel {

	private static final long serialVersionUID = -2707409717519911573L;

	private String uidName;
	private int uid;

	public Uuid(String uidName, int uid) {
		this.uidName = uidName;
		this.uid = uid;
	}

	public String getUidName() {
		return uidName;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	@Override
	public String toString() {
		return "Uuid [uidName=" + uidName + ", uid=" + uid + "]";
	}
}
