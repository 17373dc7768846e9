package com.calvinor.android.smartstock.model;

/**
 * A transaction with the portfolio and symbol it belongs to, as exported and imported in backups.
 */
public class RawTransaction extends TransactionV2 {

	private static final long serialVersionUID = 1L;

	private String portfolio;
	private String symbol;

	public String getPortfolio() {
		return portfolio;
	}

	public void setPortfolio(String portfolio) {
		this.portfolio = portfolio;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}
}
