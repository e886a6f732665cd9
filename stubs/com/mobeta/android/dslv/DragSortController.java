/*
 * Replacement for com.mobeta.android.dslv.DragSortController (the DragSortListView library),
 * written for this project from its callers only; it is not the library's code. Set as the list's
 * touch listener, it starts a drag when a row is pressed on its drag-handle child (ON_DOWN mode) and
 * passes the finger's moves and release to the list while the drag lasts.
 */
package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public class DragSortController implements View.OnTouchListener {
	public static final int ON_DOWN = 0;

	private final DragSortListView mList;
	private int mHandleId;
	private int mInitMode = ON_DOWN;

	public DragSortController(DragSortListView list) {
		mList = list;
	}

	public void setDragHandleId(int id) {
		mHandleId = id;
	}

	public void setDragInitMode(int mode) {
		mInitMode = mode;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			int pos = mList.pointToPosition(x, y);
			return mInitMode == ON_DOWN && pos != AdapterView.INVALID_POSITION && onHandle(pos, x, y)
					&& mList.startDrag(pos, x, y);
		case MotionEvent.ACTION_MOVE:
			if (mList.isDragging()) {
				mList.dragTo(x, y);
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mList.isDragging()) {
				mList.stopDrag(ev.getActionMasked() == MotionEvent.ACTION_UP);
				return true;
			}
			return false;
		}
		return mList.isDragging();
	}

	private boolean onHandle(int pos, int x, int y) {
		View row = mList.getChildAt(pos - mList.getFirstVisiblePosition());
		View handle = row == null ? null : row.findViewById(mHandleId);
		if (handle == null || !handle.isShown()) {
			return false;
		}
		Rect r = new Rect();
		handle.getDrawingRect(r);
		mList.offsetDescendantRectToMyCoords(handle, r);
		return r.contains(x, y);
	}
}
