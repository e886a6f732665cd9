/*
 * Replacement for kankan.wheel.widget.adapters.NumericWheelAdapter (android-wheel library), written
 * for this project from its callers only; it is not the library's code. Items are the numbers from
 * min to max, item i showing min + i through the format (e.g. "%d"), or plainly when it is null.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {
	private final int mMin;
	private final int mMax;
	private final String mFormat;

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		super(context);
		mMin = minValue;
		mMax = maxValue;
		mFormat = format;
	}

	@Override
	public int getItemsCount() {
		return mMax - mMin + 1;
	}

	@Override
	protected CharSequence getItemText(int index) {
		int value = mMin + index;
		return mFormat != null ? String.format(mFormat, value) : Integer.toString(value);
	}
}
