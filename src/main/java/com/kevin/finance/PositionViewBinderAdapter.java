/*
 * Binds a list of string-keyed maps to row views. getView copies the value under each from key
 * into the view whose id sits at the same index in to. A ViewBinder gets the first chance at each
 * view. Otherwise a Checkable gets a Boolean, a TextView gets text, and an ImageView gets a
 * resource id or a URI. getFilter's filter builds a new list on its worker thread and
 * publishResults swaps it into mData on the main thread. mAllData is never replaced, so every
 * filter starts from the caller's full list.
 */
package com.kevin.finance;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter-like adapter whose ViewBinder is also given the row's position in the shown
 * list. With no filter text it shows the caller's list object itself, so rows the caller adds,
 * removes or edits in place appear after notifyDataSetChanged(); a filter shows the rows whose
 * from columns contain the text.
 */
public class PositionViewBinderAdapter extends BaseAdapter implements Filterable {

	/**
	 * Returning true means the binder has set the view itself, so getView skips its own binding
	 * for that view; row is the position in the shown, possibly filtered list.
	 */
	public interface ViewBinder {
		boolean setViewValue(View view, Object data, String textRepresentation, int row);
	}

	/**
	 * mAllData is the source of every filter run, while mData is either this same object or a list
	 * a filter built.
	 */
	private List<? extends Map<String, ?>> mAllData;
	private List<? extends Map<String, ?>> mData;
	private int mResource;
	/**
	 * mFrom and mTo are parallel: getView walks mTo.length entries and reads mFrom[i] for each, so
	 * mFrom must be at least as long as mTo, while the filter checks every key in mFrom.
	 */
	private String[] mFrom;
	private int[] mTo;
	private ViewBinder mViewBinder;
	private LayoutInflater mInflater;
	/**
	 * Created on the first getFilter call and reused, so every filter request goes through one
	 * Filter instance.
	 */
	private Filter mFilter;

	public PositionViewBinderAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		mAllData = data;
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mInflater = LayoutInflater.from(context);
	}

	public void setViewBinder(ViewBinder viewBinder) {
		mViewBinder = viewBinder;
	}

	/** The rows shown now, i.e. those the last filter kept. */
	public List<? extends Map<String, ?>> getList() {
		return mData;
	}

	public int getCount() {
		// Counts the shown list, so the count follows the last filter.
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions in the shown list, so the same map gets a different id after a filter
		// changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView is reused as is, so it must come from the same resource layout.
		View row = convertView != null ? convertView : mInflater.inflate(mResource, parent, false);
		Map<String, ?> map = mData.get(position);
		for (int i = 0; i < mTo.length; i++) {
			View v = row.findViewById(mTo[i]);
			// A to id that the row layout lacks is skipped, not an error.
			if (v == null)
				continue;
			Object data = map.get(mFrom[i]);
			// A missing or null value shows as empty text, while the binder still receives the
			// null data.
			String text = data == null ? "" : data.toString();
			if (mViewBinder != null && mViewBinder.setViewValue(v, data, text, position))
				continue;
			// Checkable is tested before TextView because a CheckBox is both; a Boolean on it sets
			// the checked state rather than the text "true" or "false".
			if (v instanceof Checkable && data instanceof Boolean)
				((Checkable) v).setChecked((Boolean) data);
			else if (v instanceof TextView)
				((TextView) v).setText(text);
			else if (v instanceof ImageView) {
				if (data instanceof Integer)
					((ImageView) v).setImageResource((Integer) data);
				else {
					// A text of digits is taken as a drawable resource id; any other text, such as
					// a content URI, falls through to setImageURI.
					try {
						((ImageView) v).setImageResource(Integer.parseInt(text));
					} catch (NumberFormatException e) {
						((ImageView) v).setImageURI(Uri.parse(text));
					}
				}
			}
		}
		return row;
	}

	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					// Empty text leaves results.values null, which publishResults turns back into
					// the caller's own list.
					if (constraint == null || constraint.length() == 0)
						return results;
					// Both sides are lowercased, so matching is a case-insensitive substring test:
					// with from {"name"}, "ca" keeps a row named "Cash".
					String text = constraint.toString().toLowerCase();
					ArrayList<Map<String, ?>> list = new ArrayList<Map<String, ?>>();
					// Iterates a snapshot of the caller's list, because this runs on the filter's
					// worker thread while the caller may edit the list on the main thread.
					for (Map<String, ?> map : new ArrayList<Map<String, ?>>(mAllData)) {
						for (String key : mFrom) {
							Object value = map.get(key);
							// One matching column is enough; the break keeps a row from being
							// added once per matching column.
							if (value != null && value.toString().toLowerCase().contains(text)) {
								list.add(map);
								break;
							}
						}
					}
					results.values = list;
					results.count = list.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// No filter text: back to the caller's own list.
					mData = results.values == null ? mAllData : (List<? extends Map<String, ?>>) results.values;
					// Redraws the list from the new mData.
					notifyDataSetChanged();
				}
			};
		}
		return mFilter;
	}
}
