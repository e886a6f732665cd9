package com.kevin.finance;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Month calendar drawn in onDraw: a month title, the week day names and mShownWeekCount week rows.
 * Each day cell shows its number and, from the custom data, the "line1" (expense) and "line2"
 * (income) texts of the day; index 0 of the custom data is the day of the minimum date. A mark
 * icon is picked by comparing the day's expense with the ascending mark limits. Min and max dates
 * are only stored by their setters, so they may be set in either order; the shown month and the
 * selected date are kept inside them. Tapping a day selects it (getDate).
 */
public class FinanceCalendarView extends View {

	long mMinDate = 0;
	long mMaxDate = Long.MAX_VALUE;
	Calendar mDate = Calendar.getInstance();
	/** First day of the shown month. */
	Calendar mMonth = Calendar.getInstance();
	int mFirstDayOfWeek = Calendar.SUNDAY;
	int mShownWeekCount = 6;
	boolean mShowWeekNumber = false;
	boolean mHideUnfocusAmount = true;
	int mDateTextSize = 14;
	int mCustomTextSize = 10;
	int mText1Color = Color.RED;
	int mText2Color = Color.BLUE;
	int mDateBgColor = 0;
	int mHolidayBgColor = 0;
	int mFocusedColor = Color.BLACK;
	int mUnfocusedColor = Color.GRAY;
	int mHeaderColor = Color.BLACK;
	List<HashMap<String, String>> mCustomData;
	List<Long> mMarkLimit;
	List<Drawable> mMarkDrawable;
	Drawable mTodayMarker;
	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Cell geometry of the last onDraw, used to map a tap to a day. */
	float mGridTop, mCellW, mCellH, mGridLeft;

	public FinanceCalendarView(Context context) {
		this(context, null);
	}

