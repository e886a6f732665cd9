/*
 * Edits one exchange-rate history entry of a currency, or adds a dated rate when started with _id
 * -1. onCreate loads the rate and time from the history table and shows the rate in two linked
 * fields, foreign-to-home and its reciprocal. It locks the date for the fixed initial entries and
 * locks both rates for the home currency. On OK the rate is written: a row already on the chosen
 * day is updated when adding, or deleted when editing. end_mark is then reset so that only the row
 * of the currency with the latest time carries 1.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

public class FinanceCurrencyRateEditor extends Activity{
	private static final String TAG = "FinanceCurrencyRateEditor";
	private FinanceKeyboardEditText mETHomeToForign;
	private FinanceKeyboardEditText mETForignToHome;
	private FinanceDatePickerTextView mETDate;
	/**
	 * History row _id being edited, or -1 to add a new dated rate.
	 */
	private long mId;
	private int mCurrencyIdx;
	/**
	 * Label views are kept as fields because they are taken out of their layouts and re-attached
	 * inside the rate fields.
	 */
	TextView mTvHome;
	TextView mTvForeignUnit;
	TextView mTvForeign;
	TextView mTvHomeUnit;
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle data = getIntent().getExtras();
		if (data.containsKey("themeId")) {
			setTheme(data.getInt("themeId"));
		}
		setContentView(R.layout.currency_rate_editor);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB
				&& this.getParent() == null){
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		Bundle bundle = getIntent().getExtras();
		// A missing "_id" reads as 0 rather than -1, and so takes the edit path.
		mId = bundle.getLong("_id");
		mCurrencyIdx = bundle.getInt("currency_idx");
		double rate;
		long time;
		Cursor c;
		String home = FinanceUtility.getCurrencySymbol(FinanceUtility.getHomeCurrencyId());
		String forgin = FinanceUtility.getCurrencySymbol(mCurrencyIdx);
		mTvHome = (TextView)findViewById(R.id.tvHome);
		mTvHome.setText("1 " + home + " = ");
		mTvForeignUnit = (TextView)findViewById(R.id.tvForignUnit);
		mTvForeignUnit.setText(forgin);
		// The labels must leave their layout parents before addLeftView/addRightView can attach
		// them to the fields.
		LinearLayout ll = (LinearLayout)findViewById(R.id.linearLayout2);
		ll.removeView(mTvHome);
		ll.removeView(mTvForeignUnit);

		mTvForeign = (TextView)findViewById(R.id.tvForign);
		mTvForeign.setText("1 " + forgin + " = ");
		mTvHomeUnit = (TextView)findViewById(R.id.tvHomeUnit);
		mTvHomeUnit.setText(home);
		ll = (LinearLayout)findViewById(R.id.linearLayout3);
		ll.removeView(mTvHomeUnit);
		ll.removeView(mTvForeign);


		// The edit path uses the row's own time; the add path reads the currently marked
		// (end_mark=1) row only to prefill its rate, and defaults the date to now.
		if (mId != -1) {
			c = FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_CURRENCY_HISTORY, null, "_id=" + mId, null, null);
			c.moveToFirst();
			Log.d(TAG, "mId=" +mId);
			time = c.getLong(c.getColumnIndex("time"));
		}
		else {
			c = FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_CURRENCY_HISTORY, null, "currency_idx=" + mCurrencyIdx + " and end_mark=1", null, null);
			c.moveToFirst();
			Date date = new Date();
			time = date.getTime();
		}
		rate = c.getDouble(c.getColumnIndex("rate"));
		mETDate = (FinanceDatePickerTextView)findViewById(R.id.etDate);
		// the initial rate entries carry fixed start times; their date can't be edited
		if (time == FinanceDatabase.CURRENCY_GUEST_MARK || time == FinanceDatabase.CURRENCY_HOME_MARK)
		{
			// Long.MIN_VALUE tells the OK handler that there is no date, so it keeps the entry's
			// stored time.
			mETDate.setDateTime(Long.MIN_VALUE);
			mETDate.setEnabled(false);
		}
		else {
			mETDate.setDateTime(time);
		}

		mETForignToHome = (FinanceKeyboardEditText)findViewById(R.id.etForignToHome);
		mETForignToHome.addLeftView(mTvHome);
		mETForignToHome.addRightView(mTvForeignUnit);
		String s = FinanceUtility.formatDouble(rate);
		mETForignToHome.setText(s);
		// The second field shows the reciprocal, e.g. 0.8 becomes 1.25; 0 stays 0 instead of being
		// divided.
		if (rate != 0) {
			rate = 1/rate;
		}
		mETHomeToForign = (FinanceKeyboardEditText)findViewById(R.id.etHomtToForign);
		mETHomeToForign.addLeftView(mTvForeign);
		mETHomeToForign.addRightView(mTvHomeUnit);
		s = FinanceUtility.formatDouble(rate);
		mETHomeToForign.setText(s);


		// Same focus guard as on the new-currency screen, but these watchers don't validate the
		// input or toggle OK.
		mETForignToHome.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s)
			{
				Log.d(TAG, "afterTextChanged:"+ s.toString());
				if (mETForignToHome.isFocused() == false) {
					return;
				}
				double rate = 0;
				try {
					rate = mETForignToHome.getDouble();
					if (rate != 0) {
						rate = 1/rate;
					}
					mETHomeToForign.setValue(rate);
				} catch (Exception e) {
					Log.e(TAG, "Can't convert to double!");
				}
			}
		});
		mETHomeToForign.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s)
			{
				Log.d(TAG, "afterTextChanged:"+ s.toString());
				if (mETHomeToForign.isFocused() == false) {
					return;
				}
				double rate = 0;
				try {
					rate = mETHomeToForign.getDouble();
					if (rate != 0) {
						rate = 1/rate;
					}
					mETForignToHome.setValue(rate);
				} catch (Exception e) {
					Log.e(TAG, "Can't convert to double!");
				}
			}
		});
		// The home currency's rate against itself can't be edited.
		if (mCurrencyIdx == FinanceUtility.getHomeCurrencyId())
		{
			mETForignToHome.setEnabled(false);
			mETHomeToForign.setEnabled(false);
		}
		Button btn = (Button)findViewById(R.id.btnCancel);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		btn = (Button)findViewById(R.id.btnOk);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (mCurrencyIdx == FinanceUtility.getHomeCurrencyId()) {
					finish();
					return;
				}
				long time = -1;
				// Long.MIN_VALUE marks a locked start entry, so time stays -1.
				if (mETDate.getDateTime() != Long.MIN_VALUE)
					time = mETDate.getDateTime();
				Log.d(TAG, "Rate:" + mETForignToHome.getText().toString());
				double rate = FinanceUtility.getDouble(mETForignToHome.getText().toString());
				ContentValues cv = new ContentValues();
				Cursor c; long id;
				// Adding: looks for a row of this currency between getNDayStart and getNDayEnd of
				// the chosen day; if one exists, its rate and time are overwritten, otherwise a
				// new row is inserted.
				if (mId == -1) {
					long stime = FinanceUtility.getNDayStart(time, 0);
					long ftime = FinanceUtility.getNDayEnd(time, 0);
					c = getContentResolver().query(FinanceDatabase.URI_CURRENCY_HISTORY, null, "currency_idx=" +mCurrencyIdx + " and time >=" + stime +" and time <=" + ftime, null, null);
					c.moveToFirst();
					cv.put("currency_idx", mCurrencyIdx);
					cv.put("rate", rate);
					cv.put("time", time);
					if (c.getCount() > 0) {
						id = c.getLong(c.getColumnIndex("_id"));
						getContentResolver().update(FinanceDatabase.URI_CURRENCY_HISTORY, cv, "_id="+ id, null);
					}
					else {
						getContentResolver().insert(FinanceDatabase.URI_CURRENCY_HISTORY, cv);
						Log.d(TAG, "insert new rate: " + cv);
					}
					c.close();
				}
				else {
					// Editing: when a date is set, the row found on that day is deleted, unless it
					// is row mId itself, before row mId is updated with the new rate and time.
					cv.put("currency_idx", mCurrencyIdx);
					cv.put("rate", rate);
					// With time -1, only the rate changes and the stored time is kept.
					if (time != -1) {
						cv.put("time", time);
						long stime = FinanceUtility.getNDayStart(time, 0);
						long ftime = FinanceUtility.getNDayEnd(time, 0);
						c = getContentResolver().query(FinanceDatabase.URI_CURRENCY_HISTORY, null, "currency_idx=" +mCurrencyIdx + " and time >=" + stime +" and time <=" + ftime, null, null);
						c.moveToFirst();
						if (c.getCount() > 0) {
							id = c.getLong(c.getColumnIndex("_id"));
							if (id != mId)
								getContentResolver().delete(FinanceDatabase.URI_CURRENCY_HISTORY, "_id="+ id, null);
						}
						c.close();
					}

					getContentResolver().update(FinanceDatabase.URI_CURRENCY_HISTORY, cv, "_id=" + mId, null);
					Log.d(TAG, "udpate rate: " + cv);
				}
				// Re-marks end_mark as on the new-currency screen: clear it on all rows of the
				// currency, then set it on the row with max(time), whose _id SQLite returns
				// alongside the maximum.
				cv = new ContentValues();
				cv.put("end_mark", 0);
				getContentResolver().update(FinanceDatabase.URI_CURRENCY_HISTORY, cv, "currency_idx=" + mCurrencyIdx, null);
				c = FinanceUtility.myManagedQuery(FinanceCurrencyRateEditor.this, FinanceDatabase.URI_CURRENCY_HISTORY, new String[]{"max(time)","_id"}, "currency_idx=" + mCurrencyIdx, null, null);
				c.moveToFirst();
				id = c.getLong(c.getColumnIndex("_id"));

				cv = new ContentValues();
				cv.put("end_mark", 1);
				getContentResolver().update(FinanceDatabase.URI_CURRENCY_HISTORY, cv, "_id=" + id, null);
				finish();
			}
		});
	}
	/**
	 * The home (Up) item opens the calculator dialog rather than navigating; every item is
	 * reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			CalculatorDialog d = new CalculatorDialog(this);
			d.show();
		default:
		}
		return true;
	}


}
