/*
 * Flattens an ordered map of named section adapters into one list, where each section takes one
 * header row followed by its adapter's rows. Every positional method walks the sections in
 * insertion order and subtracts each section's size (count + 1) until the position falls inside
 * one, with local position 0 being the header. Headers are drawn by headerAdapter, indexed by
 * section order, so it needs one title per section in the same order as the map. View type 0 is
 * kept for headers, and each section's own types are shifted above it.
 */
package com.calvinor.android.smartstock.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.calvinor.android.smartstockcn.R;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CompositeAdapter extends BaseAdapter {
	/**
	 * LinkedHashMap keeps insertion order, which sets both the order of the sections and the
	 * header index each one gets.
	 */
	public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	public final ArrayAdapter<String> headerAdapter;

	public CompositeAdapter(Context context) {
		headerAdapter = new ArrayAdapter<String>(context, R.layout.symbol_list_header);
	}

	@Override
	public Object getItem(int position) {
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			// A section with 3 items spans 4 rows: the header at local 0 and the items at 1 to 3.
			int size = adapter.getCount() + 1;

			if (position == 0) {
				return section;
			}
			if (position < size) {
				return adapter.getItem(position - 1);
			}

			// Example: with sections A (2 items) and B (1 item), position 4 is not below A's size
			// of 3, so it becomes 1 in B and returns B's item 0.
			position -= size;
		}
		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : this.sections.values()) {
			// Adds one header row per section.
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// Starts at 1 to count the shared header type, then reserves each section's own range of
		// types.
		int total = 1;
		for (Adapter adapter : this.sections.values()) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			if (position == 0) {
				return 0;
			}
			if (position < size) {
				// Example: if the first section has 2 types, they map to 1 and 2, and the next
				// section's types start at 3.
				return type + adapter.getItemViewType(position - 1);
			}

			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows (type 0) cannot be clicked.
		return getItemViewType(position) != 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			if (position == 0) {
				// sectionnum is this header's index in headerAdapter, so that adapter's entries
				// must follow the same order as the map keys.
				return headerAdapter.getView(sectionnum, convertView, parent);
			}
			if (position < size) {
				return adapter.getView(position - 1, convertView, parent);
			}

			position -= size;
			sectionnum++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just flat positions, so they shift whenever a section before them grows or
		// shrinks.
		return position;
	}
}
