/*
 * Stand-in for the CommonsWare cwac-merge MergeAdapter that the home screen uses (not served):
 * one list made of views and adapters, in the order they are added. Only the members that the
 * app calls.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins fixed views and adapters into one list: each lookup walks the pieces in order, taking off
 * each piece's row count (one for a view) until the position falls inside a piece, and view types
 * are offset the same way.
 */
public class MergeAdapter extends BaseAdapter {
    private final List<Object> pieces = new ArrayList<Object>();

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    /** Adds one fixed row showing the view. */
    public void addView(View view) {
        pieces.add(view);
        notifyDataSetChanged();
    }

    /** Adds every row of the adapter; its changes show in this list. */
    public void addAdapter(ListAdapter adapter) {
        pieces.add(adapter);
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Object piece : pieces) {
            count += piece instanceof View ? 1 : ((ListAdapter) piece).getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        for (Object piece : pieces) {
            int size = piece instanceof View ? 1 : ((ListAdapter) piece).getCount();
            if (position < size) {
                return piece instanceof View ? piece : ((ListAdapter) piece).getItem(position);
            }
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Returns the merged position, where cwac-merge returns the id that the owning adapter
        // gives the row.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One type per fixed view, so a view is never handed to another row
        int count = 0;
        for (Object piece : pieces) {
            count += piece instanceof View ? 1 : ((ListAdapter) piece).getViewTypeCount();
        }
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = 0;
        for (Object piece : pieces) {
            if (piece instanceof View) {
                if (position == 0) {
                    return typeOffset;
                }
                position--;
                typeOffset++;
            } else {
                ListAdapter adapter = (ListAdapter) piece;
                if (position < adapter.getCount()) {
                    int type = adapter.getItemViewType(position);
                    return type < 0 ? type : typeOffset + type;
                }
                position -= adapter.getCount();
                typeOffset += adapter.getViewTypeCount();
            }
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        for (Object piece : pieces) {
            int size = piece instanceof View ? 1 : ((ListAdapter) piece).getCount();
            if (position < size) {
                return piece instanceof View ? ((View) piece).isEnabled() : ((ListAdapter) piece).isEnabled(position);
            }
            position -= size;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (Object piece : pieces) {
            int size = piece instanceof View ? 1 : ((ListAdapter) piece).getCount();
            if (position < size) {
                return piece instanceof View ? (View) piece : ((ListAdapter) piece).getView(position, convertView, parent);
            }
            position -= size;
        }
        return null;
    }
}
