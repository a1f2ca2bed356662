/*
 * Reports one step of a received list of strings, with a flag marking whether this is the last
 * step.
 */
package com.belsaro.mdc.android.sync.model;

import com.belsaro.android.lib.model.JSONModel;

import java.util.ArrayList;

public class SyncTabGenStep extends JSONModel {
	private ArrayList	mListOfReceivedTabGen;
	private boolean	mLastStep;


	/**
	 * The caller's list is kept by reference, not copied, so later changes to it show through the
	 * getter.
	 */
	public SyncTabGenStep(ArrayList<String> listOfReceivedTabgen, boolean lastStep) {
		mListOfReceivedTabGen = listOfReceivedTabgen;
		mLastStep = lastStep;
	}

	public ArrayList getListOfReceivedTabGen() {
		return mListOfReceivedTabGen;
	}

	public boolean isLastStep() {
		return mLastStep;
	}

}