	public FinanceCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMonth(mDate);
	}

	public void setMinDate(long minDate) { mMinDate = minDate; }
	public long getMinDate() { return mMinDate; }
	public void setMaxDate(long maxDate) { mMaxDate = maxDate; }
	public void setFirstDayOfWeek(int day) { mFirstDayOfWeek = day; }
	public void setShowWeekNumber(boolean show) { mShowWeekNumber = show; }
	public void setShownWeekCount(int count) { mShownWeekCount = count; }
	public void setHideUnfocusAmount(boolean hide) { mHideUnfocusAmount = hide; }
	public void setDateTextSize(int size) { mDateTextSize = size; }
	public void setCustomTextSize(int size) { mCustomTextSize = size; }
	public void setCustomText1Color(int color) { mText1Color = color; }
	public void setCustomText2Color(int color) { mText2Color = color; }
	public void setDateBackGroundColor(int color) { mDateBgColor = color; }
	public void setHolidayBackgroundColor(int color) { mHolidayBgColor = color; }
	public void setFocusedMonthDateColor(int color) { mFocusedColor = color; }
	public void setUnfocusedMonthDateColor(int color) { mUnfocusedColor = color; }
	public void setHeaderTextColor(int color) { mHeaderColor = color; }
	public void setCustomData(List<HashMap<String, String>> data) { mCustomData = data; }
	public void setTodayMarker(Drawable marker) { mTodayMarker = marker; }

	public void setMark(List<Long> limits, List<Drawable> icons) {
		mMarkLimit = limits;
		mMarkDrawable = icons;
	}

	public long getDate() {
		return mDate.getTimeInMillis();
	}

	public void setDate(long date) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		goTo(c, false, true, true);
	}

	/** Shows the previous month. */
	public void goUp() {
		Calendar c = (Calendar) mMonth.clone();
		c.add(Calendar.MONTH, -1);
		setMonth(c);
	}

	/** Shows the next month. */
	public void goDown() {
		Calendar c = (Calendar) mMonth.clone();
		c.add(Calendar.MONTH, 1);
		setMonth(c);
	}

	/** Shows the month of date (kept within min and max) and selects the date when setSelected. */
	public void goTo(Calendar date, boolean animate, boolean setSelected, boolean forceScroll) {
		Calendar c = (Calendar) date.clone();
		c.setTimeInMillis(Math.max(mMinDate, Math.min(mMaxDate, c.getTimeInMillis())));
		if (setSelected)
			mDate = c;
		setMonth(c);
	}

	/** Moves to the month of c unless that month lies wholly outside min..max. */
	void setMonth(Calendar c) {
		Calendar m = (Calendar) c.clone();
		m.set(Calendar.DAY_OF_MONTH, 1);
		m.setTimeInMillis(dayStart(m.getTimeInMillis()));
		Calendar end = (Calendar) m.clone();
		end.add(Calendar.MONTH, 1);
		if (end.getTimeInMillis() <= mMinDate || m.getTimeInMillis() > mMaxDate)
			return;
		mMonth = m;
		invalidate();
	}

	/** First day drawn in the grid: the week start on or before the 1st of the shown month. */
	Calendar firstCellDay() {
		Calendar c = (Calendar) mMonth.clone();
		c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) - mFirstDayOfWeek + 7) % 7));
		return c;
	}

	static long dayStart(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** Custom data of a day, or null when the list has no entry for it. */
	HashMap<String, String> dayData(Calendar day) {
		if (mCustomData == null)
			return null;
		long start = dayStart(mMinDate);
		int index = (int) Math.floor((day.getTimeInMillis() - start) / 86400000.0 + 0.5);
		if (day.getTimeInMillis() < start || index >= mCustomData.size())
			return null;
		return mCustomData.get(index);
	}

	/** Draws text centred at x, shrunk to fit width. */
	void drawText(Canvas canvas, String s, float x, float y, float size, float width, int color) {
		mPaint.setTextSize(size);
		float w = mPaint.measureText(s);
		if (w > width)
			mPaint.setTextSize(size * width / w);
		mPaint.setColor(color);
		canvas.drawText(s, x, y, mPaint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float sd = getResources().getDisplayMetrics().scaledDensity;
		float dateSize = mDateTextSize * sd;
		float customSize = mCustomTextSize * sd;
		int cols = mShowWeekNumber ? 8 : 7;
		mCellW = getWidth() / (float) cols;
		mGridLeft = mShowWeekNumber ? mCellW : 0;
		mPaint.setTextAlign(Paint.Align.CENTER);

		// month title and week day names
		String title = DateUtils.formatDateTime(getContext(), mMonth.getTimeInMillis(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
		drawText(canvas, title, getWidth() / 2f, dateSize * 1.4f, dateSize * 1.2f, getWidth(), mHeaderColor);
		String[] names = new DateFormatSymbols().getShortWeekdays();
		float namesY = dateSize * 2.8f;
		for (int i = 0; i < 7; i++)
			drawText(canvas, names[(mFirstDayOfWeek - 1 + i) % 7 + 1], mGridLeft + mCellW * (i + 0.5f),
					namesY, dateSize * 0.8f, mCellW, mHeaderColor);
		mGridTop = namesY + dateSize * 0.6f;
		mCellH = (getHeight() - mGridTop) / mShownWeekCount;

		Calendar today = Calendar.getInstance();
		Calendar day = firstCellDay();
		float pad = 2;
		for (int r = 0; r < mShownWeekCount; r++) {
			if (mShowWeekNumber)
				drawText(canvas, "" + day.get(Calendar.WEEK_OF_YEAR), mCellW / 2, mGridTop + mCellH * r + dateSize,
						dateSize * 0.7f, mCellW, mUnfocusedColor);
			for (int i = 0; i < 7; i++) {
				float left = mGridLeft + mCellW * i;
				float top = mGridTop + mCellH * r;
				float cx = left + mCellW / 2;
				boolean focused = day.get(Calendar.MONTH) == mMonth.get(Calendar.MONTH);
				int dow = day.get(Calendar.DAY_OF_WEEK);
				int bg = (mHolidayBgColor != 0 && (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY))
						? mHolidayBgColor : mDateBgColor;
				if (bg != 0) {
					mPaint.setStyle(Paint.Style.FILL);
					mPaint.setColor(bg);
					canvas.drawRect(left + 1, top + 1, left + mCellW - 1, top + mCellH - 1, mPaint);
				}
				if (sameDay(day, mDate)) {
					mPaint.setStyle(Paint.Style.STROKE);
					mPaint.setStrokeWidth(3);
					mPaint.setColor(mText2Color);
					canvas.drawRect(left + 2, top + 2, left + mCellW - 2, top + mCellH - 2, mPaint);
					mPaint.setStyle(Paint.Style.FILL);
				}
				drawText(canvas, "" + day.get(Calendar.DAY_OF_MONTH), cx, top + pad + dateSize,
						dateSize, mCellW, focused ? mFocusedColor : mUnfocusedColor);

				HashMap<String, String> data = dayData(day);
				if (data != null && (focused || !mHideUnfocusAmount)) {
					float y = top + pad + dateSize + customSize * 1.2f;
					if (data.containsKey("line1"))
						drawText(canvas, data.get("line1"), cx, y, customSize, mCellW - 2, mText1Color);
					if (data.containsKey("line2"))
						drawText(canvas, data.get("line2"), cx, y + customSize * 1.2f, customSize, mCellW - 2, mText2Color);
				}
				// mark of the day: the icon of the highest limit the day's expense reaches
				int iconSize = (int) Math.min(mCellW / 3, mCellH / 3);
				if (data != null && mMarkLimit != null && mMarkDrawable != null) {
					long expense = data.containsKey("line1") ? Math.abs(FinanceUtility.getFormatNumber(data.get("line1"))) : 0;
					Drawable mark = null;
					for (int k = 0; k < mMarkLimit.size() && k < mMarkDrawable.size(); k++)
						if (expense >= mMarkLimit.get(k))
							mark = mMarkDrawable.get(k);
					if (mark != null) {
						mark.setBounds((int) (left + mCellW) - iconSize - 1, (int) (top + mCellH) - iconSize - 1,
								(int) (left + mCellW) - 1, (int) (top + mCellH) - 1);
						mark.draw(canvas);
					}
				}
				if (mTodayMarker != null && sameDay(day, today)) {
					mTodayMarker.setBounds((int) left + 1, (int) top + 1, (int) left + 1 + iconSize, (int) top + 1 + iconSize);
					mTodayMarker.draw(canvas);
				}
				day.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			return true;
		if (event.getAction() == MotionEvent.ACTION_UP && mCellH > 0 && event.getY() >= mGridTop
				&& event.getX() >= mGridLeft) {
			int r = (int) ((event.getY() - mGridTop) / mCellH);
			int i = Math.min(6, (int) ((event.getX() - mGridLeft) / mCellW));
			Calendar day = firstCellDay();
			day.add(Calendar.DAY_OF_MONTH, r * 7 + i);
			if (r < mShownWeekCount && day.getTimeInMillis() >= dayStart(mMinDate)
					&& day.getTimeInMillis() <= mMaxDate) {
				mDate = day;
				invalidate();
			}
			performClick();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
