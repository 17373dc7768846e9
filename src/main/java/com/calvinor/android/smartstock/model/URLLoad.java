/*
 * Distinct int codes for the start, success, failure, end and progress of an update.
 */
package com.calvinor.android.smartstock.model;

public class URLLoad {
	public static final int UPDATE_START =1999;
	public static final int UPDATE_OK =11000;
	public static final int UPDATE_FAILED =11001;
	public static final int UPDATE_END =11002;
	public static final int UPDATE_PROGRESS =11003;
}
