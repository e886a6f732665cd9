/*
 * Replacement for com.mobeta.android.dslv.DragSortListView (the DragSortListView library), written
 * for this project from its callers only; it is not the library's code. The published versions lack
 * setScrollByTouch and getScrollDir, which the app calls.
 *
 * A drag (started by DragSortController) asks the FloatViewManager for a float view, draws it over
 * the list at the finger, lets the manager move it in onDragFloatView, scrolls the list while the
 * finger is in the top or bottom third (speed in pixels per millisecond from the DragScrollProfile)
 * and on release tells the DropListener the start position and the row under the float view's middle.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class DragSortListView extends ListView {
	public interface DropListener {
		void drop(int from, int to);
	}

	public interface FloatViewManager {
		View onCreateFloatView(int position);

		/** location is the float view's top-left in list coordinates and may be changed; touch is the finger. */
		void onDragFloatView(View floatView, Point location, Point touch);

		void onDestroyFloatView(View floatView);
	}

	public interface DragScrollProfile {
		/** w: 0..1, how deep the finger is in the scroll region; t: ms since scrolling began. Returns px/ms. */
		float getSpeed(float w, long t);
	}

	static final int SCROLL_UP = 0;
	static final int SCROLL_DOWN = 1;
	static final int SCROLL_STOP = -1;

	private DropListener mDropListener;
	private FloatViewManager mFloatViewManager;
	private DragScrollProfile mScrollProfile;
	private boolean mDragEnabled = true;
	private boolean mScrollByTouch = true;
	private View mFloatView;
	private final Point mFloatPoint = new Point();
	private final Point mTouch = new Point();
	private int mSrcPos, mFloatLeft, mOffsetY;
	private int mScrollDir = SCROLL_STOP;
	private long mScrollStart, mLastTick;
	private float mEdgeW;

	private final Runnable mScroller = new Runnable() {
		public void run() {
			mScrollDir = mFloatView == null ? SCROLL_STOP : edgeDir();
			if (mScrollDir == SCROLL_STOP) {
				return;
			}
			long now = SystemClock.uptimeMillis();
			float speed = mScrollProfile != null ? mScrollProfile.getSpeed(mEdgeW, now - mScrollStart) : mEdgeW;
			int dy = Math.max(1, Math.round(speed * (now - mLastTick)));
			mLastTick = now;
			scrollListBy(mScrollDir == SCROLL_UP ? -dy : dy);
			moveFloat();
			postOnAnimation(this);
		}
	};

	public DragSortListView(Context context) {
		super(context);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setFloatViewManager(FloatViewManager manager) {
		mFloatViewManager = manager;
	}

	public void setDragScrollProfile(DragScrollProfile profile) {
		mScrollProfile = profile;
	}

	public void setDragEnabled(boolean enabled) {
		mDragEnabled = enabled;
		if (!enabled) {
			stopDrag(false);
		}
	}

	/** false stops and suspends the automatic scrolling at the list's edges during a drag. */
	public void setScrollByTouch(boolean enabled) {
		mScrollByTouch = enabled;
	}

	/** 0 while scrolling up, 1 while scrolling down, -1 when not scrolling. */
	public int getScrollDir() {
		return mScrollDir;
	}

	boolean isDragging() {
		return mFloatView != null;
	}

	boolean startDrag(int position, int x, int y) {
		View row = getChildAt(position - getFirstVisiblePosition());
		if (!mDragEnabled || mFloatViewManager == null || mFloatView != null || row == null) {
			return false;
		}
		View v = mFloatViewManager.onCreateFloatView(position);
		if (v == null) {
			return false;
		}
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		v.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY), lp != null && lp.height > 0
				? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		mFloatView = v;
		mSrcPos = position;
		mFloatLeft = row.getLeft();
		mOffsetY = y - row.getTop();
		dragTo(x, y);
		return true;
	}

	void dragTo(int x, int y) {
		mTouch.set(x, y);
		moveFloat();
		if (mScrollDir == SCROLL_STOP && edgeDir() != SCROLL_STOP) {
			mScrollStart = mLastTick = SystemClock.uptimeMillis();
			mScrollDir = edgeDir();
			postOnAnimation(mScroller);
		}
	}

	/** Ends a drag; with drop the DropListener gets the start row and the row under the float view's middle. */
	void stopDrag(boolean drop) {
		if (mFloatView == null) {
			return;
		}
		removeCallbacks(mScroller);
		mScrollDir = SCROLL_STOP;
		View v = mFloatView;
		mFloatView = null;
		int middle = mFloatPoint.y + v.getHeight() / 2;
		int first = getFirstVisiblePosition();
		int to = first;
		for (int i = 0; i < getChildCount(); i++) {
			if (middle >= getChildAt(i).getTop()) {
				to = first + i;
			}
		}
		to = Math.max(0, Math.min(to, getCount() - 1));
		mFloatViewManager.onDestroyFloatView(v);
		invalidate();
		if (drop && mDropListener != null) {
			mDropListener.drop(mSrcPos, to);
		}
	}

	private void moveFloat() {
		mFloatPoint.set(mFloatLeft, mTouch.y - mOffsetY);
		mFloatViewManager.onDragFloatView(mFloatView, mFloatPoint, new Point(mTouch));
		invalidate();
	}

	/** The edge-scroll direction for the finger position, setting mEdgeW; none when scrolling by touch is off. */
	private int edgeDir() {
		float region = getHeight() / 3f;
		int y = mTouch.y;
		if (!mScrollByTouch || region <= 0) {
			return SCROLL_STOP;
		}
		if (y < region && canScrollList(-1)) {
			mEdgeW = Math.min(1f, (region - y) / region);
			return SCROLL_UP;
		}
		if (y > getHeight() - region && canScrollList(1)) {
			mEdgeW = Math.min(1f, (y - getHeight() + region) / region);
			return SCROLL_DOWN;
		}
		return SCROLL_STOP;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mFloatView != null) {
			canvas.save();
			canvas.translate(mFloatPoint.x, mFloatPoint.y);
			mFloatView.draw(canvas);
			canvas.restore();
		}
	}
}
