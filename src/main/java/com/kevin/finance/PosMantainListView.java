package com.kevin.finance;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Keeps the scroll position across adapter swaps: the first visible row and its top offset are
 * read from the old adapter before the new one replaces them.
 */
public class PosMantainListView extends ListView {
	int mTopRow = 0;
	int mTopPos = 0;
	
	public PosMantainListView(Context context) {
		super(context);
	}
	
	public PosMantainListView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public PosMantainListView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	}

	@Override 
	public void setAdapter(ListAdapter adapter) { 
	    // Remember the first visible row
	    mTopRow = getFirstVisiblePosition();
	    // Get top offset of the oldview from pervios adapter
	    View v = getChildAt(0);
	    // With no children, mTopPos keeps the offset from the previous call.
	    if (v != null)
	        mTopPos = v.getTop();
	    // Set a new adapter
	    super.setAdapter(adapter);
	    // Update offset value to fit the new adapter height/position
	    if(mTopRow < getCount()) // list long enough?
	        setSelectionFromTop(mTopRow, mTopPos);
	    else
	        setSelectionFromTop(getCount(), 0);
	    }
}
