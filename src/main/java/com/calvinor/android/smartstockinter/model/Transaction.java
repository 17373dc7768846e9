/*
 * Field for field the same as the current model.Transaction, in its own package for the data of
 * the older international edition. Neither class converts to the other, and no method here
 * computes anything.
 */
package com.calvinor.android.smartstockinter.model;

import java.io.Serializable;

/**
 * A holding inside a position, in the data of the older international edition; read when old
 * data is moved into the transaction store (see the current model.Transaction).
 */
public class Transaction implements Serializable {

	/**
	 * Must stay 1 so that data serialized with this class still deserializes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The setter takes any int. Only buy and sell values carry a meaning for holdings of this
	 * kind.
	 */
	private int type;
	private float shares;
	private float price;
	private float avgPrice;
	/**
	 * fee, commission, tax and otherFee are four independent values. No total is kept.
	 */
	private float fee;
	private float commission;
	private float tax;
	private float otherFee;
	/**
	 * A long time value stored as given. Nothing here checks it.
	 */
	private long date;
	private String note;
	/**
	 * Read through getTbd rather than isTbd.
	 */
	private boolean tbd;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public float getShares() {
		return shares;
	}

	public void setShares(float shares) {
		this.shares = shares;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public float getAvgPrice() {
		return avgPrice;
	}

	public void setAvgPrice(float avgPrice) {
		this.avgPrice = avgPrice;
	}

	public float getFee() {
		return fee;
	}

	public void setFee(float fee) {
		this.fee = fee;
	}

	public float getCommission() {
		return commission;
	}

	public void setCommission(float commission) {
		this.commission = commission;
	}

	public float getTax() {
		return tax;
	}

	public void setTax(float tax) {
		this.tax = tax;
	}

	public float getOtherFee() {
		return otherFee;
	}

	public void setOtherFee(float otherFee) {
		this.otherFee = otherFee;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public boolean getTbd() {
		return tbd;
	}

	public void setTbd(boolean tbd) {
		this.tbd = tbd;
	}
}
