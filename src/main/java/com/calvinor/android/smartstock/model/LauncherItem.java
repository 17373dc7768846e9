/*
 * LauncherItem is a mutable holder for a title and optional subtitle, an int icon, a Class, an
 * action URL string, a symbol name and id, and four boolean flags.
 */
package com.calvinor.android.smartstock.model;

public class LauncherItem {

	/**
	 * The flags are independent; nothing here stops more than one from being true.
	 */
	private boolean isSymbol;
	private String symbolName;
	private String symbolId;
	private boolean isMessage;

	public boolean isMessage() {
		return isMessage;
	}

	public void setMessage(boolean isMessage) {
		this.isMessage = isMessage;
	}
	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	private int icon;

	/**
	 * Stored as plain text with no format check.
	 */
	private String actionURL;

	public String getActionURL() {
		return actionURL;
	}

	public void setActionURL(String actionURL) {
		this.actionURL = actionURL;
	}

	public String getSymbolId() {
		return symbolId;
	}

	public void setSymbolId(String symbolId) {
		this.symbolId = symbolId;
	}

	public boolean isSymbol() {
		return isSymbol;
	}

	/**
	 * Sets the isSymbol flag, not the symbol id or name.
	 */
	public void setSymbol(boolean isSymbol) {
		this.isSymbol = isSymbol;
	}

	public String getSymbolName() {
		return symbolName;
	}

	public void setSymbolName(String symbolName) {
		this.symbolName = symbolName;
	}

	/**
	 * Fields that are not passed keep Java defaults: false for the flags, 0 for the icon, and null
	 * for the strings and the class.
	 */
	public LauncherItem(String title, Class intentClass, int icon) {

		this.title = title;
		this.intentClass = intentClass;
		this.icon = icon;
	}

	public LauncherItem(String title) {

		this.title = title;
	}

	public LauncherItem(String title, Class intentClass) {

		this.title = title;
		this.intentClass = intentClass;
	}

	public LauncherItem() {

	}

	private boolean isHeader;

	public boolean isHeader() {
		return isHeader;
	}

	public void setHeader(boolean isHeader) {
		this.isHeader = isHeader;
	}

	public boolean isMarketChart() {
		return marketChart;
	}

	public void setMarketChart(boolean marketChart) {
		this.marketChart = marketChart;
	}

	private boolean marketChart;

	private String title;
	private String subTitle;
	/**
	 * A raw Class with no type bound, so any class can be stored.
	 */
	private Class intentClass;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public Class getIntentClass() {
		return intentClass;
	}

	public void setIntentClass(Class intentClass) {
		this.intentClass = intentClass;
	}

}
