/*
 * Holds one position, a share count and a total cost, and turns it into display values against a
 * live quote. calculate works out a money gain from the quote, and toMap wraps that gain, the
 * average price and the market value into a map of formatted strings. All number strings come from
 * one shared NumberFormat set up once in the static block. For quotes priced in GBX, the money
 * figures are divided by 100 and shown with a pound sign.
 */
package com.calvinor.android.smartstock.model;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

public class PositionHold implements Serializable  {
	/**
	 * Shared by every instance. It is set in the static block below to give at most two decimals
	 * with grouping, so 1234.567 prints as "1,234.57" in an English locale.
	 */
	public static transient NumberFormat nFormat = null;
	static{
		nFormat = NumberFormat.getNumberInstance();
		nFormat.setMaximumFractionDigits(2);
		nFormat.setGroupingUsed(true);
	}
	
	/**
	 * The keys are shares, cost, tradePrice, price, gain, mktValue and color. With a null quote,
	 * the quote-based keys hold "n/a" and color is empty.
	 */
	public Map<String,String> toMap(SimpleQuote q, boolean includingHoldings){
		Map<String,String> m = new HashMap<String,String>();
		
		m.put("shares", nFormat.format(shares));
		m.put("cost", nFormat.format(cost));
		m.put("tradePrice", nFormat.format(getAvgPrice()));
		if(q==null){
			m.put("price", "n/a");
			m.put("gain", "n/a");
			m.put("mktValue", "n/a");
			m.put("color", "");
		}else{
			double gain = this.calculate(q, includingHoldings);
			double mktValue = q.getPrice()*shares;
			// Yields "up", "plain" or "down" from the sign of the gain. For example, a gain of
			// -3.5 gives "down".
			m.put("color", (gain>0?"up":(gain==0?"plain":"down")));
			m.put("gain", nFormat.format(gain));
			
			m.put("price", nFormat.format(q.getPrice()));
			m.put("mktValue", nFormat.format(mktValue));
			
			// For GBX, cost, market value and gain are divided by 100 and prefixed with "£". The
			// "price" entry stays in the quote's own units.
			if(q.gbx()){
				m.put("cost", "£"+nFormat.format(cost/100f));
				m.put("mktValue", "£"+nFormat.format(mktValue/100));
				m.put("gain", "£"+nFormat.format(gain/100));
			}
		}
		
		return m;
	}
	
	/**
	 * Returns 0 for a null quote. With includingHoldings, the result is the quote's margin times
	 * shares, or 0 while the quote is stopped. Otherwise it is market value minus cost, priced at
	 * yPrice when stopped (0 if yPrice is not positive) and at price otherwise. For example, 100
	 * shares costing 5000 at price 60 gives 6000 - 5000 = 1000.
	 */
	public double calculate(SimpleQuote q, boolean includingHoldings){
		double result = 0;
		
		if(q!=null){
			double thecost = getCost();
			if(includingHoldings){
				if (!q.stopped()){
					result = q.getMargin() * getShares();
				}
			}else{
				if(q.stopped()){
					if(q.getyPrice() > 0)
						result = (q.getyPrice() * getShares()) - thecost;
				}else{
					result = (q.getPrice() * getShares()) - thecost;
				}
			}
		}
		
		return result;
	}
	
	private static final long serialVersionUID = 1L;
	public PositionHold() {
	}
	public PositionHold(float shares, float cost) {
		super();
		this.shares = shares;
		this.cost = cost;
	}
	private float shares;
	private float cost;
	public float getShares() {
		return shares;
	}
	public void setShares(float shares) {
		this.shares = shares;
	}
	public float getCost() {
		return cost;
	}
	public void setCost(float cost) {
		this.cost = cost;
	}
	
	/**
	 * Cost divided by shares, with 0 shares giving 0 rather than a division by zero. For example,
	 * 5000 / 100 = 50.
	 */
	public double getAvgPrice(){
		return shares == 0 ? 0 : cost/shares;
	}
}
