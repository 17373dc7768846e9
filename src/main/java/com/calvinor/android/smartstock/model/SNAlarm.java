package com.calvinor.android.smartstock.model;

/**
 * A symbol with the number of alarms set on it, for the alarm list.
 */
public class SNAlarm {

	private String symbol;
	private String name;
	private int alarms;
	private boolean suspended;

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAlarms() {
		return alarms;
	}

	public void setAlarms(int alarms) {
		this.alarms = alarms;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}
}
