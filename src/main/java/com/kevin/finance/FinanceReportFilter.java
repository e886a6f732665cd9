/*
 * Edits which accounts, transfer accounts, categories, classes and payees belong to a named report
 * filter. The choices are stored as rows of (name, type, idx) in the content-provider table picked
 * by the table index extra. onCreate builds five tabbed multi-choice lists. Each list's checks are
 * read from the filter table the first time its tab is shown, and mInitFilter records which tabs
 * have been read. onPause compares the checked items with the stored rows, inserting and deleting
 * rows to match, and for the plain report table it also saves the subcategory checkbox into the
 * report row's w3 column. Buttons clear, set or reload the current tab's checks.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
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
import java.util.List;
import java.util.Set;

public class FinanceReportFilter extends Activity {
	private static final String TAG = "FinanceReportFilter";
	/**
	 * Static, so every instance of this activity shares it; each onCreate overwrites it with the
	 * name from its own intent.
	 */
	private static String mReportName = null;

	public static final String EXTRAS_TABLE_INDEX = "report_table";
	public static final String EXTRAS_REPORT_NAME = "report_name";
	
	/**
	 * Indexed by TABLE_REPORT_FILTER and TABLE_PDF_REPORT_FILTER; getUri falls back to entry 0
	 * when the index is out of range.
	 */
	static final Uri [] URI_TABLE = {FinanceDatabase.URI_REPORT_FILTER, FinanceDatabase.URI_PDF_REPORT_FILTER};
	public static final int TABLE_REPORT_FILTER = 0;
	public static final int TABLE_PDF_REPORT_FILTER = 1;
	
	CheckBox mIncSubCategory;
	TabHost mTabHost;
	ListView mLvAccount;
	ListView mLvTransfer;
	ListView mLvCategory;
	ListView mLvClass;
	ListView mLvPayee;
	long mReportId;
	/**
	 * One flag per tab, in tab order (account, transfer, category, class, payee); true once that
	 * tab's checks have been loaded, which is also what allows onPause to save that tab.
	 */
	private boolean [] mInitFilter;
	int mReportTableIndex = TABLE_REPORT_FILTER;

	// Quotes the report name as an SQL string literal, doubling any single quotes
	static String quoteReportName (String name) {
		// A null name passes through String.valueOf and becomes the literal 'null'.
		return "'" + String.valueOf(name).replace("'", "''") + "'";
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// The theme must be set before setContentView so the inflated layout uses it.
		if (extras.containsKey("themeId")) {
			int themeId = extras.getInt("themeId");
			setTheme(themeId);
		} else {
			setTheme(Finance_androidActivity.mThemeId);
		}
		
		setContentView(R.layout.report_filter_layout);
		
		//Init action bar while using Android 3.0 or higher
		if(Build.VERSION.SDK_INT>=11){
			if(this.getParent()==null){
				getActionBar().setDisplayShowTitleEnabled(false);
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
		
		mInitFilter = new boolean [5];
		for (int i=0; i<mInitFilter.length; i++)
			mInitFilter[i] = false;
		
		mTabHost = (TabHost) this.findViewById(R.id.tabhost);
	    mTabHost.setup();
		
		Log.d(TAG, "FinanceReportFiilter onCreate()");
		
		if (extras.containsKey(EXTRAS_TABLE_INDEX))
			mReportTableIndex = extras.getInt(EXTRAS_TABLE_INDEX);
		
		mReportName = extras.getString(EXTRAS_REPORT_NAME);
		// Selection fragment shared by every filter query below; each query appends its own type
		// test.
		String report = "name= " + quoteReportName(mReportName);
		Cursor filter;
		SimpleAdapter adapter;
		
		if (extras.containsKey("_id"))
			mReportId = extras.getLong("_id");
		
		mIncSubCategory = (CheckBox) this.findViewById(R.id.checkBox1);
		// Only the plain report table has the w3 subcategory setting; for the PDF table the box is
		// forced on and hidden, so categories are always listed in full.
		if (mReportTableIndex == TABLE_REPORT_FILTER) {
			Cursor c = FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_REPORT, new String []{"w3"},
					"_id=" + mReportId, null, null);
			
			c.moveToFirst();
			// The box starts checked when w3 is 0; onPause writes the inverse mapping back.
			mIncSubCategory.setChecked(c.getInt(0)==0);
			
			// Toggling swaps the category list between all categories and top-level ones only,
			// then reloads the stored checks into the new adapter, so unsaved category edits are
			// dropped.
			mIncSubCategory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		        @Override
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        	String tmpReport = "name= " + quoteReportName(mReportName);
		        	SimpleAdapter adapter;
		        	if (isChecked == true) {
		        		adapter = new SimpleAdapter(FinanceReportFilter.this, FinanceUtility.getCategoryList(), 
							R.layout.simple_list_item_multiple_choice, new String[] {"name"}, new int [] {R.id.text1});
		        		
		        	} else {
						adapter = new SimpleAdapter(FinanceReportFilter.this, FinanceUtility.getTopCategoryList(), 
								R.layout.simple_list_item_multiple_choice, new String[] {"name"}, new int [] {R.id.text1});
		        	}
		        	mLvCategory.setAdapter(adapter);
		        	Cursor filter = FinanceReportFilter.this.getContentResolver().query(getUri(),
							null, tmpReport + " and type='category' ", null, null);
					if (isChecked == true) {
						setCheckState(FinanceUtility.getCategoryList(), filter, mLvCategory);
					} else {
						setCheckState(FinanceUtility.getTopCategoryList(), filter, mLvCategory);
					}
					filter.close();
		        }
		    });
		} else {
			mIncSubCategory.setChecked(true);
			mIncSubCategory.setVisibility(View.INVISIBLE);
		}

		mLvAccount = ((ListView)findViewById(R.id.list_account_filter));
		adapter = new SimpleAdapter(this, FinanceUtility.getAccountList(), R.layout.simple_list_item_multiple_choice, 
					new String[] {"name"}, new int [] {R.id.text1});
		mLvAccount.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mLvAccount.setAdapter(adapter);
		mTabHost.addTab(mTabHost.newTabSpec("tab_account").setIndicator(getText(R.string.string_account).toString()).setContent(R.id.linear_view_account));
		// The account tab is loaded here because the tab-change listener is only attached later,
		// so it never sees this first tab being shown.
		filter = this.getContentResolver().query(getUri(),
				null, report + " and type='account' ", null, null);
		setCheckState(FinanceUtility.getAccountList(), filter, mLvAccount);
		if (filter != null)
			filter.close();
		mInitFilter[0] = true;
		
		// The transfer tab reuses the account list as its source; its checks are read on its first
		// visit.
		adapter = new SimpleAdapter(this, FinanceUtility.getAccountList(), R.layout.simple_list_item_multiple_choice, 
				new String[] {"name"}, new int [] {R.id.text1});
		mLvTransfer = ((ListView)findViewById(R.id.list_transfer_filter));
		mLvTransfer.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mLvTransfer.setAdapter(adapter);
		mTabHost.addTab(mTabHost.newTabSpec("tab_transfer").setIndicator(getText(R.string.string_transfer)).setContent(R.id.linear_view_transfer));
		
		mLvCategory = ((ListView)findViewById(R.id.list_category_filter));
		mLvCategory.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// With the box unchecked, only top-level categories are listed, and getCheckState adds
		// their descendants when saving.
		if (mIncSubCategory.isChecked() == true) {
			adapter = new SimpleAdapter(this, FinanceUtility.getCategoryList(), R.layout.simple_list_item_multiple_choice, 
					new String[] {"name"}, new int [] {R.id.text1});
		} else {
			adapter = new SimpleAdapter(this, FinanceUtility.getTopCategoryList(), R.layout.simple_list_item_multiple_choice, 
					new String[] {"name"}, new int [] {R.id.text1});
		}
		mLvCategory.setAdapter(adapter);
		mTabHost.addTab(mTabHost.newTabSpec("tab_category").setIndicator(getText(R.string.string_category)).setContent(R.id.linear_view_category));
		
		mLvClass = ((ListView)findViewById(R.id.list_class_filter));
		adapter = new SimpleAdapter(this, FinanceUtility.getClassList(), R.layout.simple_list_item_multiple_choice, 
				new String[] {"name"}, new int [] {R.id.text1});
		mLvClass.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mLvClass.setAdapter(adapter);
		mTabHost.addTab(mTabHost.newTabSpec("tab_class").setIndicator(getText(R.string.string_class)).setContent(R.id.linear_view_class));
		
		mLvPayee = ((ListView)findViewById(R.id.list_payee_filter));
		adapter = new SimpleAdapter(this, FinanceUtility.getPayeeList(), R.layout.simple_list_item_multiple_choice, 
				new String[] {"name"}, new int [] {R.id.text1});
		mLvPayee.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mLvPayee.setAdapter(adapter);
		mTabHost.addTab(mTabHost.newTabSpec("tab_payee").setIndicator(getText(R.string.string_payee)).setContent(R.id.linear_view_payee));
		
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			Cursor filter;
			// Built once, when the listener is created, from the report name current at that
			// point.
			String report = "name= " + quoteReportName(mReportName);
			
			@Override
			public void onTabChanged(String arg0) {
				Log.d(TAG, "tab changed to:" + arg0);
				// Each branch runs once per tab; after the flag is set, switching back keeps
				// whatever the user has checked.
				if (arg0.equals("tab_account") && mInitFilter[0] == false) {
					filter = FinanceReportFilter.this.getContentResolver().query(getUri(),
							null, report + " and type='account' ", null, null);
					setCheckState(FinanceUtility.getAccountList(), filter, mLvAccount);
					if (filter != null)
						filter.close();
					mInitFilter[0] = true;
				} else if (arg0.equals("tab_transfer") && mInitFilter[1] == false) {
					filter = FinanceReportFilter.this.getContentResolver().query(getUri(),
							null, report + " and type='transfer' ", null, null);
					setCheckState(FinanceUtility.getAccountList(), filter, mLvTransfer);
					if (filter != null)
						filter.close();
					mInitFilter[1] = true;
				} else if (arg0.equals("tab_category") && mInitFilter[2] == false) {
					filter = FinanceReportFilter.this.getContentResolver().query(getUri(),
							null, report + " and type='category' ", null, null);
					if (mIncSubCategory.isChecked() == true) {
						setCheckState(FinanceUtility.getCategoryList(), filter, mLvCategory);
					} else {
						setCheckState(FinanceUtility.getTopCategoryList(), filter, mLvCategory);
					}
					if (filter != null)
						filter.close();
					mInitFilter[2] = true;
				} else if (arg0.equals("tab_class") && mInitFilter[3] == false) {
					filter = FinanceReportFilter.this.getContentResolver().query(getUri(),
							null, report + " and type='class' ", null, null);
					setCheckState(FinanceUtility.getClassList(), filter, mLvClass);
					if (filter != null)
						filter.close();
					mInitFilter[3] = true;
				} else if (arg0.equals("tab_payee") && mInitFilter[4] == false) {
					filter = FinanceReportFilter.this.getContentResolver().query(getUri(),
							null, report + " and type='payee' ", null, null);
					setCheckState(FinanceUtility.getPayeeList(), filter, mLvPayee);
					if (filter != null)
						filter.close();
					mInitFilter[4] = true;
				}
			}
		});
		
		// The tab order set by addTab above gives the indices 0 to 4 that the button handlers
		// switch on.
		mTabHost.setCurrentTab(0);
		
		Button btn = (Button) findViewById(R.id.btnAllClear);
		btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ListView lv = null;
				
				// Case numbers follow the order in which the tabs were added in onCreate.
				switch (mTabHost.getCurrentTab()) {
				case 0:
					lv = mLvAccount;
					break;
				case 1:
					lv = mLvTransfer;
					break;
				case 2:
					lv = mLvCategory;
					break;
				case 3:
					lv = mLvClass;
					break;
				case 4:
					lv = mLvPayee;
					break;
				}
				for (int i=0; i<lv.getCount(); i++) {
					lv.setItemChecked(i, false);
				}
			}
		});
		
		btn = (Button) findViewById(R.id.btnAllSet);
		btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ListView lv = null;
				
				switch (mTabHost.getCurrentTab()) {
				case 0:
					lv = mLvAccount;
					break;
				case 1:
					lv = mLvTransfer;
					break;
				case 2:
					lv = mLvCategory;
					break;
				case 3:
					lv = mLvClass;
					break;
				case 4:
					lv = mLvPayee;
					break;
				}
				for (int i=0; i<lv.getCount(); i++) {
					lv.setItemChecked(i, true);
				}
			}
		});
		
		btn = (Button) findViewById(R.id.btnReset);
		btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Reloads the current tab's checks from the stored rows, discarding edits made
				// since then.
				List<HashMap<String, String>> list = null;
				ListView lv = null;
				String report = "name= " + quoteReportName(mReportName);
				
				String type = "";
				switch (mTabHost.getCurrentTab()) {
				case 0:
					lv = mLvAccount;
					// The quotes are part of the value because it is appended directly after
					// "type=".
					type = "'account'";
					list = FinanceUtility.getAccountList();
					break;
				case 1:
					lv = mLvTransfer;
					type = "'transfer'";
					list = FinanceUtility.getAccountList();
					break;
				case 2:
					lv = mLvCategory;
					type = "'category'";
					list = mIncSubCategory.isChecked() ? FinanceUtility.getCategoryList() : FinanceUtility.getTopCategoryList();
					break;
				case 3:
					lv = mLvClass;
					type = "'class'";
					list = FinanceUtility.getClassList();
					break;
				case 4:
					lv = mLvPayee;
					type = "'payee'";
					list = FinanceUtility.getPayeeList();
					break;
				default:
					Log.e(TAG, "Unknown tab!");
					break;
				}
				Cursor c = FinanceReportFilter.this.getContentResolver().query(getUri(),
						null, report + " and type=" + type, null, null);
				setCheckState(list, c, lv);
				c.close();
			}
		});
		
		
	}

	/**
	 * Clears every check, then, for each stored row, checks every list position whose seq equals
	 * the row's idx. Positions line up only when list is the same source the adapter was built
	 * from. For example, a row with idx 7 checks the position whose map has seq "7".
	 */
	private void setCheckState (List<HashMap<String, String>> list, Cursor filter, ListView lv) {
		for (int i=0; i<lv.getCount(); i++) {
			lv.setItemChecked(i, false);
		}
		
		// With no cursor or no rows, the method returns after clearing, so nothing stays
		// checked.
		if (filter == null || filter.moveToFirst() == false)
			return;
		
		// Walks all rows; the isLast test ends the loop after processing the final row.
		while (filter.getCount() > 0) {
			int idx = filter.getInt(filter.getColumnIndex("idx"));
			for (int i=0; i<list.size(); i++) {
				HashMap<String, String> map = list.get(i);
				int f_idx = Integer.valueOf(map.get("seq"));
				if (f_idx == idx) {
					lv.setItemChecked(i, true);
				}
			}
			if (filter.isLast() == true)
				break;
			filter.moveToNext();
		}
	}
	
	/**
	 * Recursively appends the seq of every descendant of the category with this seq. A child is
	 * matched by comparing its parent_idx with the idx looked up for seq. For example, if seq 3
	 * maps to idx 10, children whose parent_idx is 10 (say seq 4 and 5) are added, followed by
	 * their own children.
	 */
	void addSubCategory (int seq, List<Integer> listNum, List<HashMap<String, String>> catList) {
		int catIdx = FinanceUtility.getCategoryIdxBySeq(seq);
		for (int i=0; i<catList.size(); i++) {
			HashMap<String, String> map = catList.get(i);
			int idx = Integer.valueOf(map.get("idx"));
			int parentIdx = Integer.valueOf(map.get("parent_idx"));
			int lseq = Integer.valueOf(map.get("seq"));
			if (parentIdx == catIdx) {
				listNum.add(lseq);
				addSubCategory(lseq, listNum, catList);
			}
		}
	}
	
	/**
	 * Returns the seq values of the checked rows; these are what the filter table stores in its
	 * idx column.
	 */
	private List<Integer> getCheckState (ListView lv) {
		List<Integer> list = new ArrayList<Integer>();
		SimpleAdapter adapter = (SimpleAdapter)lv.getAdapter();
		
		for (int i=0; i<adapter.getCount(); i++) {
			if (lv.isItemChecked(i) == true) {
				HashMap<String, String> map = (HashMap<String, String>)adapter.getItem(i);
				int seq = Integer.valueOf(map.get("seq"));
				list.add(seq);
				// With subcategories hidden, a checked top category also selects all of its
				// descendants, so the saved filter covers the whole subtree.
				if (lv == mLvCategory && mIncSubCategory.isChecked() == false) {
					addSubCategory (seq, list, FinanceUtility.getCategoryList());
				}
			}
		}
		
		return list;
	}
	
	Uri getUri () {
		// An out-of-range table index, such as 5 or -1, yields the plain report-filter URI.
		Uri uri = URI_TABLE[TABLE_REPORT_FILTER];
		
		if (mReportTableIndex < URI_TABLE.length && mReportTableIndex >= 0) {
			uri = URI_TABLE[mReportTableIndex];
		}
		
		return uri;
	}
	
	/**
	 * Makes the stored rows for this report and type match the checked items by inserting and
	 * deleting only the differences, leaving unchanged rows in place.
	 */
	private void updateDatabase (ListView lv, String type) {
		List<Integer> list = getCheckState(lv);
		Log.d(TAG, "Type:" + type);
		Log.d(TAG, "Size:" + list.size());
		Set<Integer> s = new HashSet<Integer> ();
		Cursor c = this.getContentResolver().query(getUri(), null, "name = " + quoteReportName(mReportName) + " and " + 
					"type='" + type + "'", null, null);
		Log.d(TAG, "cursor count:" + c.getCount());
		c.moveToFirst();
		// Collects every idx except the last row's; the last one is added separately below, and
		// only when there are rows.
		while (c.isLast() == false && c.getCount() > 0) {
			s.add(c.getInt(c.getColumnIndex("idx")));
			c.moveToNext();
		}
		if (c.getCount() > 0)
			s.add(c.getInt(c.getColumnIndex("idx")));
		c.close();
		
		// Inserts a row for each checked seq that is not stored yet.
		for (int i : list) {
			if (s.contains(Integer.valueOf(i)) == false) {
				ContentValues cv = new ContentValues ();
				cv.put("name", mReportName);
				cv.put("type", type);
				cv.put("idx", i);
				
				this.getContentResolver().insert(getUri(), cv);
				Log.d (TAG, mReportName + " Insert:" + i);
			}
		}
		
		// Deletes each stored idx that is no longer checked.
		for (int i : s) {
			if (list.contains(Integer.valueOf(i)) == false) {
				ContentValues cv = new ContentValues ();
				cv.put("name", mReportName);
				cv.put("type", type);
				cv.put("idx", i);
				this.getContentResolver().delete(getUri(), "name = " + quoteReportName(mReportName) + " and " + 
						"type ='" + type + "' and idx =" + i, null);
				Log.d (TAG, mReportName + " Delete:" + i);
			}
		}
	}
	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		// Only tabs whose checks were loaded are saved, so an unvisited tab's empty list never
		// erases its stored rows.
		if (mInitFilter[0]) {
			updateDatabase(mLvAccount, "account");
		}
		if (mInitFilter[1]) {
			updateDatabase(mLvTransfer, "transfer");
		}
		if (mInitFilter[2]) {
			updateDatabase(mLvCategory, "category");
		}
		if (mInitFilter[3]) {
			updateDatabase(mLvClass, "class");
		}
		if (mInitFilter[4]) {
			updateDatabase(mLvPayee, "payee");
		}
		
		ContentValues cv = new ContentValues();
		
		if (mReportTableIndex == TABLE_REPORT_FILTER) {
			// Checked (all categories shown) is stored as 0 and unchecked as 1, which matches how
			// onCreate reads w3.
			cv.put("w3", mIncSubCategory.isChecked() ? 0 : 1);
			
			this.getContentResolver().update(FinanceDatabase.URI_REPORT, cv, "_id=" + mReportId, null);
		}
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
		switch (item.getItemId()) {	
		// The home/up button opens a CalculatorDialog instead of navigating; every item is
		// reported as handled because the method always returns true.
		case android.R.id.home:
			CalculatorDialog dialog = new CalculatorDialog(this);
			
			dialog.show();
			break;
		}
		
		return true;
	}
}
