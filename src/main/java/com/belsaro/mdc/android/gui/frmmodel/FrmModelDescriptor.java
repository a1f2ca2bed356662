/*
 * Pairs a form identifier with the form instance once that instance exists, so a form can be
 * tracked by identifier both before and after it is created.
 */
package com.belsaro.mdc.android.gui.frmmodel;

/**
 * Describes a form opened by another form: its identifier (the form id, see
 * FrmModelController.getFormId) and, once the form is created, the live instance.
 * Two descriptors are equal when their identifiers are equal.
 */
/*package*/ class FrmModelDescriptor {

	private final String mIdentifier;
	/**
	 * Stays null until setFrm is called after the form is created, so callers must expect null
	 * here.
	 */
	private FrmModel mFrm = null;

	/*package*/ FrmModelDescriptor(String identifier) {
		mIdentifier = identifier;
	}

	/*package*/ String getIdentifier() {
		return mIdentifier;
	}

	/*package*/ FrmModel getFrm() {
		return mFrm;
	}

	/*package*/ void setFrm(FrmModel frm) {
		mFrm = frm;
	}

	/**
	 * Equality and hashCode use only the identifier, never mFrm. A descriptor therefore keeps its
	 * place in a hash set, or in a list lookup, after setFrm is called. A null identifier equals
	 * only another null identifier.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FrmModelDescriptor)) {
			return false;
		}
		String other = ((FrmModelDescriptor) obj).mIdentifier;
		return mIdentifier != null ? mIdentifier.equals(other) : other == null;
	}

	@Override
	public int hashCode() {
		return mIdentifier != null ? mIdentifier.hashCode() : 0;
	}
}
