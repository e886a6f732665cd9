/*
 * Replacement for kankan.wheel.widget.OnWheelChangedListener (android-wheel library), written for
 * this project from its callers only; it is not the library's code.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	/** Called after the wheel's current item changed from oldValue to newValue. */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
