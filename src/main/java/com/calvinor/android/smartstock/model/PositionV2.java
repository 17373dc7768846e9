package com.calvinor.android.smartstock.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;

/**
 * One symbol in a portfolio, with its saved place in the list. Holdings are not stored here: they
 * come from the transaction store and are attached with setPositionHold. The transaction list is
 * kept only to read data saved by older versions, which held the holding as a transaction.
 */
public class PositionV2 implements Serializable {

	private static final long serialVersionUID = 1L;

	private String symbol;
	private String name;
	private int order;
	private List<Transaction> transactions;
	private transient PositionHold positionHold;

	public PositionV2() {
	}

	public PositionV2(String symbol, String name) {
		this.symbol = symbol;
		this.name = name;
	}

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

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public List<Transaction> getTransactions() {
		return transactions;
	}

	public void setTransactions(List<Transaction> transactions) {
		this.transactions = transactions;
	}

	@JsonIgnore
	public PositionHold getPositionHold() {
		return positionHold;
	}

	@JsonIgnore
	public void setPositionHold(PositionHold positionHold) {
		this.positionHold = positionHold;
	}

	@Override
	public String toString() {
		return "PositionV2 [symbol=" + symbol + ", name=" + name + "]";
	}
}
