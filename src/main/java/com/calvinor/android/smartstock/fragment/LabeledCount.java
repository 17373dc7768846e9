package com.calvinor.android.smartstock.fragment;

/**
 * Holds a label and a count.
 */
public final class LabeledCount  {

	public String label;
	public int count;
}
