/*
 * Every call is delegated to the wrapped SpinnerAdapter, including observer registration, so
 * data-set changes reach the ListView directly. Where ListAdapter or Filterable asks for something
 * the spinner adapter may lack, a fixed answer is used: all rows enabled, one view type, no
 * filter.
 */
package com.kevin.finance;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * Lets a ListView show a spinner adapter's drop-down rows (as android.widget.Spinner does with
 * its own private class of this name), and passes filtering on to the wrapped adapter.
 */
public class DropDownAdapter implements ListAdapter, Filterable {
	private SpinnerAdapter mAdapter;

	public DropDownAdapter(SpinnerAdapter adapter) {
		mAdapter = adapter;
	}

	public int getCount() {
		return mAdapter.getCount();
	}

	public Object getItem(int position) {
		return mAdapter.getItem(position);
	}

	public long getItemId(int position) {
		return mAdapter.getItemId(position);
	}

	/**
	 * Rows use the spinner's drop-down layout rather than its closed-spinner view.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		return mAdapter.getDropDownView(position, convertView, parent);
	}

	public boolean hasStableIds() {
		return mAdapter.hasStableIds();
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		mAdapter.registerDataSetObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		mAdapter.unregisterDataSetObserver(observer);
	}

	public boolean areAllItemsEnabled() {
		// A spinner adapter that is not also a ListAdapter has no notion of disabled rows, so
		// every row counts as enabled.
		return !(mAdapter instanceof ListAdapter) || ((ListAdapter) mAdapter).areAllItemsEnabled();
	}

	public boolean isEnabled(int position) {
		return !(mAdapter instanceof ListAdapter) || ((ListAdapter) mAdapter).isEnabled(position);
	}

	/**
	 * Every row comes from getDropDownView, which carries no type information, so all rows share
	 * view type 0.
	 */
	public int getItemViewType(int position) {
		return 0;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public boolean isEmpty() {
		return getCount() == 0;
	}

	/**
	 * Returns null when the wrapped adapter cannot filter.
	 */
	public Filter getFilter() {
		return mAdapter instanceof Filterable ? ((Filterable) mAdapter).getFilter() : null;
	}
}
