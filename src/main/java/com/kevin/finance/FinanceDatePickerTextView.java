/*
 * Shows a day as bold date text, optionally followed by the weekday in grey, and opens a
 * DatePickerDialog on click so the user can change it. The day is held in mTime as local midnight.
 * Long.MAX_VALUE and Long.MIN_VALUE are kept unchanged and shown as a dash. On API 11 and later,
 * the touch listener records which half of the view was pressed, and onClick then shows spinners
 * for the left half or a calendar for the right.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Date;
import java.util.GregorianCalendar;

@SuppressLint("DefaultLocale")
public class FinanceDatePickerTextView extends TextView implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
	
	final static String TAG = "FinanceDatePickerTextView";
	
	/**
	 * Pixel shift for the icon bounds: the spinner icon moves right and the calendar icon left by
	 * this much, each drawn at half its intrinsic size.
	 */
	final static int ICON_OFFSET = 10;
	
	/**
	 * The constructor reads mShowIcon only once, so setShowIcon affects only later setEnabled
	 * calls; mShowWeekDay is read each time the text is rebuilt.
	 */
	boolean mShowIcon = true;
	boolean mShowWeekDay = true;
	
	private DatePickerDialog mDialog = null;
	private Drawable mDrawableSpinner = getResources().getDrawable(R.drawable.equalizer_basic);
	private Drawable mDrawableCalendar = getResources().getDrawable(R.drawable.calendar_basic);
	private Drawable mDrawableSpinnerDisabled = getResources().getDrawable(R.drawable.equalizer_basic_gray);
	private Drawable mDrawableCalendarDisabled = getResources().getDrawable(R.drawable.calendar_basic_gray);
	
	Context mCtx;
	/**
	 * Selected day in milliseconds; Long.MAX_VALUE or Long.MIN_VALUE means no date is set.
	 */
	private long mTime;
	/**
	 * 0 shows spinners and 1 shows a calendar; it is set again on every touch-down.
	 */
	private int mDialogStyle = 0;

	public FinanceDatePickerTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		mCtx = context;
		
		setGravity(Gravity.CENTER);
		setOnClickListener(this);
		
		Date today = new Date();
		// Rebuilding the Date from year, month and day drops the time of day, so the initial value
		// is today's local midnight.
		mTime = new Date(today.getYear(), today.getMonth(), today.getDate()).getTime();
		
		Log.d(TAG, "mTime=" + new Date(mTime).toString());
		
		mDrawableCalendar.setBounds(-ICON_OFFSET, 0,	mDrawableCalendar.getIntrinsicWidth() / 2 - ICON_OFFSET, mDrawableCalendar.getIntrinsicHeight() / 2);
		mDrawableSpinner.setBounds(ICON_OFFSET, 0, mDrawableSpinner.getIntrinsicWidth() / 2 + ICON_OFFSET, mDrawableSpinner.getIntrinsicHeight() / 2);
		
		mDrawableCalendarDisabled.setBounds(-ICON_OFFSET, 0, mDrawableCalendarDisabled.getIntrinsicWidth() / 2 - ICON_OFFSET, mDrawableCalendarDisabled.getIntrinsicHeight() / 2);
		mDrawableSpinnerDisabled.setBounds(ICON_OFFSET, 0, mDrawableSpinnerDisabled.getIntrinsicWidth() / 2 + ICON_OFFSET, mDrawableSpinnerDisabled.getIntrinsicHeight() / 2);
		
		setPadding(0, 6, 0, 6);
		
		if (Build.VERSION.SDK_INT >= 11)
		{
			if (mShowIcon)
				setCompoundDrawables(mDrawableSpinner, null, mDrawableCalendar, null);
			
			setOnTouchListener(new View.OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					FinanceDatePickerTextView dptv = FinanceDatePickerTextView.this;
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						if (event.getX() > dptv.getWidth() / 2)
						{
							setBackgroundResource(R.drawable.blue_gradient_inv);
							mDialogStyle = 1;
						} else {
							setBackgroundResource(R.drawable.blue_gradient);
							mDialogStyle = 0;
						}
					} else
					if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					{
						setBackgroundResource(R.color.transparent);	
					}
					// Returning false lets the view's own touch handling run, so the click still
					// reaches onClick.
					return false;
				}
				
			});
		}
	}
	
	public FinanceDatePickerTextView(Context context)
	{
		this(context, null);
	}
	
	public FinanceDatePickerTextView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	@SuppressWarnings({ "deprecation", "unused" })
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		long time = mTime;
		// With no date set, the dialog opens on the current day. Date months are 0-based like the
		// dialog's, but Date years count from 1900.
		if (time == 0x7FFFFFFFFFFFFFFFL || time == 0x8000000000000000L)  time = new Date().getTime();
		Date date = new Date(time);
		mDialog = new DatePickerDialog(mCtx, this, date.getYear() + 1900, date.getMonth(), date.getDate());
		if (Build.VERSION.SDK_INT >= 11)
		{
			// Can't change if pre-Honeycomb
			if (mDialogStyle == 0)
			{
				mDialog.getDatePicker().setCalendarViewShown(false);
				mDialog.getDatePicker().setSpinnersShown(true);
			} else {
				mDialog.getDatePicker().setCalendarViewShown(true);
				mDialog.getDatePicker().setSpinnersShown(false);
				mDialog.getDatePicker().getCalendarView().setShowWeekNumber(false);
			}
		}
		mDialog.show();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// The picked day becomes local midnight; Date takes the year as an offset from 1900.
		Date d = new Date(year - 1900, monthOfYear, dayOfMonth);
		mTime = d.getTime();
		setDateString();
	}
	
	public long getDateTime()
	{
		return mTime;
	}
	
	@SuppressWarnings("deprecation")
	public void setDateTime(long date_time)
	{
		// The no-date values are stored as they are. Any other time is cut to local midnight of
		// its day, so 14:30 becomes 00:00. The text is redrawn in both cases.
		if (date_time == 0x7FFFFFFFFFFFFFFFL || date_time == 0x8000000000000000L)
		{
			mTime = date_time;
		} else {
			Date d = new Date(date_time);
			mTime = new Date(d.getYear(), d.getMonth(), d.getDate()).getTime();
		}
		setDateString();
	}
	
	public void setShowWeekDay(boolean isShow)
	{
		mShowWeekDay = isShow;
	}
	
	public void setShowIcon(boolean isShow)
	{
		mShowIcon = isShow;
	}
	
	@SuppressWarnings("deprecation")
	void setDateString()
	{
		if (mTime != 0x8000000000000000L && mTime != 0x7FFFFFFFFFFFFFFFL)
		{
			Date d = new Date(mTime);
			String date_string = "<b>" + FinanceUtility.longToDateString(mTime) + "</b>";
			if (mShowWeekDay)
			{
				date_string += " " + "<font color='grey'>";
				// The weekday is formatted in full from a GregorianCalendar rebuilt from the
				// Date's fields.
				date_string += DateFormat.format("EEEE", new GregorianCalendar(d.getYear() + 1900, d.getMonth(), d.getDate())).toString();
				date_string += "</font>";
			}
			setText(Html.fromHtml(date_string), TextView.BufferType.SPANNABLE);
		} else {
			setText("-");
		}
	}
	
	/**
	 * Disabling swaps in the gray icons and draws the whole text grey, with a dash when no date is
	 * set. Enabling restores the normal icons and rebuilds the text through setDateString.
	 */
	@Override public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		if (enabled)
		{
			if (Build.VERSION.SDK_INT >= 11 && mShowIcon)
				this.setCompoundDrawables(mDrawableSpinner, null, mDrawableCalendar, null);
			
			setDateString();
		} else {
			if (Build.VERSION.SDK_INT >= 11 && mShowIcon)
				this.setCompoundDrawables(mDrawableSpinnerDisabled, null, mDrawableCalendarDisabled, null);
			
			Date d = new Date(mTime);
			String date_string = " " + "<font color='grey'>";
			if (mTime == 0x8000000000000000L || mTime == 0x7FFFFFFFFFFFFFFFL)
			{
				date_string += "<b>-</b> ";
			} else {
				date_string += "<b>" + FinanceUtility.longToDateString(mTime) + "</b> ";
				if (mShowWeekDay)
				{
					date_string += DateFormat.format("EEEE", new GregorianCalendar(d.getYear() + 1900, d.getMonth(), d.getDate())).toString();
				}
			}
			date_string += "</font>";
			
			setText(Html.fromHtml(date_string), TextView.BufferType.SPANNABLE);
		}
	}

}
