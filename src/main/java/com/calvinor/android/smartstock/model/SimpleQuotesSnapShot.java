/*
 * A plain serializable holder for a map of quotes keyed by id together with a latest-update
 * timestamp. It keeps whatever map it is given through the accessors and does no work of its own.
 */
package com.calvinor.android.smartstock.model;

import java.io.Serializable;
import java.util.Map;

public class SimpleQuotesSnapShot implements Serializable {

	private static final long serialVersionUID = 1L;
	Map<String, SimpleQuote> items;
	long latestUpdateDate;

	public Map<String, SimpleQuote> getItems() {
		return items;
	}

	public void setItems(Map<String, SimpleQuote> items) {
		this.items = items;
	}

	public long getLatestUpdateDate() {
		return latestUpdateDate;
	}

	public void setLatestUpdateDate(long latestUpdateDate) {
		this.latestUpdateDate = latestUpdateDate;
	}

}
