package com.calvinor.android.smartstockinter.model;

import java.io.Serializable;
import java.util.List;

/**
 * A position as the older international edition saved it; read when old data is migrated, and
 * written back as JSON with the property names of the current model.PositionV2.
 */
public class PositionV2 implements Serializable {

	private static final long serialVersionUID = 1L;

	private String symbol;
	private String name;
	private int order;
	private List<Transaction> transactions;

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
}
