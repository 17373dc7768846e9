package com.calvinor.android.smartstock.fragment;

/**
 * Holds a label and an index.
 */
public final class LabeledCount  {

	public String label;
	public int index;
}
