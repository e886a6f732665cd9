/*
 * Edits one shop-list row through the content provider. onCreate binds the widgets and fills the
 * account, payee and class spinners, then posts a delayed message so that setupData loads the row
 * named by the "id" intent extra into those widgets. The spinners save "seq" numbers rather than
 * positions: setSelection turns a seq into a position when loading, and getSelection turns a
 * position back into a seq when saving. onPause always writes every field back through updateData,
 * keyed by mId. The GPS icon fills the location text with coordinates from GPSTracker.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FinanceShopListEditor extends Activity {
	final static String TAG = "FinanceShopListEditor";
	final static int MSG_SETUP_DATA = 0;
	int mId = -1;
	Cursor mCursor = null;
	EditText mEtName, mEtNote;
	CheckBox mCbClose;
	Spinner mSpinnerAccount, mSpinnerPayee, mSpinnerClass;
	FinanceDatePickerTextView mDatePicker;
	TextView mTvLocation;
	ImageView mIvGps;
	
	/**
	 * Runs on the main thread, so setupData can touch the widgets directly.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_SETUP_DATA:
				setupData();
				break;
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Finance_androidActivity.mThemeId);
		setContentView(R.layout.shop_list_editor);
		
        if (android.os.Build.VERSION.SDK_INT >= 11) {
        	if (getParent() == null) {
	        	getActionBar().setDisplayShowTitleEnabled(false);
	        	getActionBar().setDisplayHomeAsUpEnabled(true);
        	}
        }
        setupWidget();
        // setupWidget has already run, so the spinners have adapters by the time setSelection
        // searches them 100 ms later.
        mHandler.sendEmptyMessageDelayed(MSG_SETUP_DATA, 100);
	}
	
	void setupData() {	
		Bundle bundle = getIntent().getExtras();
		// The row is loaded only when an "id" extra is present. Without it, the widgets keep their
		// defaults and mId stays -1, so later updates target _id=-1.
		if (bundle.containsKey("id")) {
			mId = bundle.getInt("id");
			mCursor = getContentResolver().query(FinanceDatabase.URI_SHOPLIST, null,
					"_id=" + mId, 
					null, null);
			if (mCursor.moveToFirst()) {
				mEtName.setText(mCursor.getString(mCursor.getColumnIndex("name")));
				mEtNote.setText(mCursor.getString(mCursor.getColumnIndex("note")));
				mTvLocation.setText(mCursor.getString(mCursor.getColumnIndex("location")));
				long time = mCursor.getLong(mCursor.getColumnIndex("time")); 
				// A stored time of 0 counts as unset and is shown as the current time. The next
				// pause then saves that time.
				if (time == 0) {
					time = (new Date()).getTime();
					mDatePicker.setDateTime(time);
				} else {
					mDatePicker.setDateTime(time);
				}
				
				Log.d(TAG, "default value:"+mCursor.getInt(mCursor.getColumnIndex("account")));
				// The account, payee and class columns hold seq values, not spinner positions, so
				// each one goes through setSelection.
				setSelection(mCursor.getInt(mCursor.getColumnIndex("account")), mSpinnerAccount);
				setSelection(mCursor.getInt(mCursor.getColumnIndex("payee")), mSpinnerPayee);
				setSelection(mCursor.getInt(mCursor.getColumnIndex("class")), mSpinnerClass);
				// Any non-zero value in close checks the box.
				if (mCursor.getInt(mCursor.getColumnIndex("close")) != 0)
					mCbClose.setChecked(true);
				else
					mCbClose.setChecked(false);
			}
			mCursor.close();
		}
	}
	
	void updateData() {
		ContentValues cv = new ContentValues();
		cv.put("name", mEtName.getText().toString());
		cv.put("note", mEtNote.getText().toString());
		cv.put("time", mDatePicker.getDateTime());
		cv.put("account", getSelection(mSpinnerAccount));
		cv.put("payee", getSelection(mSpinnerPayee));
		cv.put("class", getSelection(mSpinnerClass));
		// close is stored as 1 or 0, the form that setupData reads back.
		cv.put("close", (mCbClose.isChecked() ? 1 : 0));
		cv.put("location", mTvLocation.getText().toString());
		
		// This is an update only, with the where clause built from the int mId, so it never
		// inserts a row.
		getContentResolver().update(FinanceDatabase.URI_SHOPLIST, cv, 
				"_id=" + mId, null);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Every pause, including leaving the screen, commits the current widget values.
		updateData();
	}
	/**
	 * Maps the selected position back to the "seq" string in that item's map and parses it. For
	 * example, if position 2 holds seq "7", the result is 7. When nothing is selected, it returns
	 * -1.
	 */
	private int getSelection(Spinner aSpinner) {
		int pos = aSpinner.getSelectedItemPosition();
		if (pos < 0)
			return -1;
		
		SimpleAdapter adapter = (SimpleAdapter)aSpinner.getAdapter();
		
		int seq = Integer.valueOf((String)((HashMap<String, Object>)adapter.getItem(pos)).get("seq"));
		return seq;	
	}
	
	void setupWidget() {
		mEtName = (EditText)findViewById(R.id.editText1);
		mEtNote = (EditText)findViewById(R.id.editText2);
		mCbClose = (CheckBox)findViewById(R.id.checkBox1);
		mSpinnerAccount = (Spinner)findViewById(R.id.spinner1);
		mSpinnerPayee = (Spinner)findViewById(R.id.spinner2);
		mSpinnerClass = (Spinner)findViewById(R.id.spinner3);
		mDatePicker = (FinanceDatePickerTextView)findViewById(R.id.financeDatePickerTextView2);
		
		mTvLocation = (TextView)findViewById(R.id.textViewLocation);
		mIvGps = (ImageView)findViewById(R.id.imageView1);
		mIvGps.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				GPSTracker mGPS = new GPSTracker(FinanceShopListEditor.this);
				if(mGPS.canGetLocation ){
					double mLat = mGPS.getLatitude();
					double mLong = mGPS.getLongitude();
					// Stored as "lat,long" text, for example "25.03,121.56".
					mTvLocation.setText(mLat+","+mLong);
				} else {
					showToastLong(R.string.warn_cant_get_gps);
				}
			}});
		
		initAccountSpinner();
		initPayeeSpinner();
		initClassSpinner();
	}
	
	void showToastLong(int rid) {
		Toast.makeText(this, this.getText(rid).toString(), Toast.LENGTH_LONG).show();
	}
	
	void initAccountSpinner() {
		SimpleAdapter adapter;
		List<HashMap<String, String>> datalist;
		// With the hide-closed setting on, only open accounts are listed. A row that points to a
		// closed account then finds no match in setSelection and falls back to position 0.
		if (FinanceUtility.getHideClosedAccount()) {
			datalist = FinanceUtility.getAccountOpnedList();
		} else {
			datalist = FinanceUtility.getAccountList();
		}
		adapter = new SimpleAdapter(this,
				datalist,
				R.layout.my_simple_spinner_item, 
				new String[] {"name"},
				new int[] {R.id.text1});
		adapter.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);
		mSpinnerAccount.setAdapter(adapter);
	}
	
	void initPayeeSpinner() {
		AnyPosFilterAdapter adapter;
		// getSelection and setSelection cast every spinner adapter to SimpleAdapter and read a
		// "seq" key from each item.
		adapter = new AnyPosFilterAdapter(this,
				FinanceUtility.getPayeeList(),
				R.layout.my_simple_spinner_item, 
				new String[] {"name"},
				new int[] {R.id.text1});
		adapter.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);
		mSpinnerPayee.setAdapter(adapter);
	}
	
	void initClassSpinner() {
		AnyPosFilterAdapter adapter;
		adapter = new AnyPosFilterAdapter(this,
				FinanceUtility.getClassList(),
				R.layout.my_simple_spinner_item, 
				new String[] {"name"},
				new int[] {R.id.text1});
		adapter.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);
		mSpinnerClass.setAdapter(adapter);
	}
	
	/**
	 * Scans the items in order and selects the first whose seq equals aSeq, so the earliest
	 * duplicate wins. If nothing matches, it logs an error and selects position 0. For example,
	 * seq 5 in a list holding only 1 and 3 ends at position 0.
	 */
	private void setSelection(int aSeq, Spinner aSpinner) {
		SimpleAdapter adapter = (SimpleAdapter)aSpinner.getAdapter();
		for (int i=0; i<adapter.getCount(); i++) {
			int seq = Integer.valueOf((String)((HashMap<String, Object>)adapter.getItem(i)).get("seq"));
			if (seq == aSeq) {
				aSpinner.setSelection(i);
				return;
			}
		}
		Log.e(TAG, "Can't match seq:"+aSeq);
		aSpinner.setSelection(0);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	// the home button opens the calculator
        	CalculatorDialog calDialog = new CalculatorDialog(FinanceShopListEditor.this);
    		calDialog.show();
        	break;
        }

        // Returns true for every item, including ids the switch does not handle.
        return true;
    }
}
