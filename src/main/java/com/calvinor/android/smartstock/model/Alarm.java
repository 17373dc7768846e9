/*
 * Alarm holds one threshold rule for a symbol, and bingo() decides whether a SimpleQuote trips it.
 * The rule is a type constant plus a value, compared against the quote's price or margin
 * percentage. Two day checks run first: a suspendDate that falls on today silences the alarm, and
 * an alarm with everyday cleared stays live only on the calendar day stored in date.
 */
package com.calvinor.android.smartstock.model;

import java.io.Serializable;
import java.util.Calendar;

public class Alarm implements Serializable {

	/**
	 * Codes for the type field; bingo() returns false for any other code.
	 */
	public static final int TYPE_GT_PRICE = 1;
	public static final int TYPE_LT_PRICE = 2;
	public static final int TYPE_GT_MARGINPCT = 3;
	public static final int TYPE_LT_MARGINPCT = 4;

	private static final long serialVersionUID = -3391716085825338533L;
	int type;
	String symbol;
	double value;
	boolean everyday = true;
	long date;
	long suspendDate;
	long createDate;

	public Alarm() {
		super();
	}

	public Alarm(String symbol, int type) {
		super();
		this.symbol = symbol;
		this.type = type;
	}

	public Alarm(String symbol, int type, double value) {
		super();
		this.symbol = symbol;
		this.type = type;
		this.value = value;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public long getSuspendDate() {
		return suspendDate;
	}

	public void setSuspendDate(long suspendDate) {
		this.suspendDate = suspendDate;
	}

	public boolean isEveryday() {
		return everyday;
	}

	public void setEveryday(boolean everyday) {
		this.everyday = everyday;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	/**
	 * Compares the local calendar year and day of year. A zero time on only one side counts as a
	 * different day, while two zeros compare as the same day.
	 */
	private boolean isSameDay(long t1, long t2) {
		boolean sameDay = false;
		if ((t1 == 0 && t2 != 0) || (t2 == 0 && t1 != 0)) {
			return false;
		}

		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(t1);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(t2);
		sameDay = (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1
				.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR));
		return sameDay;
	}

	public boolean isSuspended() {
		long now = System.currentTimeMillis();
		return isSameDay(suspendDate, now);
	}

	/**
	 * With everyday false, a date of 0 or any day other than today counts as expired.
	 */
	public boolean isExpired() {
		long now = System.currentTimeMillis();
		return (!isEveryday()) && (!isSameDay(date, now));
	}

	public boolean bingo(SimpleQuote q) {
		if (isSuspended()) {
			return false;
		}

		if (isExpired()) {
			return false;
		}

		if (q != null) {
			if (!q.getId().equals(symbol)) {
				return false;
			}

			if (q != null && q.stopped()) {
				return false;
			}

			long updateTime = q.getUpdateTime();
			// Quotes last updated more than 5 minutes (300000 ms) ago never trigger.
			if (System.currentTimeMillis() - updateTime > 5 * 60 * 1000) {
				return false;
			}

			if (type == TYPE_GT_PRICE || type == TYPE_LT_PRICE) {
				double price = q.getPrice();
				// A price of 0 never triggers. Example: value 10.0 with TYPE_GT_PRICE fires at a
				// price of 10.0 or above.
				if (price == 0) {
					return false;
				}
				if (type == TYPE_GT_PRICE) {
					return price >= value;
				} else if (type == TYPE_LT_PRICE) {
					return price <= value;
				}
			}

			if (type == TYPE_GT_MARGINPCT || type == TYPE_LT_MARGINPCT) {
				double pct = q.getMarginPct();
				if (pct == 0) {
					return false;
				}
				if (type == TYPE_GT_MARGINPCT) {
					return pct >= value;
				} else if (type == TYPE_LT_MARGINPCT) {
					// The stored value acts as a size of downward move: value 3 fires at a margin
					// percentage of -3 or lower.
					return pct <= -value;
				}
			}
		}
		return false;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}
	
    /**
     * It is equivalent to symbol + type + value, 
     * which guarantee there is only one alarm.
     */
    public int uniqueId() {
		// Mixes the symbol hash, the type and the bit pattern of value with multiplier 31; the
		// date fields and everyday do not take part.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
		result = prime * result + type;
		long temp;
		temp = Double.doubleToLongBits(value);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
    }
}
