package com.calvinor.android.smartstockinter.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A portfolio as the older international edition saved it; read when old data is migrated, and
 * written back as JSON with the property names of the current model.PortfolioV2.
 */
public class PortfolioV2 implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private int version;

	private ArrayList<PositionV2> positions = new ArrayList<PositionV2>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public ArrayList<PositionV2> getPositions() {
		return positions;
	}

	public void setPositions(ArrayList<PositionV2> positions) {
		this.positions = positions;
	}

	/**
	 * Saves the current list positions as the order.
	 */
	public void reorder() {
		if (positions != null) {
			for (int i = 0; i < positions.size(); i++) {
				positions.get(i).setOrder(i);
			}
		}
	}
}
