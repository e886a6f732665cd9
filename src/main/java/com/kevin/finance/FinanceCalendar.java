/*
 * Shows a calendar of recorded transactions, with each day's expense and income totals as custom
 * text and a weather-style mark chosen by user thresholds. onCreate reads the earliest and latest
 * record times from the register provider and uses them to bound the calendar and to build the
 * per-day totals, so mTimeMin and mTimeMax must be set before getExpenseList runs. The toolbar
 * icons move the calendar, jump to today, open a register viewer for the selected day's records,
 * or open a dialog that edits the thresholds. After that dialog saves, CalendarMarkUpdate rebuilds
 * the marks from preferences and redraws.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FinanceCalendar extends Activity {
	final static String TAG="FinanceCalendar";
	
	/**
	 * Earliest and latest register times, set in onCreate; getExpenseList uses them as its day
	 * range.
	 */
	long mTimeMin;
	long mTimeMax;
	
	ImageView mIvLeft;
	ImageView mIvRight;
	ImageView mIvToday;
	ImageView mIvShow;
	ImageView mIvMark;
	
	/**
	 * Mark thresholds scaled by 10000 and kept ascending; mMarkDrawable holds the icon for the
	 * threshold at the same index.
	 */
	List<Long> mMarkLimit;
	List<Drawable> mMarkDrawable;
	
	FinanceCalendarView mCalendar;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
		setTheme(Finance_androidActivity.mThemeId);
		setContentView(R.layout.finance_calendar);
    	
		// The action bar exists only from API 11, and is adjusted only when this activity is not
		// hosted inside a parent activity.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			if (this.getParent()==null){
				this.getActionBar().setDisplayShowTitleEnabled(false);
				this.getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}		
		
		mCalendar = (FinanceCalendarView) findViewById(R.id.calendarView);
		mIvLeft = (ImageView) findViewById(R.id.imageView1);
		mIvShow = (ImageView) findViewById(R.id.imageView2);
		mIvToday = (ImageView) findViewById(R.id.imageView3);
		mIvRight = (ImageView) findViewById(R.id.imageView4);
		mIvMark = (ImageView) findViewById(R.id.imageView5);

		mIvMark.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				FinanceCalendarDialog dialog = new FinanceCalendarDialog(FinanceCalendar.this); 
				dialog.setOnOkClickListener(new CalendarMarkUpdate());
				dialog.show();
			}
		});
		
		mIvLeft.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mCalendar.goUp();
			}
		});
		
		mIvRight.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mCalendar.goDown();
			}
		});
		
		mIvToday.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mCalendar.goTo(Calendar.getInstance(), true,true,true);
			}
		});
		
		mIvShow.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Start and end bounds of the selected day, used to filter records by time.
				long date = mCalendar.getDate();
				long days1 = FinanceUtility.getNDayStart(date, 0);
				long days2 = FinanceUtility.getNDayEnd(date,0);
				
				Intent intent = new Intent(FinanceCalendar.this,FinanceRegisterViewer.class);
				// Ids of records with from_account=-1 in that day are joined into a parenthesised
				// list, e.g. ids 4 and 9 give "(4,9)" and a day with none gives "()".
				Cursor c = getContentResolver().query(FinanceDatabase.URI_REGISTER, new String[]{"_id"}, "from_account=-1 and time >="+days1+" and time <="+days2, null, null);
				
				String idList="(";
				for (int i=0;i<c.getCount();i++){
					c.moveToPosition(i);
					idList+=c.getLong(0);
					if (c.isLast()){
					}else{
						idList+=",";
					}
				}
				c.close();
				idList+=")";
				
				new Bundle();
				intent.putExtra("idList", idList);
				startActivity(intent);
			}
		});

		
		// Aggregate min and max over the time column; if no row or a null minimum comes back the
		// minimum date falls back to now.
		Cursor c = getContentResolver().query(FinanceDatabase.URI_REGISTER, new String[]{"min(time)","max(time)"}, null,null,null);
		if (c.moveToFirst() && !c.isNull(0)){
			mTimeMax= c.getLong(1);
			mTimeMin=c.getLong(0);
			mCalendar.setMinDate(mTimeMin);
		}else{
			mCalendar.setMinDate(new Date().getTime());
		}
		c.close();

		mCalendar.setShowWeekNumber(false);
		Date max = new Date();
		// Upper bound is day 31 of the current month one year ahead; Date normalizes that day
		// forward in months with fewer days.
		max = new Date(max.getYear()+1,max.getMonth(),31);
		mCalendar.setMaxDate(max.getTime());
		mCalendar.setDate(new Date().getTime());
		mCalendar.setDateTextSize(21);
		mCalendar.setCustomTextSize(15);
		
		// Theme type 1 gets explicit text and background colours; other themes change only the
		// date background.
		if (FinanceUtility.getThemeType()==FinanceUtility.THEME_BLACK){
			mCalendar.setCustomText1Color(Color.RED);
			mCalendar.setCustomText2Color(getResources().getColor(R.color.aqua));
			mCalendar.setDateBackGroundColor(Color.GRAY);
			mCalendar.setHolidayBackgroundColor(getResources().getColor(R.color.darkred));
		}else{
			mCalendar.setDateBackGroundColor(Color.LTGRAY);
		}
		
		// Needs mTimeMin and mTimeMax, which the query above has already set.
		mCalendar.setCustomData(getExpenseList());
		mCalendar.setTodayMarker(getResources().getDrawable(R.drawable.pin_mirror));
	
		setMarkList();
	}
	
	/**
	 * Each of up to five preference floats is used only when it is 0 or more, since -1 is the
	 * unset default. Values are scaled to long by 10000, e.g. 12.5 becomes 125000. The map links
	 * each scaled value to its icon so the icons can be reordered after sorting; two marks with
	 * the same scaled value share one map entry, so the later icon is used for both.
	 */
	void setMarkList(){
		
		SharedPreferences p = FinanceUtility.getPreferences();
		
		mMarkLimit = new ArrayList<Long>();
		mMarkDrawable = new ArrayList<Drawable>();
		HashMap<Long,Integer> map = new HashMap<Long,Integer>();
		
		float f = p.getFloat(FinanceCalendarDialog.KEY_CALENDAR_MARK_1, -1);
		if (f>=0){
			mMarkLimit.add((long) (f*10000));
			map.put((long) (f*10000), R.drawable.weather_sun);
		}
		
		f = p.getFloat(FinanceCalendarDialog.KEY_CALENDAR_MARK_2, -1);
		if (f>=0){
			mMarkLimit.add((long) (f*10000));
			map.put((long) (f*10000), R.drawable.weather_cloudy);
		}
		
		f = p.getFloat(FinanceCalendarDialog.KEY_CALENDAR_MARK_3, -1);
		if (f>=0){
			mMarkLimit.add((long) (f*10000));
			map.put((long) (f*10000), R.drawable.weather_clouds);
		}
		
		f = p.getFloat(FinanceCalendarDialog.KEY_CALENDAR_MARK_4, -1);
		if (f>=0){
			mMarkLimit.add((long) (f*10000));
			map.put((long) (f*10000), R.drawable.weather_rain);
		}
		
		f = p.getFloat(FinanceCalendarDialog.KEY_CALENDAR_MARK_5, -1);
		if (f>=0){
			mMarkLimit.add((long) (f*10000));
			map.put((long) (f*10000), R.drawable.weather_thunder);
		}
		
		// Sorting first and then looking up icons in sorted order keeps index i of both lists
		// paired.
		Collections.sort(mMarkLimit);
				
		for (int i=0;i<mMarkLimit.size();i++){
			mMarkDrawable.add(getResources().getDrawable(map.get(mMarkLimit.get(i))));
		}
		
		if (mMarkLimit!=null 
				&& mMarkDrawable!=null ){
			mCalendar.setMark(mMarkLimit, mMarkDrawable);
		}
	}
	
	void showToast(String s){
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Walks the time-ordered cursor once alongside the day values from FinanceUtility.getDayList,
	 * adding each record whose time is before the current day value and not taken by an earlier
	 * day. For records at times 5 and 15 with day values 10 and 20, the first map gets the record
	 * at 5 and the second the one at 15. Each map holds "line1" for expense and "line2" for
	 * income, only when non-zero; an empty cursor yields an empty list.
	 */
	List<HashMap<String, String>> getExpenseList() {
		
		List<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
		Cursor c = getContentResolver().query(FinanceDatabase.URI_REGISTER, null, "from_account=-1", null, "time asc");

		List<Long> timeList = FinanceUtility.getDayList(mTimeMin, mTimeMax);
		
		if (c.moveToFirst()){
			
			for (int iDay=0;iDay<timeList.size();iDay++){
				
				long tDay = timeList.get(iDay);
				long t = c.getLong(c.getColumnIndex("time"));
				long amountExpense = 0;
				long amountIncome = 0;
				HashMap<String,String> map = new HashMap<String,String>();
				
				// Sum the records lying before this day's boundary, converted by account rate
				while (t<tDay){
					int toAccount = c.getInt(c.getColumnIndex("to_account"));
					long amount = c.getLong(c.getColumnIndex("amount"));
					// Amount is divided by the rate of its to_account and truncated to long;
					// positive results count as income, others as expense.
					amount=(long)(amount/FinanceUtility.getAccountRate(toAccount));
					if (amount>0){
						amountIncome+=amount;
					}else{
						amountExpense+=amount;
					}
					
					// Stops at the final row rather than moving the cursor past the end.
					if (c.isLast()){
						break;
					}else{
						c.moveToNext();
						t = c.getLong(c.getColumnIndex("time"));
					}
				}
				if (amountExpense!=0){
					map.put("line1", FinanceUtility.formatAmount(amountExpense));
				}
				if (amountIncome!=0){
					map.put("line2", FinanceUtility.formatAmount(amountIncome));
				}
				list.add(map);
				// Once the last row is counted, later days get no entries.
				if (c.isLast() && t < tDay)
					break;
			}
		}
		c.close();
		
		return list;
    }

	/**
	 * The home button opens a calculator dialog instead of navigating up; the method always
	 * returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case android.R.id.home:
				CalculatorDialog dialog = new CalculatorDialog(this);
				dialog.show();
				break;
				
			default:
				break;
		}
			
	 	return true;
	}

	/**
	 * Run after the mark dialog has committed, so setMarkList reads the new thresholds before the
	 * redraw.
	 */
	class CalendarMarkUpdate implements FinanceCalendarDialog.ActionClickInterface{
		@Override
		public void onClick(int act) {
			setMarkList();
			mCalendar.invalidate();
		}
	}
}
