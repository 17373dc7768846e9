/*
 * Pairs a symbol with a display name, and its identity is the symbol alone. Two SN objects with
 * the same symbol are equal and hash alike whatever their names, so hashed collections keep one
 * entry per symbol.
 */
package com.calvinor.android.smartstock.model;

import java.io.Serializable;

public class SN implements Serializable{
	private static final long serialVersionUID = 1L;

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

	public SN() {
	}

	public SN(String id) {
		this.symbol = id;
	}

	public SN(String symbol, String name) {
		this.symbol = symbol;
		this.name = name;
	}

	public String symbol;
	public String name;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact class must match, so a subclass instance is never equal to an SN.
		if (getClass() != obj.getClass())
			return false;
		SN other = (SN) obj;
		// Two null symbols count as equal.
		if (symbol == null) {
			if (other.symbol != null)
				return false;
		} else if (!symbol.equals(other.symbol))
			return false;
		return true;
	}
}
