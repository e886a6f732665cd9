/*
 * Shows one shopping list and lets the user add items by typing, speech, barcode scan or picking
 * from the stuff table, reorder them by dragging, tick them as bought, and post the ticked ones to
 * the register. Posting is either one register entry per item or one entry with split lines. Rows
 * flow from the stuff-list table into mList, one string map per row, in updateList. The adapter's
 * listeners edit those maps in place, and saveListToDatabase writes them back before every reload
 * and on pause. Reloads, total recalculation and register saves all go through mHandler messages,
 * and the budget caches built in onCreate must exist before the first updateList.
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
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every row is a HashMap of strings, so numeric fields such as qty, checked, stuff_id and
 * register_id are parsed with Integer.valueOf wherever they are read.
 */
public class FinanceStuffList extends Activity {	
	private DragSortListView mListView;	
	EditText mEtName;
	ImageView mIvAddStuff;	
	Button mBtnSingle;
	Button mBtnSplit;
	ImageView mIvMicrophone;
	ImageView mIvBarcode;
	ImageView mIvDatabase;
	
	/**
	 * The popup currently shown for a row; each action handler dismisses it through its window
	 * field.
	 */
	QuickActions qa = null;	
	/**
	 * Rows of the current list, keyed id, name, qty, checked ("0"/"1"), stuff_id, pos, amount
	 * (unit price), register_id ("-1" until posted), location, budget and used. updateList
	 * replaces this list wholesale, so a row map held elsewhere goes stale after a reload.
	 */
	ArrayList<HashMap<String, String>> mList;
	MyAdapter mAdapter;
	ContentResolver mCr;
	/**
	 * Names of the other shopping lists in ascending _id order; the move dialog maps the picked
	 * index back by re-running the same query.
	 */
	String[] mShopList;
	/**
	 * Row under the last click or long click, always set together with mSelectPos.
	 */
	HashMap<String, String> mCurrentItem;	
	/**
	 * Position of the row whose amount or quantity field last gained focus.
	 */
	int mAmountSelectionPos = -1;
	/**
	 * The shopping list's _id from the "id" extra; without the extra it stays -1 and the queries
	 * select shop_list_id=-1.
	 */
	int mId = -1;
	int mSelectPos = -1;	
	/**
	 * -2 means "not chosen": if any of the three is -2, both save buttons open the settings dialog
	 * instead of saving directly.
	 */
	int mAccount = -2;
	int mPayee = -2;
	int mClass = -2;		
	/**
	 * Set by whichever save button was pressed last, and read by saveToRegister only when the
	 * queued message is handled.
	 */
	int mSaveMode = MODE_INDIVIDUAL;	
	
	/**
	 * Maps stuff _id to its category and to its count, reloaded from the stuff table by
	 * buildStuffArray on every updateList.
	 */
	SparseIntArray mStuffCategoryArray = null;
	SparseIntArray mStuffCountArray = null;
	
