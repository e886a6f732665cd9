/*
 * Replacement for kankan.wheel.widget.adapters.ArrayWheelAdapter (android-wheel library), written
 * for this project from its callers only; it is not the library's code. Items are the array's
 * elements, shown by their toString().
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
	private final T[] mItems;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		mItems = items;
	}

	@Override
	public int getItemsCount() {
		return mItems.length;
	}

	@Override
	protected CharSequence getItemText(int index) {
		T item = mItems[index];
		return item instanceof CharSequence ? (CharSequence) item : String.valueOf(item);
	}
}
