package com.calvinor.android.smartstock.model;

/**
 * An exchange rate; the id is the two codes joined, e.g. "USDEUR" is the price of 1 USD in EUR.
 */
public class Currency {

	private String id;
	private double rate;

	public Currency(String id, double rate) {
		this.id = id;
		this.rate = rate;
	}

	public String getId() {
		return id;
	}

	public double getRate() {
		return rate;
	}

	/**
	 * "USDEUR" at 0.8 gives "EURUSD" at 1.25; a zero rate stays zero.
	 */
	public Currency getReversedCopy() {
		int half = id.length() / 2;
		String reversedId = id.substring(half) + id.substring(0, half);
		return new Currency(reversedId, rate == 0 ? 0 : 1 / rate);
	}
}
