/*
 * A plain holder for one index row, with floats for the numbers and no computation. margin and
 * marginPercentage must be set by the caller together with value, because neither is derived here.
 */
package com.calvinor.android.smartstock.model;

/**
 * One world index quote: value, change and change percent, and the quote date text.
 */
public class GlobalMarketIndex {

	private String symbol;
	private String name;
	private float value;
	private float margin;
	private float marginPercentage;
	/**
	 * The date is kept as the text it was given and is never parsed here.
	 */
	private String date;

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

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public float getMargin() {
		return margin;
	}

	public void setMargin(float margin) {
		this.margin = margin;
	}

	public float getMarginPercentage() {
		return marginPercentage;
	}

	public void setMarginPercentage(float marginPercentage) {
		this.marginPercentage = marginPercentage;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
