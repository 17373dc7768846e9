/*
 * Holds one quote: price, the yPrice figure, margin, margin percent, amount, currency, a tag and
 * timestamps. It formats these figures for display. The shared DecimalFormat fields choose the
 * number of decimals from the size of the price. updateTime starts at the object's creation time
 * unless it is set later.
 */
package com.calvinor.android.smartstock.model;

import java.io.Serializable;
import java.text.DecimalFormat;

public class SimpleQuote implements Serializable, Cloneable {

	static transient DecimalFormat twoDecimalFormat  = new DecimalFormat("0.00");
	static transient DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
	static transient DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");

	private String id;
	private String tag;
	private String name;

	private double price;

	private double yPrice;
	private double margin;

	private double marginPct;
	private double amount;
	private long   updateTime = System.currentTimeMillis();
	
	private String currency;
	private String priceTime;
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	
	public boolean gbx(){
		// Exact, case-sensitive match on "GBX". PositionHold uses this to rescale money values by
		// 100.
		return (this.currency!=null && currency.equals("GBX"));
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
	
	
	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	
	
	/**
	 * True when the tag is "s" in either case. PositionHold then values the position at yPrice and
	 * counts no margin.
	 */
	public boolean stopped() {
		return tag != null && tag.equalsIgnoreCase("s");
	}

	public double getyPrice() {
		return yPrice;
	}

	public void setyPrice(double yPrice) {
		this.yPrice = yPrice;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * A price over 1000 gets one decimal, a price below 1 gets three, and anything else gets two.
	 * For example, 1234.56 gives "1234.6", 0.5 gives "0.500" and 25 gives "25.00".
	 */
	public String getFormattedPrice() {
		return (price > 1000)?oneDecimalFormat.format(price):((price < 1)?threeDecimalFormat.format(price):twoDecimalFormat.format(price));
	}
	
	public String getFormattedYPrice() {
		return (yPrice > 1000)?oneDecimalFormat.format(yPrice):((yPrice < 1)?threeDecimalFormat.format(yPrice):twoDecimalFormat.format(yPrice));
	}

	/**
	 * The decimals follow the price, not the margin alone. One decimal is used only when the price
	 * is over 1000 and the absolute margin is over 100, three when the price is below 1, and two
	 * otherwise. A positive margin gets a "+" prefix, while a negative one already carries its
	 * "-".
	 */
	public String getFormattedMargin() {
		double aMargin = Math.abs(margin);
		String fMargin = ((price > 1000 && aMargin > 100)?oneDecimalFormat.format(margin):((price < 1)?threeDecimalFormat.format(margin):twoDecimalFormat.format(margin)));
		if(margin>0){
			fMargin = "+"+fMargin;
		}
		return fMargin;
	}

	public String getFormattedMarginPct() {
		return twoDecimalFormat.format(marginPct)+"%";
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

}
