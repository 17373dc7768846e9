/*
 * PortfolioV2 is a named, serializable list of PositionV2 entries. sort() orders that list in
 * place by a numeric type code, reading prices and margin percentages from a SimpleQuotes when the
 * type needs them. reorder() writes each position's current index into its order, so a later sort
 * with type 0 restores that arrangement.
 */
package com.calvinor.android.smartstock.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

public class PortfolioV2 implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private int version;

	/**
	 * Starts empty, but setPositions may set it to null, which both reorder and sort tolerate.
	 */
	private ArrayList<PositionV2> positions = new ArrayList<PositionV2>();

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public String toString() {
		// The version is left out of this text.
		StringBuilder builder = new StringBuilder();
		builder.append("PortfolioV2 [id=");
		builder.append(id);
		builder.append(", name=");
		builder.append(name);
		builder.append(", positions=");
		builder.append(positions);
		builder.append("]");
		return builder.toString();
	}

	public PortfolioV2() {
		// Each new portfolio gets a fresh random id; setId can replace it.
		id = UUID.randomUUID().toString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ArrayList<PositionV2> getPositions() {
		return positions;
	}

	public void setPositions(ArrayList<PositionV2> positions) {
		this.positions = positions;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Used to column sort
	 */
	public void reorder() {
		if (positions != null) {
			for (int i = 0; i < positions.size(); i++) {
				positions.get(i).setOrder(i);
			}
		}
	}

	/**
	 * Types: 0 saved order; 1 and 2 name ascending and descending; 3 and 4 symbol ascending and
	 * descending; 5 and 6 price descending and ascending; 7 and 8 margin percentage descending and
	 * ascending. Types 1 to 4 need non-null names or symbols.
	 */
	public void sort(final int type, final SimpleQuotes sqs) {
		if (positions != null) {
			Collections.sort(positions, new Comparator<PositionV2>() {
				@Override
				public int compare(PositionV2 lhs, PositionV2 rhs) {
					if (lhs.equals(rhs)) {
						return 0;
					} else if (type == 0) {
						// saved order
						return (Integer.valueOf(lhs.getOrder()).compareTo(rhs
								.getOrder()));
					} else if (type == 1) {
						return (lhs.getName().compareTo(rhs.getName()));
					} else if (type == 2) {
						return (rhs.getName().compareTo(lhs.getName()));
					} else if (type == 3) {
						return (lhs.getSymbol()
								.compareTo(rhs.getSymbol()));
					} else if (type == 4) {
						return (rhs.getSymbol()
								.compareTo(lhs.getSymbol()));
					} else {
						// A missing SimpleQuotes or quote counts as 0, so with type 5 a position
						// that has no quote sorts after those with positive prices.
						SimpleQuote q0 = sqs == null ? null : sqs.getItems()
								.get(lhs.getSymbol());
						SimpleQuote q1 = sqs == null ? null : sqs.getItems()
								.get(rhs.getSymbol());
						// 5, 6: by price
						if (type == 5
								|| type == 6) {
							double price0 = q0 == null ? 0f : q0.getPrice();
							double price1 = q1 == null ? 0f : q1.getPrice();
							if (type == 6) {
								return Double.valueOf(price0).compareTo(price1);
							} else if (type == 5) {
								return Double.valueOf(price1).compareTo(price0);
							}
						}
						// 7, 8: by margin percentage
						if (type == 7
								|| type == 8) {
							double marginPct0 = q0 == null ? 0f : q0
									.getMarginPct();
							double marginPct1 = q1 == null ? 0f : q1
									.getMarginPct();
							if (type == 8) {
								return Double.valueOf(marginPct0).compareTo(
										marginPct1);
							} else if (type == 7) {
								return Double.valueOf(marginPct1).compareTo(
										marginPct0);
							}
						}

						// Unknown type codes end here and report every unequal pair as 1.
						return 1;
					}
				}
			});
		}
	}
}
