/*
 * Holds one selectable answer item with a description, a return value, two ids and an item order,
 * and orders items by itemorder ascending, either through compareTo or through compare with
 * SORT_TYPE_ITEMORDER.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

public class AnswerItem extends JSONModel implements Comparable {
	
	public static final int SORT_TYPE_ITEMORDER = 1;
	
	private static final long serialVersionUID = 3050471824709998591L;
	
	private String desc;
	private String varreturn;
	private int idi;
	private int idri;
	private int itemorder;
	
	public AnswerItem(String desc, String varreturn, int idi, int idri, int itemOrder) {
		this.desc = desc;
		this.varreturn = varreturn;
		this.idi = idi;
		this.idri = idri;
		this.itemorder = itemOrder;
	}

	public String getDesc() {
		return desc;
	}

	public String getVarreturn() {
		return varreturn;
	}

	public int getIdi() {
		return idi;
	}

	public int getIdri() {
		return idri;
	}

	public int getItemorder() {
		return itemorder;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setVarreturn(String varreturn) {
		this.varreturn = varreturn;
	}

	public void setIdi(int idi) {
		this.idi = idi;
	}

	public void setIdri(int idri) {
		this.idri = idri;
	}

	public void setItemorder(int itemOrder) {
		this.itemorder = itemOrder;
	}

	@Override
	public String toString() {
		return "AnswerItem [desc=" + desc + ", varreturn=" + varreturn + ", idi=" + idi + ", idri=" + idri + ", itemorder=" + itemorder + "]";
	}
	
	/**
	 * Any compareType other than SORT_TYPE_ITEMORDER yields 0, treating every pair as equal. The
	 * cast throws ClassCastException if other is not an AnswerItem.
	 */
	public int compare(Object other, int compareType) {
		AnswerItem otherObj = (AnswerItem)other;
		if (compareType == SORT_TYPE_ITEMORDER) {
			if (this.getItemorder() < otherObj.getItemorder()) {
				return -1;
			}
			if (this.getItemorder() > otherObj.getItemorder()) {
				return 1;
			}
		}
		return 0;
	}

	@Override
	public int compareTo(Object another) {
		// Compares with explicit < and > rather than subtraction, so extreme itemorder values
		// cannot overflow; e.g. 3 against 5 gives -1, 5 against 3 gives 1, equal orders give 0.
		AnswerItem otherObj = (AnswerItem)another;
		if (this.getItemorder() < otherObj.getItemorder()) {
			return -1;
		}
		if (this.getItemorder() > otherObj.getItemorder()) {
			return 1;
		}
		return 0;
	}
}
