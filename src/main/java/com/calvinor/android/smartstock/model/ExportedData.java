/*
 * Holds the parts of one backup side by side and has no logic. Each field stays null or 0 until it
 * is set, so code that reads an imported file should check each part for null.
 */
package com.calvinor.android.smartstock.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A V3 backup file as DataManager.buildExportJson writes it.
 */
public class ExportedData {

	/**
	 * Nothing here checks that the number matches the V3 layout. Callers that read the file decide
	 * what to do with it.
	 */
	private int version;
	private long time;
	private ArrayList<PortfolioV2> portfolios;
	private Alarms alarms;
	private Notes notes;
	/**
	 * Transactions are stored in one flat list. Each one carries its own portfolio and symbol
	 * instead of sitting inside a portfolio.
	 */
	private List<RawTransaction> transactions;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public ArrayList<PortfolioV2> getPortfolios() {
		return portfolios;
	}

	public void setPortfolios(ArrayList<PortfolioV2> portfolios) {
		this.portfolios = portfolios;
	}

	public Alarms getAlarms() {
		return alarms;
	}

	public void setAlarms(Alarms alarms) {
		this.alarms = alarms;
	}

	public Notes getNotes() {
		return notes;
	}

	public void setNotes(Notes notes) {
		this.notes = notes;
	}

	public List<RawTransaction> getTransactions() {
		return transactions;
	}

	public void setTransactions(List<RawTransaction> transactions) {
		this.transactions = transactions;
	}
}
