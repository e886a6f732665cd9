/*
 * Replacement for kankan.wheel.widget.WheelView (android-wheel library), written for this project
 * from its callers only; it is not the library's code. It draws the visible items (the adapter's
 * item views) around the current one, which sits in a highlighted middle band; dragging up or down
 * moves one item per item height, and a tap above or below the band moves one item. Every change of
 * the current item is reported to the OnWheelChangedListeners.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends View {
	private AbstractWheelTextAdapter mAdapter;
	private int mCurrent;
	private int mVisibleItems = 5;
	private boolean mCyclic;
	private final List<OnWheelChangedListener> mListeners = new ArrayList<OnWheelChangedListener>();
	private View[] mSlots = new View[mVisibleItems];
	private int mItemHeight;
	private float mDownY, mLastY;
	private boolean mMoved;
	private final Paint mPaint = new Paint();

	public WheelView(Context context) {
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** A new adapter keeps the current item, cut back to the new item count, without telling listeners. */
	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		mAdapter = adapter;
		mSlots = new View[mVisibleItems];
		mCurrent = Math.max(0, Math.min(mCurrent, count() - 1));
		requestLayout();
		invalidate();
	}

	public AbstractWheelTextAdapter getViewAdapter() {
		return mAdapter;
	}

	public void setVisibleItems(int count) {
		mVisibleItems = Math.max(1, count);
		mSlots = new View[mVisibleItems];
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public int getCurrentItem() {
		return mCurrent;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/** Out-of-range indexes wrap on a cyclic wheel and are ignored otherwise, as is any index on an empty wheel. */
	public void setCurrentItem(int index, boolean animated) {
		int count = count();
		if (count == 0) {
			return;
		}
		if (mCyclic) {
			index = (index % count + count) % count;
		} else if (index < 0 || index >= count) {
			return;
		}
		if (index == mCurrent) {
			return;
		}
		int old = mCurrent;
		mCurrent = index;
		invalidate();
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(mListeners)) {
			l.onChanged(this, old, index);
		}
	}

	private int count() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int width = 0;
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			for (int i = 0; i < count(); i++) {
				View v = mAdapter.getItem(i, null);
				v.measure(unspecified, unspecified);
				width = Math.max(width, v.getMeasuredWidth());
			}
		}
		width = resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		if (mAdapter != null) {
			View v = mAdapter.getItem(-1, null);
			v.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()),
					MeasureSpec.EXACTLY), unspecified);
			mItemHeight = v.getMeasuredHeight();
		} else {
			mItemHeight = (int) (40 * getResources().getDisplayMetrics().density);
		}
		setMeasuredDimension(width, resolveSize(mItemHeight * mVisibleItems + getPaddingTop() + getPaddingBottom(),
				heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int centreTop = (getHeight() - mItemHeight) / 2;
		mPaint.setColor(0x400099CC);
		canvas.drawRect(0, centreTop, getWidth(), centreTop + mItemHeight, mPaint);
		int count = count();
		int half = (mSlots.length - 1) / 2;
		for (int i = -half; i <= half; i++) {
			int index = mCurrent + i;
			if (mCyclic && count > 0) {
				index = (index % count + count) % count;
			}
			if (index < 0 || index >= count) {
				continue;
			}
			View v = mSlots[i + half] = mAdapter.getItem(index, mSlots[i + half]);
			v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY));
			v.layout(0, 0, width, mItemHeight);
			// Items other than the current one are drawn faded.
			if (i == 0) {
				canvas.save();
			} else {
				canvas.saveLayerAlpha(null, 110);
			}
			canvas.translate(getPaddingLeft(), centreTop + i * mItemHeight);
			v.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mItemHeight <= 0 || count() == 0) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = mLastY = ev.getY();
			mMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger up by one item height brings the next item to the middle.
			int steps = (int) ((mLastY - ev.getY()) / mItemHeight);
			mMoved |= Math.abs(ev.getY() - mDownY) > mItemHeight / 4;
			if (steps != 0) {
				mLastY -= steps * mItemHeight;
				moveBy(steps);
			}
			break;
		case MotionEvent.ACTION_UP:
			int centreTop = (getHeight() - mItemHeight) / 2;
			if (!mMoved && ev.getY() < centreTop) {
				moveBy(-1);
			} else if (!mMoved && ev.getY() > centreTop + mItemHeight) {
				moveBy(1);
			}
			break;
		}
		return true;
	}

	private void moveBy(int steps) {
		int index = mCurrent + steps;
		setCurrentItem(mCyclic ? index : Math.max(0, Math.min(index, count() - 1)));
	}
}
