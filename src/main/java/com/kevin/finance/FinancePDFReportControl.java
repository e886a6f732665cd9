/*
 * Lets the user pick a reporting period (one month, a whole year or a custom date range) and a
 * saved report configuration, then starts FinanceReportService with the period and configuration
 * id as intent extras. The configuration list is read from URI_PDF_REPORT and always begins with a
 * built-in default entry whose id is -1. Adding a configuration inserts a row and fills its filter
 * rows on a background thread; the UI-thread handler then rebuilds the list. A second thread
 * checks every 200 ms whether the service is running, and the handler turns the generate controls
 * off or on to match. onPause writes renamed configurations back, sets or cancels the monthly
 * alarm and saves the selected configuration id, which onCreate restores.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinancePDFReportControl extends Activity{
	Button mBtnGen;
	DateSelector mDateSelector;
	Spinner mSpinnerYear;
	Spinner mSpinnerMonth;
	Spinner mSpinnerDuration;
	/**
	 * Mirrors FinanceUtility's auto-generate value: any nonzero value shows as checked, and
	 * toggling writes 1 or 0.
	 */
	CheckBox mCbAutoGen;			// Auto generate
	
	ArrayAdapter<Integer> mAdapterYear;
	ArrayAdapter<Integer> mAdapterMonth;
	/**
	 * Filled from min(time) of the register table. A value of 0 in either bound is treated as
	 * having no records.
	 */
	Date mStartTime;		// Database first record
	Date mEndTime;			// Database last record
	/**
	 * Years from the first record's year to the last record's year, inclusive. A year's index in
	 * this list is its key in mMonthList.
	 */
	List<Integer> mYearArray;
	/**
	 * Keyed by year index (0, 1, 2…), not by the year itself. Each value holds month numbers from
	 * 1 to 12.
	 */
	Map<Integer,List<Integer>> mMonthList;
	
	ProgressDialog mProgress;
	
	ListView mListView;
	ImageView mIvAddConfig;
	List<HashMap<String, String>> mListData;
	PDFReportConfigAdapter mAdapter;
	
	/**
	 * Runs mCheckServiceThread until onDestroy sets mGoingDown.
	 */
	Thread mThread = null;
	
	private static final String TAG = "FinancePDFReportControl";
	public static final String KEY_OPTION_PDF_REPORT_CONFIG_ID = "option-pdf report config id";
	
	private volatile boolean mGoingDown = false;
	private Runnable mCheckServiceThread;
	
	/**
	 * Message codes handled by handler, which runs on the UI thread, so the worker threads never
	 * touch views directly.
	 */
	static final int MSG_ENABLE_GEN_BUTTON = 0;
	static final int MSG_DISABLE_GEN_BUTTON = 1;
	static final int MSG_HIDE_PROGRESS_DIALOG = 2;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The launching intent must carry extras, because bData is used without a null check.
		Bundle bData = this.getIntent().getExtras();
		if(bData.containsKey("themeId")) {
    		setTheme(bData.getInt("themeId"));
    	}
		setContentView(R.layout.pdf_report);
		// The action bar is only set up on Honeycomb or later, and only when this activity is not
		// embedded in a parent activity.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB && this.getParent()==null) {
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		mCbAutoGen = (CheckBox) findViewById(R.id.checkBox1);
		mBtnGen = (Button) findViewById(R.id.button1);
		mDateSelector = (DateSelector) findViewById(R.id.selector1);
		mDateSelector.setStart( FinanceUtility.getNMonthStart(0, 0));
		mDateSelector.setEnd( FinanceUtility.getNMonthEnd(0, 0));
		
		mListView = (ListView)findViewById (R.id.listView1);
		
		mBtnGen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// There are three outcomes. An empty year list shows a toast. Built year and month
				// lists start the service. Lists that were never built (no records, so createArray
				// was skipped) show the same toast.
				if(mYearArray!=null && mYearArray.size()<=0) {
					Toast.makeText(FinancePDFReportControl.this, 
    							FinancePDFReportControl.this.getText(R.string.content_is_empty), Toast.LENGTH_LONG).show();
				} else
				if(mYearArray!=null && mMonthList!=null) {
					// Both helpers add extras to the same intent, so the service receives
					// time_start, time_end and id together.
					Intent act = new Intent(FinancePDFReportControl.this,FinanceReportService.class);
					setupTimeDuration(act);
					setupConfiguration(act);
					startService (act);
				} else {
					Toast.makeText(FinancePDFReportControl.this, 
							FinancePDFReportControl.this.getText(R.string.content_is_empty).toString(), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// The aggregate query returns a single row with max(time) in column 0 and min(time) in
		// column 1. That is why the start time below reads column 1.
		Cursor c = FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_REGISTER, 
				new String[]{"max(time)","min(time)"}, null, null, null);
		mSpinnerYear = (Spinner) findViewById(R.id.spinner2);
		mSpinnerMonth = (Spinner) findViewById(R.id.spinner1);
		mSpinnerDuration = (Spinner) findViewById(R.id.spinnerDurationType);
		mSpinnerDuration.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				
				// Positions 0, 1 and 2 mean month, year and custom range. This mapping must match
				// the switch in setupTimeDuration, because only the controls that position uses
				// are enabled.
				switch(position) {
				case 0:
					mSpinnerMonth.setEnabled(true);
					mSpinnerYear.setEnabled(true);
					mDateSelector.setEnabled(false);
					break;
				case 1:
					mSpinnerMonth.setEnabled(false);
					mSpinnerYear.setEnabled(true);
					mDateSelector.setEnabled(false);
					break;
				case 2:
					mSpinnerMonth.setEnabled(false);
					mSpinnerYear.setEnabled(false);
					mDateSelector.setEnabled(true);
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});
		
		c.moveToFirst();
		mStartTime = new Date(c.getLong(1));
		mEndTime = new Date(c.getLong(0));
		
		// With no records, auto-generation is forced off and its checkbox disabled, and the year
		// and month spinners get no adapters.
		if(mStartTime.getTime()==0 || mEndTime.getTime()==0) {
			FinanceUtility.setAutoGenReport(0);
			mCbAutoGen.setEnabled(false);
		} else {

			createArray();
			mAdapterYear = new ArrayAdapter<Integer>(this, 
					R.layout.my_simple_spinner_item,mYearArray);
			mAdapterYear.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);
			mSpinnerYear.setAdapter(mAdapterYear);
			
			// Key size-1 is the index of the last year, so the month spinner starts with the
			// months of the year selected just below.
			mAdapterMonth= new ArrayAdapter<Integer> (this,R.layout.my_simple_spinner_item,mMonthList.get(mMonthList.size()-1));
			mAdapterMonth.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);
			mSpinnerMonth.setAdapter(mAdapterMonth);
			
			mSpinnerYear.setSelection(mYearArray.size()-1);
			mSpinnerYear.setOnItemSelectedListener(new OnItemSelectedListener() {
	
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int arg2, long arg3) {
					
					Log.d(TAG,"mMonthList size:"+mMonthList.size() +
							" arg2:" + arg2);
					// arg2 is the year spinner position, which is also that year's key in
					// mMonthList, so the month choices always belong to the selected year.
					mAdapterMonth = new ArrayAdapter<Integer>(FinancePDFReportControl.this,
							R.layout.my_simple_spinner_item,
							mMonthList.get(arg2));
					mSpinnerMonth.setAdapter(mAdapterMonth);
					mAdapterMonth.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});
		}
		
		Button btn = (Button) findViewById(R.id.button2);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
            public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(FinancePDFReportControl.this);
				// Fills mFileList before setItems reads it.
				loadFileList();
                builder.setTitle(FinancePDFReportControl.this.getText(R.string.string_choosen_import_file));
                if(mFileList == null) {
                	Log.e(TAG, "Showing file picker before loading the file list");
                }
                builder.create();
                builder.setItems(mFileList, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	String mChosenFile = mFileList[which];
                    	
                    	// The list holds bare file names, so the full path is rebuilt from the
                    	// same directory loadFileList scans. ACTION_VIEW hands the file to
                    	// whichever app can display it.
                    	mChosenFile = Environment.getExternalStorageDirectory()+"/kafinance//report/"+mChosenFile;
                    	File f = new File(mChosenFile);
                    	Uri uri = Uri.fromFile(f);
                        Intent act = new Intent(Intent.ACTION_VIEW, uri);
                        FinancePDFReportControl.this.startActivity(act);
                    }
                });
                builder.show();
			}
		});
		
		mCbAutoGen.setChecked(FinanceUtility.getAutoGenReport() !=0);
		mCbAutoGen.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked) {
					FinanceUtility.setAutoGenReport(1);
				} else {
					FinanceUtility.setAutoGenReport(0);
				}
			}
			
		});
		mIvAddConfig = (ImageView) findViewById(R.id.ivAddConfig);
		Log.d(TAG, "mIvAddConfig:" + mIvAddConfig.toString());
		mIvAddConfig.setOnClickListener(new OnClickListener(){

			@Override
            public void onClick(View v) {
				Log.d(TAG, "mIvAddConfig on clicked!");
				String strBase = FinancePDFReportControl.this.getText(R.string.configuration).toString();
				ContentValues cv = new ContentValues();
				String strConfigName;
				// Tries base+"0" through base+"99" and takes the first name not already in
				// mListData. For example, with base+"0" and base+"1" taken, it inserts base+"2".
				// If all 100 names are taken, nothing is inserted.
				for(int ii=0;ii<100;ii++) {
					strConfigName = strBase + ii;
					Log.d(TAG,"add config, check name:" + strConfigName);
					if( isNameExisted (strConfigName)) {
						continue;
					} else {
						cv.put("name", strConfigName);
						cv.put("flags", -1);
						Uri uri = FinancePDFReportControl.this.getContentResolver().insert(FinanceDatabase.URI_PDF_REPORT, cv);
						try {
							// The add icon stays disabled until MSG_HIDE_PROGRESS_DIALOG
							// re-enables it.
							mIvAddConfig.setEnabled(false);
							// The new row id is the last path segment of the returned URI. A null
							// or non-numeric URI throws, the exception is logged and no filter
							// rows are created.
							long id = Long.valueOf(uri.getLastPathSegment());
							// Filter rows are written off the UI thread. The handler processes the
							// finishing message only after this click handler returns, so
							// mProgress is already assigned when the handler reads it.
							Thread t = new Thread(new CreatDefaultFilter(id));
							t.start();
							mProgress = new ProgressDialog(FinancePDFReportControl.this);
							mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							mProgress.setMessage(FinancePDFReportControl.this.getText(R.string.string_please_wait));
							mProgress.show();

						} catch(Exception e) {
							Log.e(TAG, "Error to get insert Id of new report!");
						}
						break;
					}
				}
				
			}});
		// Posts a disable or enable message every 200 ms, depending on whether
		// FinanceReportService is listed as running, until mGoingDown is set.
		mCheckServiceThread = new Runnable() {
			@Override
			public void run() {
				while(!mGoingDown) {
					if (isMyServiceRunning())
		    			handler.sendEmptyMessage(MSG_DISABLE_GEN_BUTTON);
		    		else
		    			handler.sendEmptyMessage(MSG_ENABLE_GEN_BUTTON);
					SystemClock.sleep(200);
				}
			}
		};
		mThread = new Thread(null, mCheckServiceThread, "Check service running thread");
		mThread.start();
		// Must run before setListSelection, which reads mListData and mAdapter.
		setupAdapter();
		SharedPreferences sp = getSharedPreferences("FinanceAccountView", Activity.MODE_PRIVATE);
		// The default -1 matches the built-in entry, so with nothing saved the default
		// configuration stays selected.
		long id=sp.getLong(KEY_OPTION_PDF_REPORT_CONFIG_ID, -1);
		
		setListSelection(id);
	}
	
	/**
	 * Runs createDefaultFilter, then asks the handler to dismiss the progress dialog and reload
	 * the list.
	 */
	class CreatDefaultFilter implements Runnable {
		long mId;
		public CreatDefaultFilter(long id) {
			mId = id;
		}
		@Override
		public void run() {
			createDefaultFilter(mId);
			
			handler.sendEmptyMessage(MSG_HIDE_PROGRESS_DIALOG);
		}
		
	}
	
	/**
	 * Linear search by id. If no row matches, mSelectedPos keeps its current value, which is 0
	 * (the default entry) on a fresh adapter.
	 */
	void setListSelection(long id) {
		for(int ii=0;ii<mListData.size();ii++) {
			long l = Long.valueOf(mListData.get(ii).get("id"));
			if(l==id) {
				mAdapter.mSelectedPos = ii;
				break;
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Checks only the in-memory list, so it also sees the default entry and names edited but not
	 * yet written back in onPause.
	 */
	boolean isNameExisted(String name) {
		boolean isExist = false;
		for(int ii=0;ii<mListData.size();ii++) {
			if(mListData.get(ii).get("name").equals(name)) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}
	
	/**
	 * Filter rows store the configuration id as a string in "name". Each account adds an "account"
	 * row and a "transfer" row with idx set to its seq. Categories with parent_idx <> 0, payees
	 * and classes each add one idx -1 row and then one row per item. Example: 2 accounts, 3 such
	 * categories, no payees and 1 class give 4 + 4 + 1 + 2 = 11 rows.
	 */
	void createDefaultFilter(long id) {
		Cursor c = this.getContentResolver().query(FinanceDatabase.URI_ACCOUNT, null, null, null, null);
		for(int ii = 0;ii<c.getCount();ii++) {
			c.moveToPosition(ii);
			ContentValues cv = new ContentValues();
			cv.put("name", ""+id);
			cv.put("type", "account");
			cv.put("idx", c.getInt(c.getColumnIndex("seq")));
			this.getContentResolver().insert(FinanceDatabase.URI_PDF_REPORT_FILTER, cv);
			cv.put("type", "transfer");
			this.getContentResolver().insert(FinanceDatabase.URI_PDF_REPORT_FILTER, cv);
		}
		c.close();
		// The idx -1 row for each type is inserted even when its cursor returns no rows.
		c = this.getContentResolver().query(FinanceDatabase.URI_CATEGORY, null, "parent_idx <> 0", null, null);
		ContentValues cv = new ContentValues();
		cv.put("name", ""+id);
		cv.put("type", "category");
		cv.put("idx", -1);
		this.getContentResolver().insert(FinanceDatabase.URI_PDF_REPORT_FILTER, cv);
		for(int ii = 0;ii<c.getCount();ii++) {
			c.moveToPosition(ii);
			cv = new ContentValues();
			cv.put("name", ""+id);
			cv.put("type", "category");
			cv.put("idx", c.getInt(c.getColumnIndex("seq")));
			this.getContentResolver().insert(FinanceDatabase.URI_PDF_REPORT_FILTER, cv);
		}
		c.close();
		
		c = this.getContentResolver().query(FinanceDatabase.URI_PAYEE, null, null, null, null);
		cv = new ContentValues();
		cv.put("name", ""+id);
		cv.put("type", "payee");
		cv.put("idx", -1);
		this.getContentResolver().insert(FinanceDatabase.URI_PDF_REPORT_FILTER, cv);
		for(int ii = 0;ii<c.getCount();ii++) {
			c.moveToPosition(ii);
			cv = new ContentValues();
			cv.put("name", ""+id);
			cv.put("type", "payee");
			cv.put("idx", c.getInt(c.getColumnIndex("seq")));
			this.getContentResolver().insert(FinanceDatabase.URI_PDF_REPORT_FILTER, cv);
		}
		c.close();
		
		c = this.getContentResolver().query(FinanceDatabase.URI_CLASS, null, null, null, null);
		cv = new ContentValues();
		cv.put("name", ""+id);
		cv.put("type", "class");
		cv.put("idx", -1);
		this.getContentResolver().insert(FinanceDatabase.URI_PDF_REPORT_FILTER, cv);
		for(int ii = 0;ii<c.getCount();ii++) {
			c.moveToPosition(ii);
			cv = new ContentValues();
			cv.put("name", ""+id);
			cv.put("type", "class");
			cv.put("idx", c.getInt(c.getColumnIndex("seq")));
			this.getContentResolver().insert(FinanceDatabase.URI_PDF_REPORT_FILTER, cv);
		}
		c.close();
	}
	
	/**
	 * Rebuilds the list and adapter from scratch. It is called on create, after a delete and after
	 * an add, so the selection resets to position 0. Position 0 is always the default entry with
	 * id -1, which has no database row.
	 */
	void setupAdapter() {
		mListData = new ArrayList<HashMap<String,String>>();
		
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("name", this.getText(R.string.string_default).toString());
		map.put("id", "-1");
		mListData.add(map);
		
		Cursor c = this.getContentResolver().query(FinanceDatabase.URI_PDF_REPORT, null, null, null, "");
		for(int ii=0;ii<c.getCount();ii++) {
			c.moveToPosition(ii);
			HashMap<String,String> map1 = new HashMap<String,String>();
			map1.put("name", c.getString(c.getColumnIndex("name")));
			
			map1.put("id", "" + c.getLong(c.getColumnIndex("_id")));
			mListData.add(map1);
		}
		c.close();
		mAdapter = new PDFReportConfigAdapter(this,
				mListData, R.layout.pdf_report_control_item, new String[] {"name"},
                new int[] {R.id.editText1});
		// The position argument is ignored. The dialog deletes the row at the adapter's selected
		// position, together with every filter row whose name equals that id, then rebuilds the
		// list.
		mAdapter.setOnItemRemoved(new OnItemRemoved() {

			@Override
			public void removeItem(int position) {
				new AlertDialog.Builder(FinancePDFReportControl.this)
				.setMessage(FinancePDFReportControl.this.getText(R.string.alert_dialog_confirm_delete))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					@Override
                    public void onClick(DialogInterface dialog, int which) {
						// The delete icon only shows on the selected row and is hidden on row 0,
						// so the default entry cannot be removed here.
						long id = Long.valueOf(mListData.get(mAdapter.getSelectedPosition()).get("id"));
						FinancePDFReportControl.this.getContentResolver().delete(FinanceDatabase.URI_PDF_REPORT, "_id="+id, null);
						FinancePDFReportControl.this.getContentResolver().delete(FinanceDatabase.URI_PDF_REPORT_FILTER, "name="+id, null);
						setupAdapter();
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

					@Override
                    public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create().show();
			}});
		mListView.setAdapter(mAdapter);
	}
	
	void setupConfiguration(Intent act) {
		// The id is -1 when the default entry is selected.
		act.putExtra("id", Long.valueOf(mListData.get(mAdapter.mSelectedPos).get("id")));
	}
	
	void setupTimeDuration(Intent act) {
		long start = 0;
		long end = 0;
		// The month is looked up in the selected year's own month list, using the month spinner
		// position.
		int year=mYearArray.get(mSpinnerYear.getSelectedItemPosition()); 
		int month = mMonthList.get(mSpinnerYear.getSelectedItemPosition()).get(mSpinnerMonth.getSelectedItemPosition());
		// The Date constructor takes years since 1900 and a zero-based month. For example, 2013
		// and month 3 become Date(113, 2, 1), which is 1 March 2013 in local time.
		long l = new Date(year-1900,month-1,1).getTime();
		switch(mSpinnerDuration.getSelectedItemPosition()) {
		case 0:
			start = FinanceUtility.getNMonthStart(l, 0);
	        end = FinanceUtility.getNMonthEnd(l, 0);
			break;
		case 1:
			start = FinanceUtility.getNYearStart(l,0);
			end = FinanceUtility.getNYearEnd(l,0);
			break;
		// The year and month are still read above for a custom range, but only the date selector's
		// bounds are used.
		case 2:
			start = mDateSelector.getStart();
			end = mDateSelector.getEnd();
			break;
		}
		act.putExtra("time_start", start);
        act.putExtra("time_end", end);
	}
	
	
	/**
	 * Keeps its own references to the list data. mSelectedPos is the row whose radio is checked,
	 * and mLastSelectedPos is the row that was selected before the last radio click.
	 */
	class PDFReportConfigAdapter extends SimpleAdapter {
		int mSelectedPos = 0;
		int mLastSelectedPos = 0;
		OnItemRemoved mRemove = null;
		List<? extends Map<String, String>> mData;
		String[] mFrom;
		int[] mTo;
		Context mCtx;
		int mResrouce;
		
		EditText mEtSelected;
		
		public int getSelectedPosition() {
			return mSelectedPos;
		}
		
		public void setOnItemRemoved(OnItemRemoved remove) {
			mRemove = remove;
		}
		
		public PDFReportConfigAdapter(Context context,
				List<? extends Map<String, String>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			mCtx = context;
			mData  = data;
			mFrom = from;
			mTo = to;
			mResrouce = resource;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		LayoutInflater mInflater;
		
		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			// Views are recycled, so ids, listeners and visibility are reset on every call for the
			// row being shown.
			if (convertView == null) {
				            // This a new view we inflate the new layout
				convertView = mInflater.inflate(R.layout.pdf_report_control_item, null);
				holder = new ViewHolder();
				holder.radio = (RadioButton) convertView .findViewById(R.id.radioButton1);
				holder.edit = (EditText) convertView.findViewById(R.id.editText1);
				holder.image = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.image2 = (ImageView) convertView.findViewById(R.id.imageView2);
				holder.image3 = (ImageView) convertView.findViewById(R.id.imageView3);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each view's id is overwritten with its row position so listeners can recover the
			// row. This changes the layout ids, so later lookups must go through the cached holder
			// rather than findViewById.
			holder.image.setId(position);
			holder.radio.setId(position);
			holder.image2.setId(position);
			holder.edit.setId(position);
			holder.image3.setId(position);
			// Links this row's toggle icon to its own edit box.
			holder.image3.setTag(holder.edit);
			holder.radio.setOnClickListener(new OnClickListener() {

				@Override
                public void onClick(View v) {
					// Records the old selection before switching, so the old row's focus-loss
					// handler can still save its text. The redraw moves the checked radio and the
					// icons.
					mLastSelectedPos = mSelectedPos;
					mSelectedPos = v.getId();
					PDFReportConfigAdapter.this.notifyDataSetChanged();
				}
			});
			holder.image.setOnClickListener(new OnClickListener() {

				@Override
                public void onClick(View v) {
					// Uses mSelectedPos rather than the clicked row; since this icon only shows on
					// the selected row, both are the same.
					long id = Long.valueOf(mData.get(mSelectedPos).get("id"));
					Intent intent = new Intent(FinancePDFReportControl.this, FinancePDFConfig.class);
					intent.putExtra("id", id);
					FinancePDFReportControl.this.startActivity( intent);
				}});
			
			holder.image2.setOnClickListener(new OnClickListener() {

				@Override
                public void onClick(View v) {
					if(mRemove != null) {
						mRemove.removeItem(mSelectedPos);
					}
				}
				
			});
			
			holder.image3.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Toggles edit mode. When editing is switched off, the text is copied into the
					// row's "name", and onPause later stores any name that differs from the
					// database.
					ImageView iv = (ImageView)v;
					iv.setSelected(!iv.isSelected());
					EditText et = (EditText) iv.getTag();
					et.setEnabled( iv.isSelected());
					if(!et.isEnabled()) {
						int pos = et.getId();
						Log.d(TAG,"et name:"+et.getText());
						mData.get(pos).put("name", et.getText().toString());
					}
				}
				
			});
			
			holder.edit.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					EditText et = (EditText) v;
					int position = v.getId();
					// On focus loss, the text is saved only for the row that was selected before
					// the latest radio click.
					if(!hasFocus) {
						if(position == mLastSelectedPos) {
							mData.get(position).put(mFrom[0], et.getText().toString());
							notifyDataSetChanged();
						}
					}
				}
			});
			
			holder.edit.getText().toString();
			
			// The text is reset from the data on every bind, so text typed but not saved into
			// mData is replaced.
			holder.edit.setText( mData.get(position).get(mFrom[0]));
			// The selected row shows its icons, and its name is editable only while the toggle
			// icon is selected. Other rows drop the toggle state.
			if(mSelectedPos==position) {
				holder.radio.setChecked(true);
				holder.edit.requestFocus();
				holder.image.setVisibility(View.VISIBLE);
				holder.image2.setVisibility(View.VISIBLE);
				holder.image3.setVisibility(View.VISIBLE);
				holder.edit.setEnabled(holder.image3.isSelected());
				mEtSelected = holder.edit;
			} else {
				holder.radio.setChecked(false);
				holder.edit.setEnabled(false);
                holder.image.setVisibility(View.INVISIBLE);
                holder.image2.setVisibility(View.INVISIBLE);
                holder.image3.setVisibility(View.INVISIBLE);
                holder.image3.setSelected(false);
			}
			// The default entry never shows icons or allows renaming, even when it is selected.
			if(position==0) {
				holder.image.setVisibility(View.INVISIBLE);
                holder.image2.setVisibility(View.INVISIBLE);
                holder.image3.setVisibility(View.INVISIBLE);
                holder.edit.setEnabled(false);
			}
			return convertView;
		}
		
		public String getSelectedName() {
			// Returns the edit text of the selected row as last bound, or "" if no selected row
			// has been drawn yet.
			if(mEtSelected!=null) {
				Log.d(TAG, "getSelectedName:"+mEtSelected.getText().toString());
				return mEtSelected.getText().toString();
			}
			return "";
		}

		class ViewHolder {
			public RadioButton radio;
			public EditText edit;
			public ImageView image;
			public ImageView image2;
			public ImageView image3;
		}
	}
	
	interface OnItemRemoved {
        void removeItem(int position);
    }
	
	/**
	 * getYear counts from 1900 and getMonth from 0. Example: November 2011 to February 2013 gives
	 * years [2011, 2012, 2013] and months {0:[11,12], 1:[1..12], 2:[1,2]}. When both bounds fall
	 * in one year, both limits apply, so March to June 2012 gives {0:[3,4,5,6]}.
	 */
	void createArray() {
		int y1 = mStartTime.getYear();
		int y2 = mEndTime.getYear();
		int count = y2-y1 + 1;
		
		mYearArray = new ArrayList<Integer>();
		for(int ii=0;ii<count;ii++) {
			mYearArray.add(y1+ii +1900);
		}
		Log.d(TAG,"mYearArray count:"+ mYearArray.size() );
		
		mMonthList = new HashMap<Integer, List<Integer>>();
		for(int ii=0;ii<count;ii++) {
			int year = mYearArray.get(ii);
			int m1 = 1;
			int m2 = 12;
			if(year == y1+1900) {
				m1 = mStartTime.getMonth() + 1;
			}
			if(year == y2+1900) {
				m2 = mEndTime.getMonth() + 1;
			}
			List<Integer> array = new ArrayList<Integer>();
			for(int jj=m1;jj<=m2;jj++) {
				array.add(jj);
			}
			mMonthList.put(ii, array);
		}
	}
	
	@Override
	public void onPause() {
		// Writes back every list name that differs from its database row. The default entry's
		// lookup is null, so an update keyed _id=-1 is issued for it.
		Cursor c = this.getContentResolver().query(FinanceDatabase.URI_PDF_REPORT, null, null, null, null);
		
		Map<Long,String> idToName = new HashMap<Long,String> ();
		for(int ii=0;ii<c.getCount();ii++) {
			c.moveToPosition(ii);
			idToName.put(c.getLong(c.getColumnIndex("_id")),c.getString(c.getColumnIndex("name")));
		}
		c.close();
		for(int ii=0;ii<mListData.size();ii++) {
			HashMap<String, String> map = mListData.get(ii);
			long id = Long.valueOf(map.get("id"));
			String name = map.get("name");
			if(!name.equals(idToName.get(id))) {
				ContentValues cv = new ContentValues();
				cv.put("name", name);
				getContentResolver().update(FinanceDatabase.URI_PDF_REPORT, cv, "_id="+id, null);
			}
		}
		if(FinanceUtility.getAutoGenReport() == 0) {
			Intent act = new Intent(this, FinanceReportService.class);
			Date now = new Date();
	        act.putExtra("time_start", FinanceUtility.getNMonthStart( now.getTime(),0));
	        act.putExtra("time_end", FinanceUtility.getNMonthEnd( now.getTime(),0));
	        setupConfiguration(act);
			// The same request code and intent are used in both branches, so cancel finds the
			// alarm set on an earlier pause; PendingIntent matching ignores extras.
			PendingIntent pi = PendingIntent.getService(this, R.id.mainlayout, act,0);
			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			
			alarm.cancel(pi);
		} else {
			Intent act = new Intent(this, FinanceReportService.class);
			Date now = new Date();
	        act.putExtra("time_start", FinanceUtility.getNMonthStart( now.getTime(),0));
	        act.putExtra("time_end", FinanceUtility.getNMonthEnd( now.getTime(),0));
	        setupConfiguration(act);
			PendingIntent pi = PendingIntent.getService(this, R.id.mainlayout, act,PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// Midnight on the first day of next month in local time. Date rolls a month of 12 into
			// January of the next year, so December 2013 becomes 1 January 2014. The alarm fires
			// once and is set again on each pause.
			Date next = new Date(now.getYear(),now.getMonth()+1,1,0,0,0);
			Log.d(TAG,"Next time is:"+next.toString());
			alarm.set(AlarmManager.RTC_WAKEUP, next.getTime(), pi);
		}
		
		SharedPreferences sp = getSharedPreferences("FinanceAccountView", Activity.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		HashMap<String, String> map;
		// Falls back to the default entry when the stored position is outside the list.
		if(mAdapter.mSelectedPos> -1 && mAdapter.mSelectedPos < mListData.size()) {
			map = mListData.get(mAdapter.mSelectedPos);
		} else {
			map = mListData.get(0);
		}
		e.putLong(KEY_OPTION_PDF_REPORT_CONFIG_ID, Long.valueOf(map.get("id")));
		e.commit();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// The polling thread sees this flag within about 200 ms and exits its loop.
		mGoingDown = true;
		super.onDestroy();
	}
	
	private boolean isMyServiceRunning() {
    	ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    	// Compares class names against every running service the system reports.
    	for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
    		if (FinanceReportService.class.getName().equals(service.service.getClassName())) {
    			return true;
    		}
    	}
    	return false;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The home button opens CalculatorDialog instead of navigating up. Every item is reported
        // as handled.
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
	 * Created while the activity is constructed, so it processes messages on the main thread on
	 * behalf of both worker threads.
	 */
	Handler handler = new Handler() {
		public void handleMessage (Message msg) {
			switch(msg.what) {
			case MSG_ENABLE_GEN_BUTTON:
				mBtnGen.setEnabled (true);
				mBtnGen.setText(R.string.report_generate);
				mIvAddConfig.setEnabled( true);
				mListView.setEnabled(true);
				break;
			case MSG_DISABLE_GEN_BUTTON:
				mBtnGen.setEnabled (false);
				mBtnGen.setText(R.string.report_generating);
				mIvAddConfig.setEnabled (false);
				mListView.setEnabled(false);
				break;
			case MSG_HIDE_PROGRESS_DIALOG:
				if(mProgress != null && mProgress.isShowing()) {
					mProgress.dismiss();
					mProgress = null;
					mIvAddConfig.setEnabled(true);
				}
				// Reloads the list so a newly added configuration appears; this also resets the
				// selection to position 0.
				setupAdapter();
				break;
			}
		}
	};
	
	String[] mFileList;
	private void loadFileList() {
        File path = new File(Environment.getExternalStorageDirectory()+"/kafinance//report/");
        
        if(path.exists()) {
        	FilenameFilter filter = new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					 // Accepts any name containing ".pdf" anywhere, not only as a suffix.
					 return filename.contains(".pdf");

				}
            };
            
            mFileList = path.list(filter);
            // Names are sorted alphabetically. A missing directory yields an empty array, so the
            // picker shows no items.
            Arrays.sort(mFileList);
        }
        else {
             mFileList= new String[0];
        }
	}
}
