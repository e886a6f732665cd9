/*
 * Lets the user pick which sections a stored PDF report includes, using checkboxes backed by a
 * single integer bitmask in the report row's "flags" column. onCreate reads the report id from the
 * intent extras, loads that row through the content resolver and checks each box whose bit is set.
 * onPause ORs the checked boxes' bits back together and writes the mask to the same row. The
 * filter button opens FinanceReportFilter for this report.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

public class FinancePDFConfig extends Activity {
	final static String TAG = "FinancePDFConfig";
	public static final String EXTRAS_ID = "id";

	ProgressDialog mProgressDialog = null;

	List<CheckBox> mCheckBoxs;
	/**
	 * Stays -1 when the "id" extra is absent, so the query and update then target "_id=-1".
	 */
	long mId = -1;

	CheckBox mCbSummary;
	CheckBox mCbAsset;
	CheckBox mCbAccount;
	CheckBox mCbBudget;
	CheckBox mCbPayee;
	CheckBox mCbCategory;
	CheckBox mCbClass;
	CheckBox mCbList;
	CheckBox mCbCalendar;

	Button mBtnFilter;

	static final int MSG_INIT_REPORT_FILTER = 0;
	/**
	 * On MSG_INIT_REPORT_FILTER it dismisses a showing progress dialog and nulls the field, so a
	 * repeated message does nothing.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INIT_REPORT_FILTER:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Finance_androidActivity.mThemeId);

		setContentView(R.layout.pdf_report_options);
		
		// The action bar only exists from API 11, and it is configured only when this activity is
		// not embedded in a parent.
		if(Build.VERSION.SDK_INT >= 11 && getParent() == null){
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		Bundle extras = getIntent().getExtras();
		if (extras.containsKey(EXTRAS_ID)) {
			mId = extras.getLong(EXTRAS_ID);
		}

		// Each checkbox id doubles as its bit in the report's "flags" column
		mCbSummary = (CheckBox) findViewById(R.id.CheckBox06);
		mCbSummary.setId(FinanceReportService.FLAG_SUMMARY);
		mCbAsset = (CheckBox) findViewById(R.id.CheckBox05);
		mCbAsset.setId(FinanceReportService.FLAG_ASSET);
		mCbAccount = (CheckBox) findViewById(R.id.CheckBox04);
		mCbAccount.setId(FinanceReportService.FLAG_ACCOUNT);
		mCbBudget = (CheckBox) findViewById(R.id.CheckBox03);
		mCbBudget.setId(FinanceReportService.FLAG_BUDGET);
		mCbCategory = (CheckBox) findViewById(R.id.CheckBox02);
		mCbCategory.setId(FinanceReportService.FLAG_CATEGORY);
		mCbPayee = (CheckBox) findViewById(R.id.CheckBox01);
		mCbPayee.setId(FinanceReportService.FLAG_PAYEE);
		mCbClass = (CheckBox) findViewById(R.id.checkBox1);
		mCbClass.setId(FinanceReportService.FLAG_CLASS);
		mCbList = (CheckBox) findViewById(R.id.CheckBox07);
		mCbList.setId(FinanceReportService.FLAG_LIST);
		mCbCalendar = (CheckBox) findViewById(R.id.checkBox2);
		mCbCalendar.setId(FinanceReportService.FLAG_CALENDAR);

		// The list order does not affect the mask, because each box carries its own bit as its id.
		mCheckBoxs = new ArrayList<CheckBox>();
		mCheckBoxs.add(mCbSummary);
		mCheckBoxs.add(mCbAsset);
		mCheckBoxs.add(mCbAccount);
		mCheckBoxs.add(mCbBudget);
		mCheckBoxs.add(mCbCategory);
		mCheckBoxs.add(mCbPayee);
		mCheckBoxs.add(mCbClass);
		mCheckBoxs.add(mCbList);
		mCheckBoxs.add(mCbCalendar);

		Cursor c = this.getContentResolver().query(
				FinanceDatabase.URI_PDF_REPORT, null, "_id=" + mId, null, null);
		int flags = 0;
		// If no row matches, flags stays 0 and every box starts unchecked.
		if(c.moveToFirst()){
			flags = c.getInt(c.getColumnIndex("flags"));
		}
		c.close();
		for (int i = 0; i < mCheckBoxs.size(); i++) {
			CheckBox cb = mCheckBoxs.get(i);
			cb.setChecked(getFlag(flags,cb.getId()));
		}

		mBtnFilter = (Button) findViewById(R.id.button1);
		mBtnFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent act = new Intent(FinancePDFConfig.this,
						FinanceReportFilter.class);
				// The report id is sent as a string under "report_name", together with table 1.
				act.putExtra("report_table", FinanceReportFilter.TABLE_PDF_REPORT_FILTER);
				act.putExtra("report_name", "" + mId);
				startActivity(act);
			}
		});
	}

	/**
	 * For example, with value 9 and flag 8, 9&8=8, so the result is true; with flag 2, 9&2=0, so
	 * it is false.
	 */
	boolean getFlag(int value, int flag) {
		return (value & flag) != 0;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs on every pause, so the choices persist on leaving. For example, Summary(1) and
		// Budget(8) checked gives a mask of 9.
		int flag = 0;
		for (int i = 0; i < mCheckBoxs.size(); i++) {
			CheckBox cb = mCheckBoxs.get(i);
			if (cb.isChecked()) {
				flag |= cb.getId();
			}
		}
		ContentValues cv = new ContentValues();
		cv.put("flags", flag);
		this.getContentResolver().update(FinanceDatabase.URI_PDF_REPORT, cv, "_id=" + mId, null);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            // Up/Home shows a calculator dialog instead of navigating back; the method returns
            // true for every item.
            CalculatorDialog dialog = new CalculatorDialog(this);
            dialog.show();
            break;
	    }
	    return true;
	}
}
