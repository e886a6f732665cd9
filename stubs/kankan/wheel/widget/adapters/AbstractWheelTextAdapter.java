/*
 * Replacement for kankan.wheel.widget.adapters.AbstractWheelTextAdapter (android-wheel library),
 * written for this project from its callers only; it is not the library's code. Subclasses give the
 * item count and texts; the adapter builds the item views WheelView draws, from the item layout
 * (setItemResource, text shown in setItemTextResource's TextView) or, without one, as a centred
 * TextView of the set text size (sp).
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {
	private final Context mContext;
	private int mItemResource;
	private int mItemTextResource;
	private int mTextSize = 24;

	protected AbstractWheelTextAdapter(Context context) {
		mContext = context;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	public void setItemResource(int itemResource) {
		mItemResource = itemResource;
	}

	public void setItemTextResource(int itemTextResource) {
		mItemTextResource = itemTextResource;
	}

	public void setTextSize(int size) {
		mTextSize = size;
	}

	/** The item view for index, reusing convertView if given; an index outside the items gives an empty text. */
	public View getItem(int index, View convertView) {
		View v = convertView;
		if (v == null && mItemResource != 0) {
			v = LayoutInflater.from(mContext).inflate(mItemResource, null);
		} else if (v == null) {
			TextView tv = new TextView(mContext);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(mTextSize);
			tv.setTextColor(0xFF111111);
			v = tv;
		}
		if (v.getLayoutParams() == null) {
			v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		View text = mItemTextResource != 0 ? v.findViewById(mItemTextResource) : v;
		if (text instanceof TextView) {
			((TextView) text).setText(index >= 0 && index < getItemsCount() ? getItemText(index) : "");
		}
		return v;
	}
}
