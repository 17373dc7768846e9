/*
 * A plain serializable holder for one fired alarm. Callers fill it through the setters and read it
 * back through the getters. No method computes or checks anything, so each field keeps exactly
 * what the caller stored.
 */
package com.calvinor.android.smartstock.model;

import java.io.Serializable;

/**
 * A fired alarm: the alarm's type and value, the quote that set it off and when it was notified.
 * Stored as JSON in the recent notifies list.
 */
public class AlarmNotify implements Serializable {

	/**
	 * Java serialization needs this value to stay 1 so that instances stored earlier still
	 * deserialize while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String symbol;
	private String name;
	/**
	 * The setter accepts any int. This class gives no meaning to the code values.
	 */
	private int alertType;
	private double alertValue;
	private double price;
	private double margin;
	/**
	 * margin and marginPct are stored separately, and nothing here derives either one from price.
	 * Callers must keep the three consistent.
	 */
	private double marginPct;
	private double amount;
	/**
	 * Two quote times are kept: updateTime as a long and priceTime as the text it was given.
	 * Nothing here converts between them.
	 */
	private long updateTime;
	private String priceTime;
	private long notifyTime;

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

	public int getAlertType() {
		return alertType;
	}

	public void setAlertType(int alertType) {
		this.alertType = alertType;
	}

	public double getAlertValue() {
		return alertValue;
	}

	public void setAlertValue(double alertValue) {
		this.alertValue = alertValue;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getMargin() {
		return margin;
	}

	public void setMargin(double margin) {
		this.margin = margin;
	}

	public double getMarginPct() {
		return marginPct;
	}

	public void setMarginPct(double marginPct) {
		this.marginPct = marginPct;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public String getPriceTime() {
		return priceTime;
	}

	public void setPriceTime(String priceTime) {
		this.priceTime = priceTime;
	}

	public long getNotifyTime() {
		return notifyTime;
	}

	public void setNotifyTime(long notifyTime) {
		this.notifyTime = notifyTime;
	}
}
