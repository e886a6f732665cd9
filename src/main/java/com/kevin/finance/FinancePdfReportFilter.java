/*
 * Lets the user pick which accounts, transfer accounts, categories, classes and payees a saved
 * report includes, showing each group as a multiple-choice list in its own tab. Each list's checks
 * are loaded from the report-filter rows stored under the report's name, and each row holds a list
 * entry's "seq" value in its idx column. A tab's checks are loaded the first time that tab is
 * shown, and the flags in mInitFilter record which tabs are loaded. In onPause, each loaded tab is
 * compared with its stored rows, and rows are inserted or deleted to match. The sub-category
 * checkbox is saved to the report's w3 column at the same time.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FinancePdfReportFilter extends Activity {

	private static final String TAG = "FinancePdfReportFilter";
	ListView mLvAccount;
	ListView mLvTransfer;
	ListView mLvCategory;
	ListView mLvClass;
	ListView mLvPayee;
	/**
	 * One flag per tab, in the order the tabs are added: account, transfer, category, class,
	 * payee. onPause writes back only the flagged tabs, so a tab that was never shown, whose list
	 * is still all unchecked, does not delete that tab's stored rows.
	 */
	private boolean []mInitFilter;
	/**
	 * When checked, the category tab lists every category, including sub categories. When
	 * unchecked, it lists only top-level categories, and getCheckState adds each checked
	 * category's descendants when saving. The report's w3 column stores the opposite value: 0
	 * means checked.
	 */
	CheckBox mIncSubCategory;
	/**
	 * Static, and used as the "name" value that matches filter rows, while the report row itself
	 * is found by mReportId.
	 */
	private static String mReportName = null;
	long mReportId;

	TabHost mTabHost;

	/**
	 * Clears every check, then for each cursor row checks each list position whose "seq" equals
	 * the row's idx. The list must be the one backing the view so that positions line up. For
	 * example, a row with idx 4 against list seqs [1, 4, 9] checks position 1. An empty cursor
	 * only clears.
	 */
	private void setCheckState(List<HashMap<String, String>> list,
			Cursor filter,
			ListView view) {
		filter.moveToFirst();
		for (int i = 0; i < view.getCount(); i++) {
			view.setItemChecked(i, false);
		}
		while (filter.getCount() > 0) {
			int idx = filter.getInt(filter.getColumnIndex("idx"));
			for (int j = 0; j < list.size(); j++) {
				int f_idx = Integer.valueOf(list.get(j).get("seq"));
				if (f_idx == idx) {
					view.setItemChecked(j, true);
				}
			}
			// Stopping at the last row before moveToNext ends the loop after that row has been
			// handled.
			if (filter.isLast()) {
				break;
			}
			filter.moveToNext();
		}

	}

	/**
	 * Turns seq into a category idx, then appends the seq of every entry whose parent_idx is that
	 * idx and recurses on it, so the whole subtree is added depth first. For example, seq 2 maps
	 * to idx 10; children with parent_idx 10 and seqs 4 and 6 are added, and each of them adds its
	 * own children in turn.
	 */
	void addSubCategory(int seq, List<Integer> list, List<HashMap<String, String>> catList) {
		int catIdx = FinanceUtility.getCategoryIdxBySeq(seq);
		for (int i = 0; i < catList.size(); i ++) {
			HashMap<String, String> map = catList.get(i);
			int idx = Integer.valueOf(map.get("idx"));
			int parentIdx = Integer.valueOf(map.get("parent_idx"));
			int lseq = Integer.valueOf(map.get("seq"));
			
			if (parentIdx == catIdx) {					
				list.add(lseq);
				addSubCategory(lseq, list, catList);
				
			}
		}		
		
	}
	
	/**
	 * Returns the seq of each checked row, in list order. Only the category view, and only when it
	 * shows top-level categories, expands each checked entry to its descendants.
	 */
	private List<Integer> getCheckState(ListView view) {
		List<Integer> list = new ArrayList<Integer>();			
		SimpleAdapter adapter = (SimpleAdapter) view.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			HashMap<String, String> map;
			if (view.isItemChecked(i)) {
				map = (HashMap<String, String>)adapter.getItem(i);
				int seq = Integer.valueOf(map.get("seq"));
				
				list.add(seq);
				if ((view == mLvCategory) && !mIncSubCategory.isChecked()) {
					addSubCategory(seq, list, FinanceUtility.getCategoryList());
				}					
			}
		}		
		return list;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extras must be present and must hold report_name and _id. themeId is optional and
		// has to be applied before setContentView.
		Bundle bundle = this.getIntent().getExtras();

		if (bundle.containsKey("themeId")) {
			setTheme(bundle.getInt("themeId"));
		}

		setContentView(R.layout.report_filter_layout);
		
		// Action bar calls exist only on API 11 and later. They are skipped when this activity is
		// embedded in a parent activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	if ( getParent() == null ) {
	    		getActionBar().setDisplayShowTitleEnabled(false);
	    		getActionBar().setDisplayHomeAsUpEnabled(true);
	    	}
		}
		
		mInitFilter = new boolean[5];

		for (int i = 0; i < mInitFilter.length; i++) {
			mInitFilter[i] = false;
		}
		
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		mTabHost.setup();

		Log.d(TAG, "FinanceReportFiilter onCreate()");

        mReportName = bundle.getString("report_name");
		mReportId = bundle.getLong("_id");
		final String report = "name= ?";

		mIncSubCategory = (CheckBox)findViewById(R.id.checkBox1); 
		
		// w3 is 0 when sub categories are listed
		Cursor c = FinanceUtility.myManagedQuery(this, 
				FinanceDatabase.URI_REPORT, 
				new String []{"w3"}, 
				"_id=" + mReportId, null, null);
		// The report row is expected to exist. Its w3 value decides the checkbox state, which in
		// turn decides which category list is built below.
		c.moveToFirst();
		
		mIncSubCategory.setChecked(c.getInt(0) == 0);
		// Switches the category adapter between the full and the top-level list, then reloads
		// checks from the stored category rows. Checks not yet saved on the category tab are
		// replaced by the saved state.
		mIncSubCategory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				final String report = "name= ?";
				SimpleAdapter adapter;
				if (isChecked) {
					adapter = new SimpleAdapter(
							FinancePdfReportFilter.this, 
							FinanceUtility.getCategoryList(),
							R.layout.simple_list_item_multiple_choice, 
							new String[]{"name"},
							new int[] {R.id.text1});
				} else {
					adapter = new SimpleAdapter(
							FinancePdfReportFilter.this, 
							FinanceUtility.getTopCategoryList(),
							R.layout.simple_list_item_multiple_choice, 
							new String[]{"name"},
							new int[] {R.id.text1});				
				}
				mLvCategory.setAdapter(adapter);
				Cursor c = FinanceUtility.myManagedQuery(FinancePdfReportFilter.this, 
						FinanceDatabase.URI_REPORT_FILTER, 
						null, 
						report + " and type='category' ", new String[]{mReportName}, null);
				if (isChecked) {
					setCheckState(FinanceUtility.getCategoryList(), c, mLvCategory);
				} else {
					setCheckState(FinanceUtility.getTopCategoryList(), c, mLvCategory);
				}
			}
		});
		
		// account filter tab
		mLvAccount = (ListView) findViewById(R.id.list_account_filter);
		
		SimpleAdapter adapter = new SimpleAdapter(
				this, 
				FinanceUtility.getAccountList(),
				R.layout.simple_list_item_multiple_choice, 
				new String[]{"name"},
				new int[] {R.id.text1});

		mLvAccount.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mLvAccount.setAdapter(adapter);
		mTabHost.addTab(mTabHost.newTabSpec("tab_account").setIndicator(
				getText(R.string.string_account).toString()).setContent(
				R.id.linear_view_account));
		
		// The account tab is shown first, so it is loaded now and flagged. The other tabs wait for
		// the tab-change listener.
		Cursor filter = FinanceUtility.myManagedQuery(this, 
				FinanceDatabase.URI_REPORT_FILTER, 
				null, 
				report + " and type='account' ", new String[]{mReportName}, null);
		setCheckState(FinanceUtility.getAccountList(), filter, mLvAccount);
		
		mInitFilter[0] = true;

		// transfer filter tab
		adapter = new SimpleAdapter(
				this, 
				FinanceUtility.getAccountList(),
				R.layout.simple_list_item_multiple_choice, 
				new String[]{"name"},
				new int[] {R.id.text1});
		
		mLvTransfer = (ListView) findViewById(R.id.list_transfer_filter);

		mLvTransfer.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mLvTransfer.setAdapter(adapter);
		mTabHost.addTab(mTabHost.newTabSpec("tab_transfer").setIndicator(
				getText(R.string.string_transfer)).setContent(
				R.id.linear_view_transfer));

		// category filter tab		
		mLvCategory = (ListView) findViewById(R.id.list_category_filter);
		mLvCategory.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// The checkbox was set from w3 above, so this picks the same list that onCheckedChanged
		// would choose.
		if (this.mIncSubCategory.isChecked()) {
			adapter = new SimpleAdapter(
					this, 
					FinanceUtility.getCategoryList(),
					R.layout.simple_list_item_multiple_choice, 
					new String[]{"name"},
					new int[] {R.id.text1});		
		} else {
			adapter = new SimpleAdapter(
					this, 
					FinanceUtility.getTopCategoryList(),
					R.layout.simple_list_item_multiple_choice, 
					new String[]{"name"},
					new int[] {R.id.text1});			
		}
		mLvCategory.setAdapter(adapter);
		
		mTabHost.addTab(mTabHost.newTabSpec("tab_category") 
				.setIndicator(getText(R.string.string_category))
				.setContent(R.id.linear_view_category));

		// class filter tab
		mLvClass = (ListView) findViewById(R.id.list_class_filter);
		adapter = new SimpleAdapter(
				this, 
				FinanceUtility.getClassList(),
				R.layout.simple_list_item_multiple_choice, 
				new String[]{"name"},
				new int[] {R.id.text1});
		mLvClass.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mLvClass.setAdapter(adapter);
		
		mTabHost.addTab(mTabHost.newTabSpec("tab_class") 
				.setIndicator(getText(R.string.string_class))
				.setContent(R.id.linear_view_class));

		// payee filter tab
		mLvPayee = (ListView) findViewById(R.id.list_payee_filter);		
		adapter = new SimpleAdapter(
				this, 
				FinanceUtility.getPayeeList(),
				R.layout.simple_list_item_multiple_choice, 
				new String[]{"name"},
				new int[] {R.id.text1});
		mLvPayee.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mLvPayee.setAdapter(adapter);
		
		mTabHost.addTab(mTabHost.newTabSpec("tab_payee") 
				.setIndicator(getText(R.string.string_payee))
				.setContent(R.id.linear_view_payee));

		
		// Each branch loads a tab's stored checks at most once, guarded by its mInitFilter flag.
		// Coming back to a tab keeps the user's unsaved checks instead of reloading them.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			final String report = "name= ?";  
			Cursor filter;
			
			@Override
			public void onTabChanged(String arg0) {
				Log.d(TAG, "tab changed to:" + arg0);
				if (arg0.equals("tab_account") && mInitFilter[0] != true) {					
					filter = FinanceUtility.myManagedQuery(FinancePdfReportFilter.this, 
							FinanceDatabase.URI_REPORT_FILTER, 
							null, 
							report + " and type='account' ", new String[]{mReportName}, null);
					setCheckState(FinanceUtility.getAccountList(), filter, mLvAccount);
					mInitFilter[0] = true;					
				}
				else if (arg0.equals("tab_transfer") && mInitFilter[1] != true) {
					filter = FinanceUtility.myManagedQuery(FinancePdfReportFilter.this, 
							FinanceDatabase.URI_REPORT_FILTER, 
							null, 
							report + " and type='transfer' ", new String[]{mReportName}, null);
					setCheckState(FinanceUtility.getAccountList(), filter, mLvTransfer);
					mInitFilter[1] = true;
				}
				else if (arg0.equals("tab_category") && mInitFilter[2] != true) {
					filter = FinanceUtility.myManagedQuery(FinancePdfReportFilter.this, 
							FinanceDatabase.URI_REPORT_FILTER, 
							null, 
							report + " and type='category' ", new String[]{mReportName}, null);
					if (mIncSubCategory.isChecked()) {
						setCheckState(FinanceUtility.getCategoryList(), filter, mLvCategory);						
					} else {
						setCheckState(FinanceUtility.getTopCategoryList(), filter, mLvCategory);						
					}
					mInitFilter[2] = true;
				} else if (arg0.equals("tab_class") && mInitFilter[3] != true) {
					filter = FinanceUtility.myManagedQuery(FinancePdfReportFilter.this, 
							FinanceDatabase.URI_REPORT_FILTER, 
							null, 
							report + " and type='class' ", new String[]{mReportName}, null);
					setCheckState(FinanceUtility.getClassList(), filter, mLvClass);
					mInitFilter[3] = true;
				} else if (arg0.equals("tab_payee") && mInitFilter[4] != true) {
					filter = FinanceUtility.myManagedQuery(FinancePdfReportFilter.this, 
							FinanceDatabase.URI_REPORT_FILTER, 
							null, 
							report + " and type='payee' ", new String[]{mReportName}, null);
					setCheckState(FinanceUtility.getPayeeList(), filter, mLvPayee);
					mInitFilter[4] = true;
				}
			}
		});
		
		mTabHost.setCurrentTab(0);
		
		Button btn = (Button) findViewById(R.id.btnAllClear);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ListView lv = null;
				// Tab indexes follow the order in which addTab was called in onCreate.
				switch (mTabHost.getCurrentTab()) {
				case 0: // account
					lv = mLvAccount;
					break;
				case 1: // transfer
					lv = mLvTransfer;
					break;
				case 2: // category
					lv = mLvCategory;
					break;
				case 3: // class
					lv = mLvClass;
					break;
				case 4: // payee
					lv = mLvPayee;
					break;
				}
				// Unchecks every row of the current tab's list. It does not touch the database;
				// the change is saved in onPause.
				for (int i = 0; i < lv.getCount(); i++) {
					lv.setItemChecked(i, false);
				}
				
			}});

		Button btn1 = (Button) findViewById(R.id.btnAllSet);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ListView lv = null;
				switch (mTabHost.getCurrentTab()) {
				case 0: // account
					lv = mLvAccount;
					break;
				case 1: // transfer
					lv = mLvTransfer;
					break;
				case 2: // category
					lv = mLvCategory;
					break;
				case 3: // class
					lv = mLvClass;
					break;
				case 4: // payee
					lv = mLvPayee;
					break;
				}
				// Checks every row of the current tab's list. If that list is top-level categories
				// with the sub-category box unchecked, saving will also add all of their
				// descendants.
				for (int i = 0; i < lv.getCount(); i++) {
					lv.setItemChecked(i, true);
				}	
			}});

		Button btn2 = (Button) findViewById(R.id.btnReset);
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Discards unsaved changes on the current tab by reloading its checks from the
				// stored rows for its type.
				List<HashMap<String, String>> list = null;
				ListView lv = null;
				String type = "";
				final String query = "name= ?";
				switch (mTabHost.getCurrentTab()) {
				case 0: // account
					lv = mLvAccount;
					type = "'account'";
					list = FinanceUtility.getAccountList();
					break;
				case 1: // transfer
					lv = mLvTransfer;
					type = "'transfer'";
					list = FinanceUtility.getAccountList();
					break;
				case 2: // category
					lv = mLvCategory;
					type = "'category'";
					// The list matches the one the sub-category checkbox selects for the view.
					list = mIncSubCategory.isChecked() ? FinanceUtility.getCategoryList()
							: FinanceUtility.getTopCategoryList();
					break;
				case 3: // class
					lv = mLvClass;
					type = "'class'";
					list = FinanceUtility.getClassList();
					break;
				case 4: // payee
					lv = mLvPayee;
					type = "'payee'";
					list = FinanceUtility.getPayeeList();
					break;
				default:
					Log.e(TAG, "Unknown tab!");
				}
				
				Cursor c = FinanceUtility.myManagedQuery(FinancePdfReportFilter.this, 
						FinanceDatabase.URI_REPORT_FILTER, 
						null, 
						query + " and type=" + type, new String[]{mReportName}, null);
				
				setCheckState(list, c, lv);
			}});

	}

	/**
	 * Makes the stored rows for this report and type match the view's current checks. It reads the
	 * stored idx values into a set, inserts each checked seq that is missing, and deletes each
	 * stored value that is no longer checked. For example, stored {3, 5} with checked [5, 7]
	 * inserts 7 and deletes 3.
	 */
	private void updateDatabase(ListView lv, final String type) {
		List<Integer> filter = getCheckState(lv);
		int res;

		Log.d(TAG, "Type:" + type);
		Log.d(TAG, "Size:" + filter.size());

		Iterator<Integer> itr;

		Set<Integer> s = new HashSet<Integer>();

		Cursor c = FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_REPORT_FILTER, 
				null, "name = ? and type= ?", new String[]{mReportName, type}, null);

		Log.d(TAG, "cursor count:" + c.getCount());
		

		// The loop adds every row except the last, and the following check adds the last one. With
		// no rows, moveToFirst fails, getCount is 0, and nothing is added.
		c.moveToFirst();
		while (!c.isLast() && (c.getCount() > 0)) {
			s.add(c.getInt(c.getColumnIndex("idx")));
			c.moveToNext();
		}
		if (c.getCount() > 0) {
			s.add(c.getInt(c.getColumnIndex("idx")));
		}
					
		itr = filter.iterator();
		while (itr.hasNext()) {
			res = (int) itr.next();
			// The set lookup prevents inserting a duplicate row for a value that is already
			// stored.
			if (!s.contains(res)) {
				ContentValues cv = new ContentValues();
				cv.put("name", mReportName);
				cv.put("type", type);
				cv.put("idx", res);
				getContentResolver().insert(FinanceDatabase.URI_REPORT_FILTER, cv);
				Log.d(TAG, mReportName + " " + "Insert:" + res);
			}
		}
		
		itr = s.iterator();
		while (itr.hasNext()) {
			res = (int) itr.next();
			// filter is a List, so each contains call scans it. Values are compared as boxed
			// Integers.
			if (!filter.contains(res)) {
				ContentValues cv = new ContentValues();
				cv.put("name", mReportName);
				cv.put("type", type);
				cv.put("idx", res);
				getContentResolver().delete(FinanceDatabase.URI_REPORT_FILTER, 
						"name = ? and type = ? and idx =" + res, new String[]{mReportName, type});
				Log.d(TAG, mReportName + " " +"Delete:" + res);
			}
		}		
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		// Only tabs whose checks were loaded are written back. Checks never loaded would otherwise
		// delete every stored row of that type.
		if (mInitFilter[0] == true) {
			updateDatabase(mLvAccount, "account");
		}
		if (mInitFilter[1] == true) {
			updateDatabase(mLvTransfer, "transfer");
		}
		if (mInitFilter[2] == true) {
			updateDatabase(mLvCategory, "category");
		}
		if (mInitFilter[3] == true) {
			updateDatabase(mLvClass, "class");
		}
		if (mInitFilter[4] == true) {
			updateDatabase(mLvPayee, "payee");
		}

		ContentValues cv = new ContentValues();
		// Saves the checkbox inverted, matching the read in onCreate: checked becomes 0.
		cv.put("w3", mIncSubCategory.isChecked()?0:1);
		getContentResolver().update(FinanceDatabase.URI_REPORT, 
				cv, 
				"_id=" + mReportId, 
				null);
		
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button opens a CalculatorDialog. Every menu item is reported as handled,
		// because true is always returned.
		switch (item.getItemId()) {
		case android.R.id.home: {
			CalculatorDialog dialog = new CalculatorDialog(this);
			dialog.show();
			break;
		}
		}
		return true;
	}
		
}
