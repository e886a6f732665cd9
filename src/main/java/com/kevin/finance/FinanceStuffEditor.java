/*
 * Edits one item record (name, barcode, price, size with unit, display unit, category, note and
 * photo) and, when opened for a stuff-list entry, that entry's location. onCreate reads the "id"
 * and "stuff_list_id" extras, builds the fixed unit table, wires the views and then calls loadData
 * to fill them from the stuff table. Price, size or unit changes recompute the price per display
 * unit on the fly. Nothing is saved until Back: onBackPressed checks the name, inserts or updates
 * through the ContentResolver and rebuilds FinanceUtility's cached name and price arrays. Camera
 * and barcode-scanner results come back through onActivityResult, and the photo is decoded at the
 * view's measured size.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FinanceStuffEditor extends Activity {

	// photo request code.
	static final int REQ_TAKE_PHOTO = 0;
	// handler message: load the photo.
	static final int MSG_LOAD_DATA = 0;
	// stuff category.
	static final int CATEGORY_NONE = 0;
	/**
	 * Category codes stored in StuffUnit.mCategory; getUnitList filters by them so the display
	 * unit stays in the same kind of measure as the size unit.
	 */
	static final int CATEGORY_VOLUMN = 1;
	static final int CATEGORY_WEIGHT = 2;

	static final int CATEGORY_UNIT = 3;

	/**
	 * Log tag for every message this activity writes.
	 */
	static final String TAG = "FinanceStuffEditor";

	// record id be modified.
	static int mId = -1;
	// expense categories shown in the category spinner.
	List<HashMap<String, String>> mExpenseList;
	/**
	 * Set to true when the user confirms leaving without saving.
	 */
	boolean mExitWithoutUpdate = false;
	ContentResolver mCr;
	/**
	 * Fixed unit table built in onCreate; spinner entries refer to it by list index ("pos"), while
	 * the database stores StuffUnit.mId.
	 */
	ArrayList<StuffUnit> mUnitList;
	// saved display unit id waiting for the display spinner to be built; -1 means none.
	int mPendingDisplayUnit = -1;

	// directory where photos are stored.
	String mPhotoPath = "";
	// path of the current photo.
	String mCurrentPhotoPath = "";
	// photo path before the camera was started.
	String mPreviousPhotoPath = "";
	// display photo window height.
	int mCurrentPhotoH = 0;
	// display photo window width.
	int mCurrentPhotoW = 0;

	/**
	 * Stuff-list row whose "location" is shown and saved; -1 means the editor was not opened for a
	 * list entry, and the GPS row stays hidden.
	 */
	int mStuffListId  = -1;
	// GUI
	ImageView mIvStuffImage;
	ImageView mIvHistory;
	EditText mEtNote;
	EditText mEtName;
	EditText mEtBarcode;
	// price input.
	FinanceKeyboardEditText mEtPrice;
	// size input, in the selected unit.
	FinanceKeyboardEditText mEtUnit;
	
	// unit of the size, and unit the price is shown per.
	Spinner mSpinnerUnit;
	Spinner mSpinnerDisplayUnit;
	
	/**
	 * Shows price divided by size, converted to the unit chosen in mSpinnerDisplayUnit.
	 */
	TextView mTvUnitPrice;
	
	ImageView mIvBarcode;
	// Category spinner.
	Spinner mSpinnerCategory;
	
	TextView mTvGps;
	ImageView mIvGps;

	/**
	 * Runs setPic on the main thread when it gets MSG_LOAD_DATA.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_DATA:
				setPic();
				break;
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate!");
		setTheme(Finance_androidActivity.mThemeId);
		setContentView(R.layout.stuff_editor);
		// The action bar exists only from API 11, and is configured only when this activity is not
		// embedded in a parent activity.
		if (Build.VERSION.SDK_INT >= 11) {
			if (getParent() == null) {
				getActionBar().setDisplayShowTitleEnabled(false);
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}

		// Load variables.
		Bundle extras = getIntent().getExtras();
		// mId must be read before setupHistoryImage runs, because that method enables the history
		// icon only for an existing record.
		mId = -1;
		if (extras != null && extras.containsKey("id")) {
			mId = extras.getInt("id");
		}
		if (extras != null && extras.containsKey("stuff_list_id")) {
			mStuffListId = extras.getInt("stuff_list_id");
			Log.d(TAG, "mStuffListId=" + mStuffListId);
			LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutGps);
			ll.setVisibility(View.VISIBLE);
		}

		// Each StuffUnit's rate is its size in the base unit of its category, which has rate 1.0:
		// ml for volume, g for weight, one item for counts. So l is 1000 ml and dozen is 12 items.
		// The first argument is the id saved in the "unit" and "display_unit" columns.
		mUnitList = new ArrayList<StuffUnit>() {
			private static final long serialVersionUID = 1L;
			{
				add(new StuffUnit(1, CATEGORY_UNIT, 1.0, 1, getText(R.string.unit).toString()));
				add(new StuffUnit(2, CATEGORY_VOLUMN, 1.0, 2, getText(R.string.unit_ml).toString()));
				add(new StuffUnit(3, CATEGORY_VOLUMN, 1000.0, 2, getText(R.string.unit_l).toString()));
				add(new StuffUnit(4, CATEGORY_WEIGHT, 1.0, 4, getText(R.string.unit_g).toString()));
				add(new StuffUnit(5, CATEGORY_WEIGHT, 1000.0, 4, getText(R.string.unit_kg).toString()));
				add(new StuffUnit(6, CATEGORY_VOLUMN, 28.413, 2, getText(R.string.unit_oz_uk).toString()));
				add(new StuffUnit(7, CATEGORY_VOLUMN, 29.5735, 2, getText(R.string.unit_oz_us).toString()));
				add(new StuffUnit(8, CATEGORY_VOLUMN, 568.2612, 2, getText(R.string.unit_pt_uk).toString()));
				add(new StuffUnit(9, CATEGORY_VOLUMN, 473.1765, 2, getText(R.string.unit_pt_us).toString()));
				add(new StuffUnit(10, CATEGORY_VOLUMN, 4546.0918, 2, getText(R.string.unit_gallon_uk).toString()));
				add(new StuffUnit(11, CATEGORY_VOLUMN, 3785.4118, 2,
						getText(R.string.unit_gallon_us).toString()));
				add(new StuffUnit(12, CATEGORY_WEIGHT, 453.5924, 4, getText(R.string.unit_lbs).toString()));
				add(new StuffUnit(13, CATEGORY_WEIGHT, 28.3495, 4, getText(R.string.unit_oz_weight)
						.toString()));
				add(new StuffUnit(14, CATEGORY_UNIT, 12.0, 1, getText(R.string.unit_dozen).toString()));
				// Taiwan
				add(new StuffUnit(100, CATEGORY_WEIGHT, 37.5, 4, getText(R.string.unit_g_tw).toString()));
				add(new StuffUnit(101, CATEGORY_WEIGHT, 600.0, 4, getText(R.string.unit_kg_tw).toString()));
			}
		};

		mCr = getContentResolver();

		mEtBarcode = (EditText) findViewById(R.id.EditText09);

		// imageView7 is taken as mIvHistory here, before it is moved beside the price field below,
		// so its click listener goes with it.
		setupHistoryImage();
		setupStuffImage();
		setupBarcodeImage();
		setupCategorySpinner();

		
		mEtName = (EditText) findViewById(R.id.etName);
		mEtPrice = (FinanceKeyboardEditText) findViewById(R.id.editText2);
		// Directory where createImageFile places new photos.
		mPhotoPath = Environment.getExternalStorageDirectory() + "/kafinance//photo/";

		// Detaches the layout's icon views and re-attaches them inside the custom price field, as
		// its left and right decorations.
		View v = findViewById(R.id.imageView3);
		( (LinearLayout) v.getParent()).removeView(v);
		mEtPrice.addLeftView(v);

		v = findViewById(R.id.imageView7);
		( (LinearLayout) v.getParent()).removeView(v);
		mEtPrice.addRightView(v);
		
		mEtPrice.setHint(getText(R.string.string_amount).toString());
		
		// Any price edit refreshes the unit price at once.
		mEtPrice.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				updateUnitPrice();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		
		mEtUnit = (FinanceKeyboardEditText) findViewById(R.id.EditText08);
		
		v = findViewById(R.id.imageView4);
		( (LinearLayout) v.getParent()).removeView(v);
		mEtUnit.addLeftView(v);

		// spinner2 is the size-unit spinner; it is moved to the right of the size field before
		// setupUnitSpinner configures it.
		v = findViewById(R.id.spinner2);
		( (LinearLayout) v.getParent()).removeView(v);
		mEtUnit.addRightView(v);
		mEtUnit.setHint(getText(R.string.unit).toString());
		
		mEtUnit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				updateUnitPrice();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		
		// Must be looked up before setupUnitSpinner, whose selection listener rebuilds this
		// spinner.
		mSpinnerDisplayUnit = (Spinner) findViewById(R.id.spinner3);
		
		mTvUnitPrice = (TextView) findViewById(R.id.textView1);
		mEtNote = (EditText) findViewById(R.id.etNote);
		
		setupUnitSpinner();
		
		mTvGps = (TextView) findViewById(R.id.textView2);
		mIvGps = (ImageView) findViewById(R.id.imageView9);
		// Tapping the GPS icon writes "latitude,longitude" into mTvGps; it reaches the database
		// only when onBackPressed saves a stuff-list entry.
		mIvGps.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GPSTracker mGPS = new GPSTracker(FinanceStuffEditor.this);
				if(mGPS.canGetLocation ){  
					double mLat = mGPS.getLatitude();  
		            double mLong = mGPS.getLongitude();
		            mTvGps.setText(mLat + "," + mLong);
	            }else{  
	            	showToastLong(R.string.warn_cant_get_gps);
	            }
				
			}
		});
		
		// Runs last, because it selects items in spinners whose adapters were set up above.
		loadData();
	}// end of onCreate

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

	}

	/**
	 * Returns true when the name is blank or already used by another record. For a new record (mId
	 * -1), any row with the same trimmed name counts. When editing, a single match counts only if
	 * its first column is not mId. For example, editing record 7 with one match whose first column
	 * is 7 returns false.
	 */
	boolean checkDuplicateOrEmpty() {
		boolean ret = false;
		String name = mEtName.getText().toString();
		// Check empty.
		if (name == null || name.trim().equals("")) {
			return true;
		}
		// Queries with the trimmed name, so " Milk" and "Milk" clash.
		Cursor c = mCr.query(FinanceDatabase.URI_STUFF, null, "name=?", new String[] { name.trim() }, null);
		c.moveToFirst();
		if (mId == -1) {
			// Add item.
			if (c.getCount() == 0) {
				ret = false;
			}
			else {
				ret = true;
			}
		}
		else {
			// Modify item.
			if (c.getCount() > 1) {
				ret = true;
			}
			else if (c.getCount() == 1) {
				if (c.getInt(0) == mId) {
					ret = false;
				}
				else {
					ret = true;
				}
			}
			else if (c.getCount() == 0) {
				ret = false;
			}
		}
		c.close();
		return ret;
	}

	@Override
	public void onBackPressed() {
		// Blank or duplicate names are never written; the dialog lets the user stay and fix it or
		// leave and drop the edits.
		if (checkDuplicateOrEmpty() == true) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.input_empty_duplicate);
			builder.setMessage(getText(R.string.warn_result_not_save).toString()
					+ getText(R.string.confirm_leave).toString());
			builder.setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mExitWithoutUpdate = true;
					finish();
				}
			});
			builder.setNegativeButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.create();
			builder.show();
		}
		else {
			// The trimmed name is stored, the same one the duplicate check queries.
			ContentValues cv = new ContentValues();
			cv.put("name", mEtName.getText().toString().trim());
			cv.put("barcode", mEtBarcode.getText().toString());
			cv.put("price", mEtPrice.getLong());
			cv.put("size", mEtUnit.getLong());
			cv.put("unit", getSpinnerSelectedId(mSpinnerUnit));
			cv.put("display_unit", getSpinnerSelectedId(mSpinnerDisplayUnit));
			cv.put("note", mEtNote.getText().toString());
			cv.put("category", getSelection(mSpinnerCategory));
			cv.put("photo", mCurrentPhotoPath);
			
			
			// mId -1 means a new record, so the row is inserted; otherwise the existing row is
			// updated, and the stuff-list location is written only when a list entry was given.
			if (mId != -1) {
				mCr.update(FinanceDatabase.URI_STUFF, cv, "_id=" + mId, null);
				Log.d(TAG, "mStuffListid=" + mStuffListId);
				if (mStuffListId != -1) {
					Log.d(TAG, "mStuffListid=" + mStuffListId);
					cv = new ContentValues();
					cv.put("location", mTvGps.getText().toString());
					mCr.update(FinanceDatabase.URI_STUFFLIST, cv, "_id=" + mStuffListId, null);
				}
			}
			else {
				mCr.insert(FinanceDatabase.URI_STUFF, cv);
			}
			// Refreshes the app-wide name and price caches after the write, so later lookups see
			// the change.
			FinanceUtility.buildStuffNameArray(getApplicationContext());
			FinanceUtility.buildStuffPriceArray(getApplicationContext());
			super.onBackPressed();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	void setupHistoryImage() {
		mIvHistory = (ImageView) findViewById(R.id.imageView7);
		// History needs a saved record id, so it is disabled while adding.
		if (mId == -1) {
			mIvHistory.setEnabled(false);
		}
		else {
			mIvHistory.setEnabled(true);
		}

		mIvHistory.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent act = new Intent(FinanceStuffEditor.this, FinanceStuffHistory.class);
				act.putExtra("id", mId);
				startActivity(act);
			}
		});
	}

	// Obtain the id of selected spinner.
	int getSpinnerSelectedId(Spinner spinner) {
		int id = -1;
		HashMap<String, String> map = (HashMap<String, String>) spinner.getSelectedItem();
		if (map != null) {
			// "pos" is the index into mUnitList stored by getUnitList. The result is that unit's
			// database id, or -1 when nothing is selected.
			int pos = Integer.valueOf(map.get("pos"));
			id = mUnitList.get(pos).mId;
		}
		return id;
	}
	
	/**
	 * Builds spinner rows of name and mUnitList index. category -1 keeps every unit; otherwise
	 * only that category is kept, but "pos" still points into the full list. For example,
	 * CATEGORY_WEIGHT gives g, kg, lbs, oz and the two Taiwan units at pos 3, 4, 11, 12, 14 and
	 * 15.
	 */
	ArrayList<HashMap<String, String>> getUnitList(int category) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < mUnitList.size(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			StuffUnit unit = mUnitList.get(i);
			map.put("name", unit.mName);
			map.put("pos", i + "");
			if (category == -1 || unit.mCategory == category) {
				list.add(map);
			}
		}
		return list;
	}
	void setupUnitSpinner() {
		mSpinnerUnit = (Spinner) findViewById(R.id.spinner2);
		
		SimpleAdapter adapter = new SimpleAdapter(this, getUnitList(-1), R.layout.my_simple_spinner_item,
				new String[] { "name" }, new int[] { R.id.text1 });

		mSpinnerUnit.setAdapter(adapter);
		mSpinnerUnit.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			// Choosing a size unit rebuilds the display-unit spinner with units of the same
			// category only, and preselects the same unit, or the saved display unit when the
			// record is first loaded. Picking kg offers only weight units, with kg selected.
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				SimpleAdapter adapter = (SimpleAdapter) mSpinnerUnit.getAdapter();
				int pos = Integer.valueOf(((HashMap<String, String>) adapter.getItem(arg2)).get("pos"));
				int catId = mUnitList.get(pos).mCategory;
				int displayId = mUnitList.get(pos).mId;
				if (mPendingDisplayUnit != -1) {
					displayId = mPendingDisplayUnit;
					mPendingDisplayUnit = -1;
				}
				setupDisplayUnitSpinner(catId, displayId);
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}

	/**
	 * Finds the adapter row whose unit id equals selId and selects it; with no match, or no
	 * adapter yet, the selection is left as it was.
	 */
	void selectUnitSpinnerById(Spinner spinner, int selId) {
		SimpleAdapter adapter = (SimpleAdapter) spinner.getAdapter();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				int pos = Integer
						.valueOf(((HashMap<String, String>) adapter.getItem(i)).get("pos"));
				int id = mUnitList.get(pos).mId;
				if (id == selId) {
					spinner.setSelection(i);
					break;
				}
			}
		}
	}

	/**
	 * Replaces the adapter on each call, so the display spinner always matches the current size
	 * unit's category; every new display selection recomputes the unit price.
	 */
	void setupDisplayUnitSpinner(int category, int id) {
		
		SimpleAdapter adapter = new SimpleAdapter(this, getUnitList(category), R.layout.my_simple_spinner_item,
				new String[] { "name" }, new int[] { R.id.text1 });

		mSpinnerDisplayUnit.setAdapter(adapter);
		mSpinnerDisplayUnit.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				updateUnitPrice();
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		
		selectUnitSpinnerById(mSpinnerDisplayUnit, id);
		
	}

	/**
	 * Converts price per size-unit into price per display-unit through the base unit. Price 100,
	 * size 500 in ml (rate 1), displayed per l (rate 1000): 100 / 500 / 1 * 1000 = 200. A size of
	 * 0 shows 0.0 instead of dividing by zero.
	 */
	void updateUnitPrice() {
		double unitPrice = 0.0;
		double price = mEtPrice.getDouble();
		double unit = mEtUnit.getDouble();
		if (unit != 0.0) {
			unitPrice = ((price / unit) / getRate(mSpinnerUnit)) * getRate(mSpinnerDisplayUnit);
		}
		mTvUnitPrice.setText(unitPrice + "");
	}

	/**
	 * Rate of the selected unit, or 1 when the spinner has no selection, so the price stays
	 * unconverted.
	 */
	double getRate(Spinner spinner) {
		HashMap<String, String> map = (HashMap<String, String>) spinner.getSelectedItem();
		double d = 1;

		if (map != null) {
			int pos = Integer.valueOf(map.get("pos"));
			d = mUnitList.get(pos).mRate;
		}
		return d;
	}



	void setupBarcodeImage() {
		mIvBarcode = (ImageView) findViewById(R.id.imageView2);

		mIvBarcode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Launches the barcode scanner; its result comes back through onActivityResult.
				IntentIntegrator integrator = new IntentIntegrator(FinanceStuffEditor.this);
				integrator.initiateScan();
			}
		});
	}

	// Setup stuff category spinner.
	void setupCategorySpinner() {
		mSpinnerCategory = (Spinner) findViewById(R.id.spinner1);
		List<HashMap<String, String>> tmp = FinanceUtility.getCategoryList();
		mExpenseList = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < tmp.size(); i++) {
			HashMap<String, String> map = tmp.get(i);
			// Keeps only categories whose "income_expense" value is "1"; the rest never appear in
			// this spinner.
			if (map.get("income_expense").equals("1")) {
				mExpenseList.add(map);
			}
		}

		AnyPosFilterAdapter adapter = new AnyPosFilterAdapter(this, mExpenseList, R.layout.my_simple_spinner_item,
				new String[] { "name" }, new int[] { R.id.text1 });
		adapter.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);

		mSpinnerCategory.setAdapter(adapter);
	}

	// Returns the seq of the selected category, or -1 if nothing is selected.
	private int getSelection(Spinner spinner) {
		int selected = spinner.getSelectedItemPosition();
		if (selected < 0) {
			return -1;
		}
		else {
			SimpleAdapter adapter = (SimpleAdapter) spinner.getAdapter();
			return Integer.valueOf(( (HashMap<String, String>) adapter.getItem(selected))
					.get("seq"));
		}
	}

	/**
	 * Selects the row whose "seq" equals id; when none matches, it logs the miss and falls back to
	 * the first row.
	 */
	private void setSelection(int id, Spinner spinner) {
		SimpleAdapter adapter = (SimpleAdapter) spinner.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (Integer.valueOf(( (HashMap<String, String>) adapter.getItem(i)).get("seq")) == id) {
				spinner.setSelection(i);
				return;
			}

		}
		Log.e(TAG, "Can't match seq:" + id);
		spinner.setSelection(0);
	}

	// 從資料庫讀出整筆內容顯示在ＧＵＩ上
	void loadData() {
		// Update GUI data.
		Cursor c = mCr.query(FinanceDatabase.URI_STUFF, null, "_id=" + mId, null, null);
		// With no matching row (such as mId -1), all fields keep their defaults.
		if (c != null && c.moveToFirst()) {
			// Load image.
			mCurrentPhotoPath = c.getString(c.getColumnIndex("photo"));
			Log.d(TAG, "mCurrentPhotoPath:" + mCurrentPhotoPath);
			// At this point the image view has usually not been measured, so setPic only logs;
			// onWindowFocusChanged draws the photo later.
			setPic();

			// Load category.
			int catId = c.getInt(c.getColumnIndex("category"));
			setSelection(catId, mSpinnerCategory);
			// Load name.
			mEtName.setText(c.getString(c.getColumnIndex("name")));
			// load price.
			mEtPrice.setValue(c.getLong(c.getColumnIndex("price")));
			// load barcode
			mEtBarcode.setText(c.getString(c.getColumnIndex("barcode")));
			mEtNote.setText(c.getString(c.getColumnIndex("note")));
			mEtUnit.setValue(c.getLong(c.getColumnIndex("size")));
			// Size unit and display unit are restored by unit id, not by spinner position, because
			// the display spinner holds only one category.
			selectUnitSpinnerById(mSpinnerUnit,c.getInt(c.getColumnIndex("unit")));
			mPendingDisplayUnit = c.getInt(c.getColumnIndex("display_unit"));
			if (mStuffListId != -1) {
				Cursor cc = mCr.query(FinanceDatabase.URI_STUFFLIST, null, "_id=" + mStuffListId, null, null);
				if (cc != null && cc.moveToFirst()) {
					mTvGps.setText(cc.getString(cc.getColumnIndex("location")));					
				}
				cc.close();
			}
		}
		c.close();
	}

	// Setup stuff image and it will be clickable.
	void setupStuffImage() {
		mIvStuffImage = (ImageView) findViewById(R.id.imageView1);

		// Tap with no photo takes one; tap with a photo opens it in an external viewer, and a
		// failure to start one shows a toast.
		mIvStuffImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "W:" + v.getWidth() + " H:" + v.getHeight());
				if (mCurrentPhotoPath == null || mCurrentPhotoPath.equals("")) {
					takePicture();
				}
				else {
					try {
						File f = new File(mCurrentPhotoPath);
						Intent act = new Intent();
						act.setAction(Intent.ACTION_VIEW);
						act.setDataAndType(Uri.fromFile(f), "image/jpeg");
						startActivity(act);
					}
					catch (Exception e) {
						showToastLong(R.string.unable_open_file);
					}
				}
			}
		});
		// Long press retakes the photo, but only when one already exists; otherwise it does
		// nothing.
		mIvStuffImage.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (mCurrentPhotoPath == null || mCurrentPhotoPath.equals("")) {

				}
				else {
					takePicture();
				}
				return true;
			}
		});
	}

	void takePicture() {
		// The availability result is only logged; the capture intent is sent either way.
		if (isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE) == true) {
			Log.d(TAG, "available!!!");
		}
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// createImageFile sets mCurrentPhotoPath before the camera starts, so the path read when
		// the result comes back is this file. If creation fails, no camera is launched.
		mPreviousPhotoPath = mCurrentPhotoPath;
		File f = createImageFile();
		if (f != null) {
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
			startActivityForResult(takePictureIntent, REQ_TAKE_PHOTO);
		}
	}

	// Check the intent is available.
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one activity can handle the action.
		return list.size() > 0;
	}

	void showToastLong(int rid) {
		Toast.makeText(this, getText(rid).toString(), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult!");

		// 由ＢＡＲＣＯＤＥＳＣＡＮＮＥＲ回傳結果
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode,
				data);
		// The scanner parser returns null for results that are not its own, and only then is the
		// request code checked against the photo request.
		if (scanResult != null) {
			if (scanResult.getContents() != null) {
				mEtBarcode.setText(scanResult.getContents());
			}
		}
		else {
			switch (requestCode) {
			case REQ_TAKE_PHOTO:
				if (resultCode == RESULT_OK) {
					setPic();
					// The photo path is written right away only for an existing record; a new
					// record gets it when Back saves the row.
					if (mId != -1) {
						ContentValues cv = new ContentValues();
						cv.put("photo", mCurrentPhotoPath);
						mCr.update(FinanceDatabase.URI_STUFF, cv, "_id=" + mId, null);
					}
				}
				else {
					Log.e(TAG, "Take image failed!");
					mCurrentPhotoPath = mPreviousPhotoPath;
				}
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.d(TAG, "onWindowFocusChanged");
		// The view's size is known only once the window has focus; it is stored for setPic and the
		// picture is drawn then.
		mCurrentPhotoH = mIvStuffImage.getHeight();
		mCurrentPhotoW = mIvStuffImage.getWidth();
		setPic();
	}

	private void setPic() {
		Log.d(TAG, "load image form:" + mCurrentPhotoPath);
		if (mCurrentPhotoPath != null && !mCurrentPhotoPath.equals("")) {
			File f = new File(mCurrentPhotoPath);
			if (!f.exists()) {
				Log.e(TAG, mCurrentPhotoPath + " not existed!");
			}
			else {
				Log.d(TAG, "mIvStuffImage:" + mIvStuffImage.toString());

				// Get the dimensions of the bitmap
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				bmOptions.inJustDecodeBounds = true;
				// First pass reads only the image bounds, so no full bitmap is allocated.
				BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
				int photoW = bmOptions.outWidth;
				int photoH = bmOptions.outHeight;

				// Without a measured view size no scale can be found, so nothing is decoded.
				if (mCurrentPhotoH != 0 && mCurrentPhotoW != 0) {
					// Determine how much to scale down the image
					int scaleFactor = Math.max(photoW / mCurrentPhotoW, photoH / mCurrentPhotoH);
					// Decode the image file into a Bitmap sized to fill the
					// view
					bmOptions.inJustDecodeBounds = false;
					// The scale is the larger whole-number ratio of photo to view. A 2000x1500
					// photo in a 500x300 view gives max(4, 5) = 5, so a subsampled bitmap is
					// decoded instead of the full image.
					bmOptions.inSampleSize = scaleFactor;
					bmOptions.inPurgeable = true;

					Bitmap bitmap1 = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
					mIvStuffImage.setImageBitmap(bitmap1);
				}
				else {
					Log.e(TAG, "Error on size W:" + mCurrentPhotoW + " H:" + mCurrentPhotoH);
				}

			}
		}
	}

	private File createImageFile() {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// Name prefix is "ka" plus a yyyyMMdd_HHmmss timestamp and "_"; createTempFile appends
		// characters that keep the name unique inside mPhotoPath.
		String imageFileName = "ka" + timeStamp + "_";
		File dir = new File(mPhotoPath);
		File image = null;
		try {
			image = File.createTempFile(imageFileName, ".jpg", dir);
			// Records the new path at once; on failure a toast is shown, null is returned and the
			// previous path is kept.
			mCurrentPhotoPath = image.getAbsolutePath();
		}
		catch (Exception e) {
			showToastLong(R.string.create_file_fail);
		}
		return image;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The action-bar home button opens the calculator dialog instead of navigating up; every
		// menu item is reported as handled.
		case android.R.id.home :
			
			CalculatorDialog dialog = new CalculatorDialog(this);
			dialog.show();
			break;
		default :
			break;
		}
		return true;
	}
}