	/**
	 * Maps a budgeted category, or a sub-category covered by its budget, to the string of category
	 * ids whose spending counts against that budget.
	 */
	SparseArray<String> mCategoryBudgetList;
	/**
	 * Maps a category to the category that owns its budget; a category with its own budget maps to
	 * itself.
	 */
	SparseIntArray mCategoryBudgetParent;
	SparseIntArray mBudgetType;
	/**
	 * Location of this shopping list, copied into every stuff-list row this screen inserts.
	 */
	String mLocation = "";				
			
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {		
        super.onCreate(savedInstanceState);
        // The theme must be applied before setContentView, or the inflated views would not use it.
        setTheme(Finance_androidActivity.mThemeId);
        setContentView(R.layout.stuff_item_list);  
        // The action bar exists only from API 11, and it is configured only when this activity is
        // not embedded in a parent activity.
        if (Build.VERSION.SDK_INT >= 11 && getParent() == null) { 
        	getActionBar().setDisplayShowTitleEnabled(false);	            	  	  	         
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mCr = getContentResolver();
        Bundle bundle = getIntent().getExtras();
        // Loads the list's default account, payee and class; if no row matches, they stay -2 and
        // saving will ask through the dialog.
        if (bundle.containsKey("id")) {
        	mId = bundle.getInt("id");
        	Cursor c = mCr.query(FinanceDatabase.URI_SHOPLIST, null, 
        			"_id=" + mId, null, null);
        	if (c != null && c.moveToFirst()) {
        		mAccount = c.getInt(c.getColumnIndex("account"));
        		mPayee = c.getInt(c.getColumnIndex("payee"));
        		mClass = c.getInt(c.getColumnIndex("class"));
        		mLocation = c.getString(c.getColumnIndex("location"));
        	}      	     
        	Log.d(TAG, "mLocation:" + mLocation);
        	c.close();
        }
        // Both caches must be built before setupListView, because its updateList call reads them
        // in insertBudgetInfo.
        buildStuffArray();  
        buildCategoryBudgetList(); // build categoryBudget list
        
        // The total labels and the register bar must be found before setupListView, because
        // updateList ends with updateAmount writing to them.
        mLlRegister = (LinearLayout) findViewById(R.id.linearLayoutRegister);
        mEtName = (EditText) findViewById(R.id.editText1);
        mTvTotal = (TextView) findViewById(R.id.tvTotal);
        mTvRemain = (TextView) findViewById(R.id.tvRemains);
        mTvBought = (TextView) findViewById(R.id.tvBought);
        setupAddButton();  
        setupBtnSingle();
        setupBtnSplit();
        setupListView();
        setupSpeechButton();
        setupBarcodeButton();
        setupDatabaseButton();
	}
	
	/**
	 * Builds the budget lookups from every budget row. When w2 is 3, each sub-category returned by
	 * getSubCategory is mapped to the same id string and to the budget's category. For example, a
	 * budget on 5 with subs 7 and 9 gives keys 5, 7 and 9, all sharing one string and all with
	 * parent 5. A later budget row that covers the same category replaces the earlier entry,
	 * because put overwrites.
	 */
	void buildCategoryBudgetList() {
		mCategoryBudgetParent = new SparseIntArray();
		mCategoryBudgetList = new SparseArray<String>();
    	mBudgetType = new SparseIntArray();
		Cursor c = mCr.query(FinanceDatabase.URI_BUDGET, null, null, null, null);
		for (int i = 0; c != null && i < c.getCount(); i++) {
			c.moveToPosition(i);
			int catId = c.getInt(c.getColumnIndex("category_id"));
			int incSub = c.getInt(c.getColumnIndex("w2"));
			String catList = "" + catId;
			mBudgetType.put(catId, c.getInt(c.getColumnIndex("w4")) - 1);
			mCategoryBudgetParent.put(catId, catId);			
			if (incSub == 3) { // including sub-categories
				ArrayList<Integer> array = new ArrayList<Integer>();
				catList += FinanceUtility.getSubCategory(catId, array);
				mCategoryBudgetList.put(catId, catList);	
					
				// Sub-categories share the parent's id string, so a purchase in sub-category 7 is
				// measured against the whole group's spending.
				for (int j = 0; j < array.size(); j++) {
					mCategoryBudgetList.put(array.get(j), catList);
					mCategoryBudgetParent.put(array.get(j), catId);	
				}
			} else {				
				mCategoryBudgetList.put(catId, catList);				
			}			
		}
		c.close();
	}
	
	/**
	 * Save modes chosen by the two register buttons.
	 */
	static final int MODE_INDIVIDUAL = 0;
	static final int MODE_SPLIT = 1;
	
	static final String TAG = "FinanceStuffList";
	static final int RESULT_SPEECH_RECOGNITION = 1;
		
	/**
	 * Handler message codes; the first two are debounced by sendUpdateMessage and
	 * sendCalculateAmountMessage.
	 */
	static final int MSG_DATA_SET_CHANGED = 0;
	static final int MSG_CALCULATE_AMOUNT = 1;
	static final int MSG_SAVE_REGISTER = 2;	
			
	/**
	 * Returns one more than the largest seq in the register, or -1 when the query gives no row.
	 */
	int getNextRegisterSeq() {
		int seq = -1;
		Cursor c = mCr.query(FinanceDatabase.URI_REGISTER, 
				new String[] { "max(seq)" },
				null,
				null,
				null);
		if (c != null && c.moveToFirst()) {
			seq = c.getInt(0) + 1;
		}
		if (c != null) {
			c.close();
		}
		return seq;
	}
	
	/**
	 * For each checked row whose register_id is still "-1", inserts one register entry and one
	 * stuff-history row. The new register _id is written back into the row so that a second press
	 * never posts it again. Consecutive seq values are used, starting from getNextRegisterSeq.
	 */
	void saveIndividualRegister(int account, int payee, int cls) {
		Log.d(TAG, "saveIndividualRegister");				
		int seq = getNextRegisterSeq(); // get next seq	
		// One timestamp is shared by every register and history row written in this save.
		long time = new Date().getTime();
		for (int i = 0; i < mList.size(); i++) {
			HashMap<String, String> map = mList.get(i);
			if (map.get("checked").equals("0")) // unchecked 
				continue;			
			
			if (map.get("register_id").equals("-1")) { // not save yet
				int stuffId = Integer.valueOf(map.get("stuff_id"));
				int qty = Integer.valueOf(map.get("qty"));
				ContentValues c1 = new ContentValues();
				
				c1.put("to_account", account);
				c1.put("from_account", -1);
				c1.put("time", time);
				c1.put("class_id", cls);
				c1.put("payee_idx", payee);			
				// Purchases are stored as negative amounts, and the -1L makes the product a long;
				// a unit price of 250 with qty 3 gives -750.
				c1.put("amount", FinanceUtility.getStuffPrice(getApplicationContext(), stuffId) * -1L * qty);
				c1.put("note", FinanceUtility.getStuffName(getApplicationContext(), stuffId));
				c1.put("category_id", mStuffCategoryArray.get(stuffId));			
				c1.put("seq", seq++);			
				c1.put("w6", 0);
				Uri uri = mCr.insert(FinanceDatabase.URI_REGISTER, c1);
				// The inserted row's _id is the last path segment of the URI the provider returns.
				int registerId = Integer.valueOf(uri.getLastPathSegment());
				map.put("register_id", "" + registerId);
				ContentValues c2 = new ContentValues();
				c2.put("stuff_id", stuffId);
				c2.put("time", time);
				c2.put("price", FinanceUtility.getStuffPrice(getApplicationContext(), stuffId));
				c2.put("location", map.get("location"));
				mCr.insert(FinanceDatabase.URI_STUFF_HISTORY, c2);
				FinanceRegisterView.requestRequery();
			}
		}
	}
	
	/**
	 * Posts all checked, unposted rows as one register entry plus one split row per item. Each
	 * split row is linked to the entry through register_seq equal to the entry's seq. The entry's
	 * amount is the negated sum of price times qty: rows of 100×2 and 300×1 give -500. Its note is
	 * the item names joined with no separator.
	 */
	void saveSplitRegister(int account, int payee, int cls) {
		Log.d(TAG, "saveSplitRegister");
		int seq = getNextRegisterSeq(); // get next seq
		long price = 0;
		String note = "";
		long time = new Date().getTime();
		ArrayList<Integer> postedRowIndexes = new ArrayList<Integer>();
		// Insert split entries and stuff history to database
		for (int i = 0; i < mList.size(); i++) {
			// Rows already posted or not ticked are skipped, so they are left out of the total and
			// of the split lines.
			HashMap<String, String> map = mList.get(i);
			if (map.get("checked").equals("0")) // unchecked
				continue;

			if (map.get("register_id").equals("-1")) { // not save yet
				int stuffId = Integer.valueOf(map.get("stuff_id"));
				int qty = Integer.valueOf(map.get("qty"));
				price += FinanceUtility.getStuffPrice(getApplicationContext(), stuffId) * -1L
						* qty;
				note += FinanceUtility.getStuffName(getApplicationContext(), stuffId);
				// Holds the row index in mList, not the stuff id, so the new register _id can be
				// written back into those rows afterwards.
				postedRowIndexes.add(i);

				ContentValues c1 = new ContentValues();
				// Each split line carries the item's negated price times qty and its own category;
				// the parent entry gets category -1 below.
				c1.put("amount", FinanceUtility.getStuffPrice(getApplicationContext(), stuffId) * -1L * qty);
				c1.put("category_id", mStuffCategoryArray.get(stuffId));
				c1.put("class_id", cls);
				c1.put("from_account", -1);
				c1.put("description", FinanceUtility.getStuffName(getApplicationContext(), stuffId));
				c1.put("register_seq", seq);
				mCr.insert(FinanceDatabase.URI_SPLIT, c1);

				ContentValues c2 = new ContentValues();
				c2.put("stuff_id", stuffId);
				c2.put("time", time);
				c2.put("price", FinanceUtility.getStuffPrice(getApplicationContext(), stuffId));
				c2.put("location", map.get("location"));
				mCr.insert(FinanceDatabase.URI_STUFF_HISTORY, c2);
			}
		}

		// When no new row qualifies, nothing is inserted, so pressing the button again does
		// nothing.
		if (postedRowIndexes.size() > 0) {
			ContentValues cv = new ContentValues();
			cv.put("to_account", account);
			cv.put("from_account", -1);
			cv.put("time", new Date().getTime());
			cv.put("class_id", cls);
			cv.put("payee_idx", payee);
			cv.put("amount", price);
			cv.put("note", note);
			cv.put("category_id", "-1");
			// w6 holds the number of split lines, whereas individual entries store 0 there.
			cv.put("w6", postedRowIndexes.size());
			cv.put("seq", seq);
			Uri uri = mCr.insert(FinanceDatabase.URI_REGISTER, cv);
			int registerId = Integer.valueOf(uri.getLastPathSegment());
			// Set register ID in mList
			for (int i = 0; i < postedRowIndexes.size(); i++) {
				// Every row of the group gets the same register _id, which is what lets undo
				// restore the whole group at once.
				HashMap<String, String> map = mList.get(postedRowIndexes.get(i));
				map.put("register_id", "" + registerId);				
			}
			FinanceRegisterView.requestRequery();	
		}
	}
	
	/**
	 * Runs from mHandler. notifyDataSetChanged reaches MyDataSetObserver, which calls
	 * updateAmount; that hides the register bar once no checked row is left unposted.
	 */
	void saveToRegister(int account, int payee, int cls) {		
		if (mSaveMode == MODE_INDIVIDUAL) {						
			saveIndividualRegister(account, payee, cls);
		} else if (mSaveMode == MODE_SPLIT) {
			saveSplitRegister(account, payee, cls);			
		}
		mAdapter.notifyDataSetChanged();	
	}	
	
	void setupBtnSingle() {
		mBtnSingle = (Button) findViewById(R.id.button1);
		mBtnSingle.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {				
				// The mode must be set before the message is sent or the dialog is shown, because
				// saveToRegister reads it only when the message is handled.
				mSaveMode = MODE_INDIVIDUAL;
				// The dialog starts with the known values; its OK posts the same MSG_SAVE_REGISTER
				// message through DialogOkListener.
				if (mAccount == -2 || mPayee == -2 || mClass == -2) {
					FinanceStuffSettingDialog dialog = 
							new FinanceStuffSettingDialog(
									FinanceStuffList.this, 
									mAccount, 
									mPayee,
									mClass,
									new DialogOkListener());
					dialog.show();					
				} else {		
					Message msg = new Message();
					msg.what = MSG_SAVE_REGISTER;
					msg.arg1 = mAccount;
					msg.arg2 = mPayee;
					// Message has only two int arguments, so the class id travels in the data
					// Bundle.
					Bundle data = new Bundle();
					data.putInt("class", mClass);
					msg.setData(data);
					mHandler.sendMessage(msg);					
				}				
			}
		});		
	}
	
	void setupBtnSplit() {
		mBtnSplit = (Button) findViewById(R.id.button2);
		mBtnSplit.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Same flow as the single button, but the queued save will build one split entry.
				mSaveMode = MODE_SPLIT;				
				if (mAccount == -2 || mPayee == -2 || mClass == -2) {
					FinanceStuffSettingDialog dialog = 
							new FinanceStuffSettingDialog(
									FinanceStuffList.this, 
									mAccount, 
									mPayee,
									mClass,
									new DialogOkListener());
					dialog.show();					
				} else {	
					Message msg = new Message();
					msg.what = MSG_SAVE_REGISTER;
					msg.arg1 = mAccount;
					msg.arg2 = mPayee;
					Bundle data = new Bundle();
					data.putInt("class", mClass);
					msg.setData(data);
					mHandler.sendMessage(msg);
				}
			}
		});
	}
			
	/**
	 * Opens a filterable drop-down of all stuff names. Picking one adds the item by name, so it
	 * goes through the same checks as a typed name.
	 */
	void setupDatabaseButton() {
		mIvDatabase = (ImageView) findViewById(R.id.imageView4);
		mIvDatabase.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				ArrayList<HashMap<String, String>> list = FinanceUtility.getStuffList(FinanceStuffList.this);
				final AnyPosFilterAdapter adapter = new AnyPosFilterAdapter(FinanceStuffList.this,
	                    list,
	                    R.layout.my_simple_dropdown_list_item,
	                    new String[] {"name"},
	                    new int[] {R.id.text1});	
				
				DropDownAdapter dAdapter = new DropDownAdapter(adapter);
				SpinnerDialog dialog = new SpinnerDialog(FinanceStuffList.this, -1, dAdapter,
						new DialogInterface.OnClickListener() {								
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The item is read from the filtering adapter, so `which` refers
								// to the position in the filtered list.
								HashMap<String, String> m = (HashMap<String, String>) adapter.getItem(which);
								if (m != null) {
									Log.d(TAG, "Database click at " + which);
									int sid = Integer.valueOf(m.get("_id"));
									String name = FinanceUtility.getStuffName(getApplicationContext(), sid);
									insertNewStuffToList(name);
									dialog.dismiss();									
								}
							}
				});
				dialog.show();
			}
		});
	}
	
	void setupBarcodeButton() {
		mIvBarcode = (ImageView)findViewById(R.id.imageView2);
		mIvBarcode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Barcode button click!");				
				// Starts the barcode scanner; its result comes back in onActivityResult.
				IntentIntegrator integrator = new IntentIntegrator(FinanceStuffList.this);
				integrator.initiateScan();
			}
		});
	}
	
	void setupSpeechButton() {
		mIvMicrophone = (ImageView) findViewById(R.id.imageView3);
        mIvMicrophone.setOnClickListener(new View.OnClickListener() {      
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Send intent!");
    	        // Web-search language model with a prompt; the result arrives in onActivityResult
    	        // under RESULT_SPEECH_RECOGNITION.
    	        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    	        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
    	                RecognizerIntent.ACTION_WEB_SEARCH);
    	        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Start Speech");
    	        startActivityForResult(intent, RESULT_SPEECH_RECOGNITION);
			}
        });        
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The scan result is tried first; it is non-null only for the scanner's own request, so
		// the speech branch handles everything else.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (scanResult != null) {
			TextView view = (TextView) findViewById(R.id.text_about_me);			
			String barcode = scanResult.getContents();			
			if (barcode == null)
				return;
			// Finds the stuff row with this barcode. Column 0 is its _id, which is used to refuse
			// an item already in the list.
			Cursor c = mCr.query(FinanceDatabase.URI_STUFF, null, 
					"barcode=?", new String[] { String.valueOf(barcode) }, null);	
			if (c.moveToFirst() && c.getCount() > 0) {				
				String name = c.getString(c.getColumnIndex("name"));
				if (!checkExistInStuffList(c.getInt(0))) {
					insertNewStuffToList(name);	
				} else {
					showToastLong(R.string.item_exist);
				}
			} else {	
				showToastLong(R.string.no_match_barcode);
			}
			c.close();
		} else if (requestCode == RESULT_SPEECH_RECOGNITION && resultCode == RESULT_OK) {
			// Only the first recognition hypothesis goes into the name field; the user still has
			// to press add.
			ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			//every possible text is returned here, but I need only one
			String firstMatch = thingsYouSaid.get(0);
			mEtName.setText(firstMatch);
		}
	}
	
	/**
	 * Writes every row back, with pos set to its current index so that the drag order persists.
	 * Rows with id -1 are inserted and all others updated by _id. A row whose numbers fail to
	 * parse is logged and skipped, and the remaining rows are still saved.
	 */
	void saveListToDatabase() {
		for (int i = 0; mList != null && i < mList.size(); i++) {
			ContentValues cv = new ContentValues();
			HashMap<String, String> map = mList.get(i);
			try {
				int id = Integer.valueOf(map.get("id"));		
				cv.put("shop_list_id", mId);
				cv.put("stuff_id", Integer.valueOf(map.get("stuff_id")));
				cv.put("qty", Integer.valueOf(map.get("qty")));
				cv.put("pos", i);
				cv.put("checked", Integer.valueOf(map.get("checked")));
				cv.put("register_id", Integer.valueOf(map.get("register_id")));
				// Location is written only when the map has the key, so an existing stored
				// location is otherwise left unchanged.
				if (map.containsKey("location")) {
					Log.d(TAG, "save location:" + map.get("location"));
					cv.put("location", map.get("location"));	
				}
				if (id == -1) {
					mCr.insert(FinanceDatabase.URI_STUFFLIST, cv);					
				} else {
					mCr.update(FinanceDatabase.URI_STUFFLIST, cv, "_id=" + id, null);					
				}
			} catch (Exception e) {
				Log.e(TAG, "error at :" + i + " which " + e.toString());
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Clearing after the save makes the save step of onResume's updateList a no-op, so changes
		// made to the stored rows while paused are not overwritten by stale in-memory rows.
		saveListToDatabase();
		mList.clear();
		mAdapter.notifyDataSetInvalidated();
	}
	
	/**
	 * Returns the _id in column 0 of the first stuff row whose name matches exactly, or -1 if
	 * there is none.
	 */
	int checkStuffName(String name) {
		int id = -1;
		Cursor c = mCr.query(FinanceDatabase.URI_STUFF,
				null,
				"name=?",
				new String[] { name },
				null);
		if (c.moveToFirst() && c.getCount() > 0) {
			// the stuff name exist!
			id = c.getInt(0);
		}
		c.close();
		return id;
	}
	
	/**
	 * Exact, case-sensitive match on the display name of rows already in the list.
	 */
	boolean checkExistInStuffList(String name) {
		boolean flag = false;
		for (int i = 0; i < mList.size(); i++) {
			HashMap<String, String> map = mList.get(i);
			String s = map.get("name");
			if (s.equals(name)) {
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	/**
	 * Same check by stuff id, used by the barcode path.
	 */
	boolean checkExistInStuffList(int stuffId) {
		boolean flag = false;
		for (int i = 0; i < mList.size(); i++) {
			HashMap<String, String> map = mList.get(i);
			int id = Integer.valueOf(map.get("stuff_id"));
			if (id == stuffId) {
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	void setupAddButton() {
		mIvAddStuff = (ImageView) findViewById(R.id.imageView1);
		mIvAddStuff.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String name = mEtName.getText().toString().trim();
				insertNewStuffToList(name);		
				mEtName.setText("");
			}
		});
	}
	
	/**
	 * An empty name shows a toast and adds nothing. An unknown name first creates a stuff row with
	 * price 0 and rebuilds the name and price caches so that the reload can see it. A known name
	 * already in the list is refused. Otherwise a new unticked, unposted row with qty 1 is
	 * inserted, and the debounced reload picks it up.
	 */
	void insertNewStuffToList(String name) {
		if (name.equals("")) {
			showToastLong(R.string.input_empty_duplicate);
		} else {			
			int id = checkStuffName(name);
			if (id < 0) {
				// Insert new Stuff
				id = insertNewStuff(name);
    			FinanceUtility.buildStuffNameArray(getApplicationContext());
    			FinanceUtility.buildStuffPriceArray(getApplicationContext());
    			
			} else if (checkExistInStuffList(name)) { // prevent duplicate item
				showToastLong(R.string.item_exist);
				return;
			}
			ContentValues cv = new ContentValues();
			cv.put("shop_list_id", mId);
			cv.put("stuff_id", id);
			cv.put("qty", 1);
			cv.put("pos", 0);
			cv.put("checked", 0);	
			cv.put("register_id", -1);
			if (mLocation != null) {
				cv.put("location", mLocation);
			}
			// The row goes straight to the table, not into mList; it appears only after the reload
			// triggered below.
			mCr.insert(FinanceDatabase.URI_STUFFLIST, cv);
			sendUpdateMessage();
		}
	}
	
	/**
	 * Creates a stuff row with price 0 and category -1, and returns its new _id from the returned
	 * URI, or -1 if reading the id throws.
	 */
	int insertNewStuff(String name) {		
		int i = -1;
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("price", 0);
		cv.put("category", -1);
		cv.put("unit", 1);
		cv.put("display_unit", 1);
		cv.put("count", 0);
		cv.put("size", 1);
		Uri uri = mCr.insert(FinanceDatabase.URI_STUFF, cv);
		try {
			i = Integer.valueOf(uri.getLastPathSegment());
		} catch (Exception e) {			
		}
		return i; 
	}
	
	@Override
	public void onDestroy() { 	
		super.onDestroy();
	}
	
	void showToastLong(int rid) {		
		Toast.makeText(this, getText(rid).toString(), Toast.LENGTH_LONG)
		.show();
	}
	
	/**
	 * While dragging, the floating row is a fresh view from the adapter with its handle shown as
	 * selected; the move and destroy callbacks do nothing.
	 */
	private class MyFloatViewManger implements DragSortListView.FloatViewManager {

		@Override
		public View onCreateFloatView(int position) {
			
			View v = mAdapter.getView(position, null, mListView);
			ImageView iv = (ImageView) v.findViewById(R.id.drag_handle);
			if (iv != null) {
				iv.setSelected(true);
			}
			return v;
		}

		@Override
		public void onDragFloatView(View floatView, Point location, Point touch) {			
			
		}

		@Override
		public void onDestroyFloatView(View floatView) {
			
		}		
	}
	
	/**
	 * Dragging starts on touch-down on the drag_handle view, and MyDragListener reorders mList on
	 * drop. Click behaviour follows getLongClickShowMenu at setup time. When it is true, a click
	 * opens FinanceStuffEditor for the row and a long click shows the quick actions. Otherwise a
	 * click shows the quick actions and no long-click listener is set.
	 */
	void setupListView() {
		mListView = (DragSortListView) findViewById(R.id.listView1);		
		DragSortController controller = new DragSortController(mListView);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setDragInitMode(DragSortController.ON_DOWN);
		mListView.setFloatViewManager(new MyFloatViewManger());
		mListView.setOnTouchListener(controller);
		mListView.setDragEnabled(true);
		mListView.setDropListener(new MyDragListener());
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				mSelectPos = arg2;
				mCurrentItem = mList.get(mSelectPos);
				Log.d(TAG, "item clicked!");
				if (FinanceUtility.getLongClickShowMenu()) {
					Intent act = new Intent(FinanceStuffList.this, FinanceStuffEditor.class);
					// Passes the stuff _id as "id" and the stuff-list row _id as "stuff_list_id".
					act.putExtra("id", getStuffId(arg2));
					act.putExtra("stuff_list_id",  getListId(mSelectPos));
					startActivity(act);				
				} else {
					showQuickAction(arg1);
				}	
			}			
		});
		
		if (FinanceUtility.getLongClickShowMenu()) {
			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					mSelectPos = arg2;
					mCurrentItem = mList.get(mSelectPos);				
					showQuickAction(arg1);
					return true;
				}
			});
		}
		// First load of the rows; it needs mListView and the total views already set up.
		updateList();
	}	
	
	/**
	 * Returns the row's stuff_id, or -1 for a position outside mList.
	 */
	int getStuffId(int pos) {
		int id = -1;
		if (pos >= 0 && mList != null && pos < mList.size()) {
			HashMap<String, String> map = mList.get(pos);
			id = Integer.valueOf(map.get("stuff_id"));
		}
		return id;
	}
	
	/**
	 * Returns the row's stuff-list _id, or -1 for a position outside mList.
	 */
	int getListId(int pos) {
		int id = -1;
		if (pos >= 0 && mList != null && pos < mList.size()) {
			HashMap<String, String> map = mList.get(pos);
			id = Integer.valueOf(map.get("id"));
		}
		return id;
	}
	
	/**
	 * Builds a popup anchored at the clicked row with view, move and delete actions. An undo
	 * action is added only when the row is already posted. Every handler works on mSelectPos,
	 * which was set by the click that opened the popup.
	 */
	void showQuickAction(View v) {
		qa = new QuickActions(v);
		String[] item = getResources().getStringArray(R.array.report_view_dialog);
		
		ActionItem view = new ActionItem();		
		view.setTitle(item[0]);
		view.setIcon(getResources().getDrawable(R.drawable.book_open_bookmark_sticker));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				qa.window.dismiss();	
				Intent act = new Intent(FinanceStuffList.this, FinanceStuffEditor.class);
				act.putExtra("id", getStuffId(mSelectPos));
				act.putExtra("stuff_list_id", getListId(mSelectPos));
				startActivity(act);				
			}
		});
		
		ActionItem move = new ActionItem();		
		move.setTitle(getText(R.string.move).toString());
		move.setIcon(getResources().getDrawable(R.drawable.documents_sticker));
		move.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Lists every other shopping list; if there is none, a toast is shown instead.
				qa.window.dismiss();
				Cursor c = mCr.query(FinanceDatabase.URI_SHOPLIST, 
						null, "_id<>" + mId, null, "_id asc");
				c.moveToFirst();
				if (c.getCount() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(FinanceStuffList.this);
					mShopList = getShopList(c);
					builder.setItems(mShopList, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Cursor c = mCr.query(FinanceDatabase.URI_SHOPLIST, 
									null, "_id<>" + mId, null, "_id asc");
							// Re-runs the same query in the same _id order, so `which` picks the
							// list that was shown at that index.
							c.moveToPosition(which);
							int shopListId = c.getInt(0);
							c.close();
							int stuffListRowId = getListId(mSelectPos);			
							ContentValues cv = new ContentValues();
							cv.put("shop_list_id", shopListId);
							// The moved item arrives unticked and unposted in the target list, and
							// is then dropped from this screen's rows.
							cv.put("checked", 0);
							cv.put("register_id", "-1");
							mCr.update(FinanceDatabase.URI_STUFFLIST, cv, 
									"_id=" + stuffListRowId, 
									null);
							mList.remove(mSelectPos);
							mAdapter.notifyDataSetChanged();
						}
					});
					builder.setNegativeButton(getText(android.R.string.cancel).toString(), 
		    				new DialogInterface.OnClickListener() {
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {						
		    			}
					});
				
					builder.setIcon(getResources().getDrawable(R.drawable.question));
					builder.setTitle(getText(android.R.string.dialog_alert_title).toString());
					final AlertDialog alert = builder.create();				
					alert.show();
				} else {
					showToastLong(R.string.warn_no_available_items);
				}
				c.close();
			}
		});
	
		
		ActionItem edit = new ActionItem();		
		edit.setTitle(item[2]);			
		edit.setIcon(getResources().getDrawable(R.drawable.document_edit_sticker));
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				qa.window.dismiss();
				if (mSelectPos >= 0) {	
					int size = mList.size();			
				}
			}
		});
		
		ActionItem del = new ActionItem();		
		del.setTitle(item[4]);			
		del.setIcon(getResources().getDrawable(R.drawable.bin_sticker));
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes the stuff-list row and removes it locally; register entries made from it
				// are left in place.
				int id = getListId(mSelectPos);				
				mCr.delete(FinanceDatabase.URI_STUFFLIST, "_id=" + id, null);				
				mList.remove(mSelectPos);				
				mAdapter.notifyDataSetChanged();				
				qa.window.dismiss();				
			}
		});
		
		ActionItem undo = new ActionItem();		
		undo.setTitle(getText(R.string.undo).toString());			
		undo.setIcon(getResources().getDrawable(R.drawable.button_rotate_ccw_sticker));
		undo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes the register entry this row points to, then resets register_id on every
				// row that shares it. In split mode all the items of one save share one id, so
				// undoing any of them returns the whole group to unposted.
				HashMap<String, String> map = mList.get(mSelectPos);
				int rid = Integer.valueOf(map.get("register_id"));
				mCr.delete(FinanceDatabase.URI_REGISTER, "_id=" + rid, null);
				map.put("register_id", "-1");
				for (int i = 0; i < mList.size(); i++) {
					HashMap<String, String> m = mList.get(i);
					int r = Integer.valueOf(m.get("register_id"));
					if (r == rid) {
						m.put("register_id", "-1");
					}
				}
				FinanceRegisterView.requestRequery();	
				mAdapter.notifyDataSetChanged();				
				mListView.invalidate();	
				qa.window.dismiss();
			}
		});
		
		qa.addActionItem(view);
		qa.addActionItem(move);
		// Undo is offered only for rows that already have a register entry.
		if (!mList.get(mSelectPos).get("register_id").equals("-1")) {
			qa.addActionItem(undo);
		}
		qa.addActionItem(del);		

		qa.setAnimationStyle(QuickActions.ANIM_AUTO);
		qa.show();
	} 
	
	/**
	 * Returns the "name" column of every cursor row in cursor order.
	 */
	String[] getShopList(Cursor c) {
		String[] res = new String[c.getCount()];
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			res[i] = c.getString(c.getColumnIndex("name"));
			Log.d(TAG, "" + i +" name:" + res[i]);
		}
		return res;
	}
	
	/**
	 * Removes any pending reload before posting a new one 20 ms later, so a burst of inserts
	 * causes a single updateList.
	 */
	void sendUpdateMessage() {
		mHandler.removeMessages(MSG_DATA_SET_CHANGED);
		mHandler.sendEmptyMessageDelayed(MSG_DATA_SET_CHANGED, 20);
	}
	
	/**
	 * Same debouncing for total recalculation.
	 */
	void sendCalculateAmountMessage() {
		mHandler.removeMessages(MSG_CALCULATE_AMOUNT);
		mHandler.sendEmptyMessageDelayed(MSG_CALCULATE_AMOUNT, 20);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads from the table on every return to the screen; after onPause cleared mList, its
		// save step writes nothing.
		updateList();
	}
	
	/**
	 * Adds "budget" and "used" strings to the row. A stuff with no known category uses category 0.
	 * If that category has a budget, the current budget is stored along with the spending of its
	 * whole id string within the current period. Codes 1, 3 and 6 use the quarter, 4 the year and
	 * any other code the month. Without a budget both values are "0", which hides the row's budget
	 * bar.
	 */
	void insertBudgetInfo(HashMap<String, String> map, int stuffId) {
		int catId = 0;
		if (mStuffCategoryArray.indexOfKey(stuffId) >= 0) {
			catId = mStuffCategoryArray.get(stuffId);
			Log.d(TAG, "catId:" + catId + " " + FinanceUtility.getCategoryStringBySeq(catId)); 
		}
		if (mCategoryBudgetList.indexOfKey(catId) >= 0) {
			Log.d(TAG, "budget found!");
			Long now = new Date().getTime();			
			int parentId = mCategoryBudgetParent.get(catId);
			map.put("budget", "" + FinanceUtility.getBudget(getApplicationContext(), parentId, new Date()));
			Log.d(TAG, "budget:" + FinanceUtility.getBudget(getApplicationContext(), parentId, new Date()));
			long start, end;
			switch (mBudgetType.get(parentId)) {
			case 1:
			case 3:
			case 6:
				start = FinanceUtility.getNQuarterStart(now, 0);
				end = FinanceUtility.getNQuarterEnd(now, 0);
				break;
			case 4:
				start = FinanceUtility.getNYearStart(now, 0);
				end = FinanceUtility.getNYearEnd(now, 0);
				break;
			default:
				start = FinanceUtility.getNMonthStart(now, 0);
				end = FinanceUtility.getNMonthEnd(now, 0);
				break;
			}
			
			// Spending is summed over the id string, so a sub-category row shows the usage of its
			// parent's whole budget group.
			long used = FinanceUtility.getUsedBudget(getApplicationContext(), mCategoryBudgetList.get(catId), start, end);
			Log.d(TAG, "used:" + used);
			map.put("used", "" + used);	
		} else {
			map.put("budget", "" + 0);
			map.put("used", "" + 0);
		}
	}
	
	/**
	 * Saves the current rows first so unsaved edits survive, then rebuilds mList from this list's
	 * rows ordered by pos. Names and prices come from FinanceUtility's caches, not from the table.
	 * A new adapter and observer are created on every call, replacing the previous ones, and the
	 * totals are then recomputed.
	 */
	void updateList() {
		saveListToDatabase();
		buildStuffArray();
		mList = new ArrayList<HashMap<String, String>>();
		Cursor c = mCr.query(FinanceDatabase.URI_STUFFLIST, 
				null, 
				"shop_list_id=" + mId,			
				null, 
				"pos asc");
		// get list info
		for (int i = 0; c != null && i < c.getCount(); i++) {
			c.moveToPosition(i);	
			int stuffId = c.getInt(c.getColumnIndex("stuff_id"));
			HashMap<String, String> map = new HashMap<String, String>();		
			// Column 0 is the stuff-list row's _id, which later decides between update and insert
			// on save.
			map.put("id", "" + c.getInt(0));
			map.put("name", FinanceUtility.getStuffName(this.getApplicationContext(), stuffId));
			int qty = c.getInt(c.getColumnIndex("qty"));
			map.put("qty", "" + qty);
			int checked = c.getInt(c.getColumnIndex("checked"));
			map.put("checked", "" + checked);
			map.put("stuff_id", "" + c.getInt(c.getColumnIndex("stuff_id")));
			Log.d(TAG, "" + i + " update list pos:" + c.getInt(c.getColumnIndex("pos")));
			map.put("pos", "" + c.getInt(c.getColumnIndex("pos")));
			long amount = FinanceUtility.getStuffPrice(getApplicationContext(), stuffId);
			// "amount" holds the unit price; the row's cost is derived later as qty times price.
			map.put("amount", "" + amount);
			map.put("register_id", "" + c.getInt(c.getColumnIndex("register_id")));
			long l = amount * qty;
			map.put("location", c.getString(c.getColumnIndex("location")));	
									
			// budget
			insertBudgetInfo(map, stuffId);	
			
			mList.add(map);
		}
		c.close();
		
		// The order of the from keys matters: MyAdapter reads them by index as name, checked, qty
		// and amount.
		mAdapter =  new MyAdapter(
				this,
				mList,
				R.layout.stuff_list_item,		
				new String[] { "name", "checked", "qty", "amount" },
				new int[] { R.id.tvName, R.id.checkBox1, R.id.etQty, R.id.etAmount });
		mListView.setAdapter(mAdapter);	
		// The observer makes every notifyDataSetChanged on this adapter recompute the totals.
		mAdapter.registerDataSetObserver(new MyDataSetObserver());
		updateAmount();
	}

	TextView mTvBought, mTvTotal, mTvRemain;
	LinearLayout mLlRegister;
	
	/**
	 * Total is the sum of qty times unit price over all rows; remain covers only unticked rows;
	 * bought is total minus remain. Rows of 200×2 ticked and unposted and 150×1 unticked give
	 * total 550, bought 400, remain 150, and a visible register bar. A row whose fields fail to
	 * parse counts as 0 and as unticked.
	 */
	void updateAmount() {		
		long total = 0;	
		long remain = 0;
		boolean flag = false;
		if (mList != null) {
			for (int i = 0; i < mList.size(); i++) {
				HashMap<String, String> map = mList.get(i);
				long amount = 0;
				int checked = 0;
				try {					
					int qty = Integer.valueOf(map.get("qty"));
					int stuffId = Integer.valueOf(map.get("stuff_id"));
					// The price is read from the cache again rather than from the row's "amount",
					// so a price saved through the amount field is picked up here after
					// buildStuffPriceArray.
					amount = qty * FinanceUtility.getStuffPrice(getApplicationContext(), stuffId);
					checked = Integer.valueOf(map.get("checked"));				
				} catch (Exception e) {
					Log.e(TAG, "Item[" + i + "] number format wrong!");
				}
				total += amount;
				if (checked == 0) {
					remain += amount;										
				} else {
					if (map.get("register_id").equals("-1")) {
						flag = true;
					}
				}	
			}
			// The register buttons are shown only while some ticked row is still unposted.
			if (flag) {
				mLlRegister.setVisibility(View.VISIBLE);
			} else {
				mLlRegister.setVisibility(View.GONE);
			}
			mTvTotal.setText(getText(R.string.string_total).toString() + ":" + FinanceUtility.formatAmount(total));
			mTvBought.setText(getText(R.string.bought).toString() + ":" + FinanceUtility.formatAmount(total - remain));
			mTvRemain.setText(getText(R.string.budget_remains).toString() + ":" + FinanceUtility.formatAmount(remain));
			// Redraws the rows so that budget bars reflect changed quantities.
			mListView.invalidateViews();		
		}
	}
	
	/**
	 * Caches each stuff's category and count by _id (column 0), for the register saves and for
	 * insertBudgetInfo.
	 */
	void buildStuffArray() {
		mStuffCategoryArray = new SparseIntArray();
		mStuffCountArray = new SparseIntArray();
		Cursor c = mCr.query(FinanceDatabase.URI_STUFF, null, null, null, null);
		for (int i = 0; c != null && i < c.getCount(); i++) {
			c.moveToPosition(i);
			mStuffCategoryArray.put(c.getInt(0), c.getInt(c.getColumnIndex("category")));
			mStuffCountArray.put(c.getInt(0), c.getInt(c.getColumnIndex("count")));
		}
		c.close();
	}
	
	/**
	 * Runs reloads, recalculation and register saves on the main thread; direct button presses and
	 * dialog confirmations reach saveToRegister through the same message.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {						
			switch (msg.what) {
			case MSG_DATA_SET_CHANGED:
				updateList();
				break;
			case MSG_CALCULATE_AMOUNT:
				updateAmount();
				break;
			case MSG_SAVE_REGISTER:
				Bundle data = msg.getData();
				saveToRegister(msg.arg1, msg.arg2, data.getInt("class"));
				break;
			}			
		};
	};
	
	/**
	 * Moves the row map within mList; the new order reaches the table on the next save, which
	 * rewrites pos from the list index.
	 */
	class MyDragListener implements DragSortListView.DropListener {

		@Override
		public void drop(int from, int to) {
			HashMap<String, String> map = mList.get(from);
			mList.remove(from);
			mList.add(to, map);
			mAdapter.notifyDataSetChanged();	
		}
		
	}
	
	/**
	 * SimpleAdapter subclass that binds rows itself, reading the maps by the index of the from
	 * keys: 0 name, 1 checked, 2 qty, 3 amount. Its listeners edit the row maps directly and call
	 * notifyDataSetChanged, so the totals follow every edit.
	 */
	class MyAdapter extends SimpleAdapter {
    	Context mCtx;
    	int mResource;
    	String[] mFrom;
    	int[] mTo;
    	List<? extends Map<String, ?>> mData;
    	LayoutInflater mInflater;
    	
    	public MyAdapter(Context context,
				List<? extends Map<String, ?>> data,
				int resource,
				String[] from,
				int[] to) {	
			super(context, data, resource, from, to);
			mCtx = context;
			mResource = resource;
			mData = data;
			mFrom = from;
			mTo = to;		
			mInflater = (LayoutInflater) context.getSystemService(
	                Context.LAYOUT_INFLATER_SERVICE);
		}    
    	
    	/**
    	 * Returns the row map at pos, or null for a position outside the data.
    	 */
    	public HashMap<String, String> getItemData(int pos) {
    		HashMap<String, String> map = null;
    		if (pos >= 0 && mData != null && pos < mData.size()) {
    			map = (HashMap<String, String>) mData.get(pos);
    		}
    		return map;
    	}
    	
    	@Override
        public View getView(int position, View convertView, ViewGroup parent) {
    		ViewHolder holder;
    		if (convertView == null) {   	  
	            convertView = mInflater.inflate(mResource, null);  
	            convertView.setLayoutParams(
	            		new LinearLayout.LayoutParams(
	            				LinearLayout.LayoutParams.MATCH_PARENT, 
	            				LinearLayout.LayoutParams.MATCH_PARENT));
	            holder = new ViewHolder();
	            holder.mTvName = (TextView) convertView.findViewById(R.id.tvName);
	            holder.mCb = (CheckBox) convertView.findViewById(R.id.checkBox1);
	            // Listeners read this position tag to find the row map they edit.
	            holder.mCb.setTag(position);
	            holder.mCb.setOnClickListener(new CheckOnCheckedChangeListener());
	            holder.mEtQty = (TextView) convertView.findViewById(R.id.etQty);
	            holder.mEtQty.setTag(position);
	            holder.mEtAmount = (EditText) convertView.findViewById(R.id.etAmount);
	            holder.mEtAmount.setTag(position);
	            holder.mEtAmount.setOnFocusChangeListener(new AmountFocusChangeListener());
	            holder.mEtAmount.setOnClickListener(new EditTextOnClickListener());	  
	            // Releasing Enter clears focus, and the focus loss makes AmountFocusChangeListener
	            // commit the typed price.
	            holder.mEtAmount.setOnKeyListener(new View.OnKeyListener() {						
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
								event.getAction() == KeyEvent.ACTION_UP) {
							v.clearFocus();
						}
						return false;
					}
				});
	            holder.mIvAdd = (ImageView) convertView.findViewById(R.id.ivAdd);
	            // The plus and minus buttons carry the qty view, whose own tag holds the row
	            // position and whose text is the current quantity.
	            holder.mIvAdd.setTag(holder.mEtQty);
	            holder.mIvAdd.setOnClickListener(new AddOnClickListener());
	            holder.mIvSub = (ImageView) convertView.findViewById(R.id.ivSub);
	            holder.mIvSub.setTag(holder.mEtQty);
	            holder.mIvSub.setOnClickListener(new SubOnClickListener());
	            holder.mIvHandle  = (ImageView) convertView.findViewById(R.id.handle);
	            holder.mPbBudget = (ProgressBar) convertView.findViewById(R.id.progressBar1);
	            holder.mTvBudget = (TextView) convertView.findViewById(R.id.textView1);
	            convertView.setTag(holder);
    		} else {
    			holder = (ViewHolder) convertView.getTag();
    			holder.mCb.setTag(position);
    			holder.mEtQty.setTag(position);
    			holder.mEtAmount.setTag(position);
    		}
            HashMap<String, String> map = (HashMap<String, String>) mData.get(position);
            if (map != null) {
            	// A ticked row has its name, amount, quantity and plus and minus controls disabled
            	// so that it can no longer be edited.
            	boolean checked = Integer.valueOf(map.get(mFrom[1])) == 0 ? false : true;
                holder.mCb.setChecked(checked);   
                holder.mTvName.setText(map.get(mFrom[0]));              
                holder.mEtQty.setText(map.get(mFrom[2]));
                long val = Long.valueOf(map.get(mFrom[3]));
    			holder.mEtAmount.setText(FinanceUtility.formatAmount(val));  
    			// checked items are grayed out
    			holder.mTvName.setEnabled(!checked);
    			holder.mEtAmount.setEnabled(!checked);
    			holder.mEtQty.setEnabled(!checked);
    			holder.mIvAdd.setEnabled(!checked);
    			holder.mIvSub.setEnabled(!checked);
    			// Posted rows are struck through and their checkbox disabled, so they cannot be
    			// unticked. Otherwise the strike flag is cleared, because a recycled view may
    			// still carry it.
    			if (!map.get("register_id").equals("-1")) {
    				holder.mTvName.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);    
	    			holder.mCb.setEnabled(false);
    			} else {
    				int flag = holder.mTvName.getPaint().getFlags();
    				flag &= ~Paint.STRIKE_THRU_TEXT_FLAG;
    				holder.mTvName.getPaint().setFlags(flag);
	    			holder.mCb.setEnabled(true);
    			}
    			
    			LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.linearlayoutBudget);
    			// The budget bar is shown only for unposted rows with a nonzero budget. Values are
    			// divided by 100 to fit int. The primary progress is used capped at the budget,
    			// and the secondary progress adds this row's qty times unit price. With budget
    			// 50000, used 30000, qty 2 and price 5000: max 500, progress 300, secondary 400.
    			if (map.containsKey("budget") && 
    				!map.get("budget").equals("0") &&
    				map.get("register_id").equals("-1")) {
    				ll.setVisibility(View.VISIBLE);
    				long budget = Long.valueOf(map.get("budget"));
        			long used = Long.valueOf(map.get("used"));
        			holder.mPbBudget.setMax((int) (budget / 100));
        			long progress = used >= budget ? budget : used;
        			holder.mPbBudget.setProgress((int) (progress / 100));
        			int qty = Integer.valueOf(map.get("qty"));
        			Log.d(TAG, "val:" + val + " qty:" + qty);
        			holder.mPbBudget.setSecondaryProgress((int) ((used + qty * val) / 100));        			
        			String s = FinanceUtility.formatAmount(used) +
        					"/" + FinanceUtility.formatAmount(budget);
        			holder.mTvBudget.setText(s);
    			} else {
    				ll.setVisibility(View.GONE);
    			}
            } else {
            	Log.e(TAG, "Error! Map is null at " + position);
            }
            return convertView;
        } 
    	
    	/**
    	 * Reads the quantity from the qty view's text and adds one, or stores 1 if the text does
    	 * not parse; "3" becomes 4. The change goes into the row map, and the observer
    	 * recalculates the totals.
    	 */
    	class AddOnClickListener implements View.OnClickListener {
    		public void onClick(View v) {
    			TextView et = (TextView) v.getTag();
    			int pos = (Integer) et.getTag();	
    			HashMap<String, String> map = (HashMap<String, String>) mData.get(pos);
    			int val = 1;
    			try {
    				val = Integer.valueOf(et.getText().toString());
    				val++;
    			} catch (Exception e) {
    				Log.e(TAG, "Error! " + e.toString());
    			}
    			map.put("qty", "" + val);    
    			mAdapter.notifyDataSetChanged();   			
    		}
    	}
    	
    	/**
    	 * Subtracts one but never goes below 1, so "1" stays 1; text that does not parse also
    	 * gives 1.
    	 */
    	class SubOnClickListener implements View.OnClickListener {
    		public void onClick(View v) {
    			TextView et = (TextView) v.getTag();
    			int pos = (Integer) et.getTag();	
    			HashMap<String, String> map = (HashMap<String, String>) mData.get(pos);
    			int val = 1;
    			try {
    				val = Integer.valueOf(et.getText().toString());
    				val--;
    				if (val < 1) val = 1;
    			} catch (Exception e) {
    				Log.e(TAG, "Error! " + e.toString());
    			}
    			map.put("qty", "" + val);
    			mAdapter.notifyDataSetChanged();
    		}
    	}
    	
    	/**
    	 * Runs after the box has toggled, so isChecked is already the new state; it stores "1" or
    	 * "0". The refresh that follows re-evaluates whether the register bar shows.
    	 */
    	class CheckOnCheckedChangeListener implements View.OnClickListener {    		
    		public void onClick(View v) {	
    			CheckBox cb = (CheckBox) v;
    			int pos = (Integer) v.getTag();
    			Log.d(TAG, "pos " + pos + " changed to " + cb.isChecked());
    			HashMap<String, String> map = (HashMap<String, String>) mData.get(pos);
    			map.put("checked", "" + (cb.isChecked() ? 1 : 0));
    			mAdapter.notifyDataSetChanged();
    		}
    	}
    	
    	class ViewHolder {    		
    		TextView mTvName;
    		TextView mEtQty;
    		ImageView mIvAdd, mIvSub;
    		EditText mEtAmount;
    		CheckBox mCb;
    		ImageView mIvHandle;
    		ProgressBar mPbBudget;
    		TextView mTvBudget;
    	}
    	
    	/**
    	 * Rows block focus for their children until the amount field is clicked. Then both the
    	 * row, which is the field's grandparent, and the list allow child focus so that the field
    	 * can take it.
    	 */
    	class EditTextOnClickListener implements View.OnClickListener {      	
    		public void onClick(View v) {
    			EditText text = (EditText) v;  
    			Log.d(TAG, "edittext click!");
    			LinearLayout ll = (LinearLayout) v.getParent().getParent();    			
    			ll.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
    			mListView.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
    			v.requestFocus();			
    		}
    	}
    	
    	/**
    	 * On focus loss, the typed text is parsed with getFormatNumber, and Long.MIN_VALUE from it
    	 * counts as a failure that resets the field to "0". Otherwise the value becomes the
    	 * stuff's unit price in the row map and in the stuff table, and the price cache is rebuilt
    	 * so totals use it. The row then blocks child focus again, a recalculation is scheduled
    	 * and the keyboard is hidden. If parsing throws, the field shows "0" and val stays 0. On
    	 * focus gain, the position is remembered and the keyboard is forced open.
    	 */
    	class AmountFocusChangeListener implements View.OnFocusChangeListener {
    		public void onFocusChange(View v, boolean hasFocus) {  
    			int pos = (Integer) v.getTag();
    			EditText et = (EditText) v;
    			Log.d(TAG, "AmountFocusChangeListener " + " focus:" + hasFocus);
    			if (!hasFocus) {
    				long val = 0;		    			
					HashMap<String, String> map = (HashMap<String, String>) mData.get(pos);	
					int stuffId = -1;
	    			try {
	    				val = FinanceUtility.getFormatNumber(et.getText().toString());
	    				stuffId = Integer.valueOf(map.get("stuff_id"));
	    			} catch (Exception e) {
	    				et.setText("0");	    				
	    			}
	    			if (val != Long.MIN_VALUE) {
		    			map.put("amount", "" + val);
		    			ContentValues cv = new ContentValues();
		    			cv.put("price", val);		    			
		    			mCr.update(FinanceDatabase.URI_STUFF, cv, "_id=" + stuffId, null);
		    			FinanceUtility.buildStuffPriceArray(getApplicationContext());
		    			LinearLayout ll = (LinearLayout) v.getParent().getParent(); 
		    			ll.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
		    			sendCalculateAmountMessage(); 
		    			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	    			} else {
	    				et.setText("0");
	    				
	    			}
    			} else {
    				mAmountSelectionPos = pos;
    				InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(
    					      Context.INPUT_METHOD_SERVICE);
    				imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);
    			}
		    }
    	}
    	
    	/**
    	 * Commits a typed quantity to the row map on focus loss, makes the row block child focus
    	 * again and schedules a total recalculation.
    	 */
    	class QtyFocusChangeListener implements View.OnFocusChangeListener {
    		public void onFocusChange(View v, boolean hasFocus) {  
    			int pos = (Integer) v.getTag();
    			EditText et = (EditText) v;
    			Log.d(TAG, "QtyFocusChangeListener focus:" + hasFocus);
    			if (!hasFocus) {
    				long val = 0;	
    				HashMap<String, String> map = (HashMap<String, String>) mData.get(pos);
	    			try {
	    				val = Integer.valueOf(et.getText().toString().trim());
	    			} catch (Exception e) {
	    				et.setText("1");
	    			}
	    			map.put("qty", "" + val);    
	    			LinearLayout ll = (LinearLayout) v.getParent().getParent(); 
	    			ll.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);  	    			
	    			sendCalculateAmountMessage(); 			    				
    			} else {
    				mAmountSelectionPos = pos;
    			}
		    }
    	}
    }
	
	/**
	 * Posts the dialog's account, payee and class as a save message. They are not stored in
	 * mAccount, mPayee or mClass, so the next press asks again if any of those is still -2.
	 */
	class DialogOkListener implements FinanceStuffSettingDialog.MyOnClickListener {
		public void onClick(int account, int payee, int cls) {						
			Message msg = new Message();
			msg.what = MSG_SAVE_REGISTER;
			msg.arg1 = account;
			msg.arg2 = payee;
			Bundle data = new Bundle();
			data.putInt("class", cls);
			msg.setData(data);
			mHandler.sendMessage(msg);																		
		}
	}
	
	/**
	 * Recomputes the totals whenever the current adapter reports a change.
	 */
	class MyDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			Log.d(TAG, "data set changed!");
			updateAmount();			
		}
	}
	
	/**
	 * The home button opens the calculator dialog instead of navigating up, and every menu item is
	 * reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
 		switch (item.getItemId()) { 
        case android.R.id.home: 
        	CalculatorDialog dialog = new CalculatorDialog(FinanceStuffList.this);
        	dialog.show();
        } 
        return true;
	}		
}
