package com.kevin.finance;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Text field with a cross at its right end; touching the cross empties the field.
 */
public class ClearableEdit extends EditText {

	public ClearableEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.button_cross_24px, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The cross and the right padding make up getTotalPaddingRight().
		if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= getWidth() - getTotalPaddingRight()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}
}
