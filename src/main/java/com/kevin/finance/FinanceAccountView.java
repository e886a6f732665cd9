/*
 * Shows the user's finance accounts as a list, filtered by account type and sorted by a chosen
 * column, with a summary drawer giving the total in home currency and its change against an
 * earlier net worth. onCreate wires the spinners, sort-order button, row clicks and
 * pull-to-refresh, and registers a content observer. The observer and the pull-to-refresh task
 * post messages to the shared handler, which calls updateList or flags rows for a highlight
 * animation. updateList re-queries only when the filter, sort or data-changed flag differs from
 * its last run, and rebuilds the adapter and totals. Filter, sort and drawer state are written to
 * preferences in saveSetting and read back in onResume.
 */
package com.kevin.finance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FinanceAccountView extends Activity {
	/**
	 * Also used as the name of the SharedPreferences file that holds this view's settings and the
	 * selected register account.
	 */
	private static final String TAG = "FinanceAccountView";
	/**
	 * Stores the account spinner position: 0 shows all types, and position n filters on account
	 * type n-1.
	 */
	public static final String KEY_ACCOUNT_VIEW_SELECTION = "Account-Selection";
	public static final String KEY_ACCOUNT_VIEW_SORT_BY = "Account-Sort by";
	public static final String KEY_ACCOUNT_VIEW_SORT_ORDER = "Account-Sort order";
	public static final String KEY_ACCOUNT_VIEW_HIDE_CLOSED = "Account-Hide closed";    
	public static final String KEY_ACCOUNT_SHOW_SUMMARY = "Account-Show summary";

	/**
	 * Start at -1 so they differ from any real spinner value, making the first updateList call run
	 * its query.
	 */
	private int mLastAccountType = -1;
	private int mLastSortOrder = -1;
	private int mLastSortBy = -1;
	/**
	 * Defaults only; onResume overwrites these three from preferences before the first updateList.
	 */
	private int mAccountType = 0;
	private int mSortOrder = 1; 
	private int mSortBy = 0;
	/**
	 * Cached copy of the hide-closed setting, compared in updateList so a change made elsewhere
	 * forces a re-query.
	 */
	private boolean mHideClosed = true;
	/**
	 * Home-currency totals rebuilt by updateList; the row binder reads the positive and negative
	 * totals to size each row's percentage bar.
	 */
	private long mCurrentBalance = 0;
	private long mTotalPostive= 0;
	private long mTotalNegative= 0;
	private FinancePullDownListView mAccountList;
	private ImageButton mSortButton;
	/**
	 * Cursor position of the row last chosen for quick actions or the dialog; list positions are
	 * one higher than cursor positions, so callers store position minus 1.
	 */
	private int mSelectItem = -1;
	/**
	 * Starts true so the first updateList queries; the content observer sets it again whenever
	 * watched data changes.
	 */
	private boolean mDataChanged = true;
	private SlidingDrawer mSlidingDrawer;
	private ImageButton mCustomSort;
	/**
	 * Current account query, replaced by updateList and read by the quick actions, the dialog and
	 * the MSG_UPDATE_RATE handler.
	 */
	private Cursor mCursor;
	/**
	 * Built with no Handler, so onChange is not tied to the main thread; it therefore only sets a
	 * flag and posts to handler instead of touching views.
	 */
	private myContentObserver mObserver = new myContentObserver(null);

	/**
	 * Message codes for handler: a rate query has started (highlight matching rows) or the list
	 * must be rebuilt.
	 */
	private static final int MSG_UPDATE_RATE = 0;
	private static final int MSG_UPDATE_LIST = 1;
	public int getCurrentSelectAccountType(){
		return mAccountType;
	}

	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The theme must be applied before setContentView so the inflated layout uses it.
		setTheme(Finance_androidActivity.mThemeId);
		setContentView(R.layout.account_layout);

		mHideClosed = FinanceUtility.getHideClosedAccount();
		mSlidingDrawer = (SlidingDrawer)findViewById(R.id.slidingDrawer1);
		mCustomSort = (ImageButton)findViewById(R.id.ImageButton3);

		// new an account selection spinner
		final Spinner account = (Spinner) findViewById(R.id.spinner1);

		// Each spinner entry gets "pos" = index minus one, so entry 0 (all types) gets -1 and
		// entry 1 gets 0, matching the account type codes the icon binder switches on.
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String> >();
		CharSequence names[] = getResources().getTextArray(R.array.account_type); 
		for (int i=0; i<names.length; i++){
			HashMap <String, String> map = new HashMap<String, String>();
			map.put("pos", "" + (i-1));
			map.put("name", names[i].toString());
			list.add(map);
		}
		// Highlight flags indexed by list position (cursor position + 1); the handler sets them
		// and the "w2" binder clears them after starting the animation.
		mHighLightItem = new boolean[512];
		for (boolean item:mHighLightItem)
		{
		}
		AnyPosFilterAdapter adapter = new AnyPosFilterAdapter(
				this, 
				list, 
				R.layout.spinner, 
				new String[] {"pos", "name"},
				new int[] {R.id.imageView1, R.id.text11}
		);
		
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(R.layout.spinner_drop_down);

		// Fills the icon from "pos" and the label from "name". An unparsable pos leaves i at 0 and
		// shows the wallet icon; -1 clears the image; any value outside -1..5 leaves the image
		// untouched.
		adapter.setViewBinder( new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data, String textRepresentation)	{
				boolean result = false;
				if (view.getId() == R.id.imageView1) {
					String val = (String)data;
					int i=0;
					try {
						i = Integer.valueOf(val);
					} catch (Exception e) {
						Log.e(TAG, e.toString());
					}
					ImageView iv = (ImageView) view;

					switch (i) {
					case -1:
						iv.setImageDrawable(null);
						break;
					case 0:
						iv.setImageResource(R.drawable.wallet_green);
						break;
					case 1:
						iv.setImageResource(R.drawable.bank_green);
						break;
					case 2:
						iv.setImageResource(R.drawable.credit_cards_red);
						break;
					case 3:
						iv.setImageResource(R.drawable.safe_green);
						break;
					case 4:
						iv.setImageResource(R.drawable.bank_red);
						break;
					case 5:
						iv.setImageResource(R.drawable.medal_green);
						break;
					}
					// Returning true tells SimpleAdapter the view was bound here; false would let
					// it apply its default binding.
					result = true;
				} else if (view.getId() == R.id.text11) {
					TextView tv = (TextView) view;
					tv.setText(textRepresentation);
					result = true;
				}
				return result;
			}
		});

		// Apply the adapter to the spinner
		account.setAdapter(adapter);

		// new sorting selection spinner 
		final Spinner sort = (Spinner) findViewById(R.id.spinner2);
		// Spinner positions are mapped to sort columns in updateList: name, type, home_balance,
		// counts, s2.
		ArrayAdapter<CharSequence> adapter_sort = ArrayAdapter.createFromResource(this, R.array.account_sort_type, R.layout.my_simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter_sort.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);
		sort.setAdapter(adapter_sort);
		//////////////////////////////////////////////////////

		// sort by order button 
		mSortButton = (ImageButton) findViewById(R.id.imageButton1);
		// Selected state means descending (mSortOrder 1). saveSetting runs before the field
		// changes, so the new order reaches preferences on a later save such as onPause.
		mSortButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				saveSetting();
				if (v.isSelected()) {
					v.setSelected(false);
					mSortOrder = 0;
					updateList();
				} else {
					v.setSelected(true);
					mSortOrder = 1;
					updateList();
				}
			}
		});

		mAccountList = (FinancePullDownListView) findViewById(R.id.listView1);
		mAccountList.setProgressBarVisible(true);

		mAccountList.setTipText(
				getText(R.string.account_list_head_tip_pull).toString(),
				getText(R.string.account_list_head_tip_refresh).toString(),
				getText(R.string.account_list_head_tip_release).toString()
		);

		// With the long-click menu preference off, a tap opens quick actions, but only while tab 0
		// is current. With it on, a tap opens the account's register directly.
		mAccountList.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				if (!FinanceUtility.getLongClickShowMenu()) {
					//only show the quick actions while the account tab is current
					if (Finance_androidActivity.getTabHost().getCurrentTab() == 0) {
						mSelectItem = arg2 - 1;
						showQuickAction(arg1);
					}
				} else {
					SharedPreferences p = getSharedPreferences(TAG,0);

					SharedPreferences.Editor e = p.edit();

					// Position 0 in the list does not map to a cursor row, hence arg2 - 1.
					mCursor.moveToPosition(arg2 - 1);
					// The register view reads the account by its seq value, not by _id.
					e.putInt("Register-account selected", mCursor.getInt(mCursor.getColumnIndex("seq")));
					if(!e.commit())
					{
						Log.e(TAG, "Error on save preferences!");
					}

					FinanceRegisterView.requestRequery();

					Finance_androidActivity parentAct = (Finance_androidActivity)getParent();
					// Tab 1 is the register tab; requestRequery is called first so that view
					// reloads for the newly stored account.
					parentAct.switchTab(1);
				}
			}
		});

		// The long-click listener is only attached when the preference is set at creation time;
		// changing the preference later has no effect until the activity is recreated.
		if (FinanceUtility.getLongClickShowMenu()) {
			mAccountList.setOnItemLongClickListener(new OnItemLongClickListener(){
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					if (Finance_androidActivity.getTabHost().getCurrentTab() == 0) {
						mSelectItem = arg2 - 1;
						showQuickAction(arg1);
					}
					// Consumes the long click so no item click follows it.
					return true;
				}
			});
		}

		// Pull-to-refresh fetches quotes off the main thread. The task is kept in mATask so
		// onBackPressed can cancel it.
		mAccountList.setonRefreshListener(new FinancePullDownListView.OnRefreshListener() {
			public void onRefresh() {
				mATask  = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {			   
						Log.d(TAG, "start query...");
						if (FinanceUtility.isOnline()) {
							// Passes the task itself so updateQuote can stop between accounts once
							// the task is cancelled.
							updateQuote(this);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {			    	
						// Connectivity is checked again here, so the header reports the state at
						// completion, not at start.
						if (FinanceUtility.isOnline()) {
							String update = getText(R.string.account_list_heast_last_udpate).toString();

							Date d = new Date();
							// Date months are zero-based, hence +1; the stamp reads month/day
							// hours:minutes:seconds, for example 03/07 14:05:09.
							update += String.format("%02d/%02d %02d:%02d:%02d",
									d.getMonth()+1, d.getDate(),
									d.getHours(), d.getMinutes(), d.getSeconds());

							mAccountList.setLastUpdatedText(update);
							mAccountList.onRefreshComplete();
							Log.d(TAG,"onPostExecute called");
						}
						else {
							mAccountList.setLastUpdatedText("No data connection!");
							mAccountList.onRefreshComplete();        		
						}
						Log.d(TAG, "Query done");
						// Cleared so onBackPressed does not cancel a finished task.
						mATask = null;
					}	
				}.execute(null,null,null);
			}
		});
		/////////////////////////////////////////////////////////////////////////////

		// set account spinner listener
		account.setOnItemSelectedListener(new OnItemSelectedListener(){
			// saveSetting runs before mAccountType changes, so it writes the previous selection;
			// the new one is saved on the next save.
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				saveSetting();
				mAccountType = position;
				updateList();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing.
			}
		});

		///////////////////////////////////////////////////////

		// set sort spinner listener
		sort.setOnItemSelectedListener(new OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				saveSetting();
				mSortBy = position;
				
				// Position 4 sorts by the custom order column s2, so only then is the button that
				// opens the custom sort editor shown.
				if (mSortBy == 4)
					mCustomSort.setVisibility(View.VISIBLE);
				else
					mCustomSort.setVisibility(View.GONE);
				updateList();
			}


			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});
		/////////////////////////////////////////////////////

		////////////////////////////////////////////////////
		mCustomSort.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent act = new Intent(FinanceAccountView.this, FinanceAccountSort.class);
				startActivity(act);
			}
		});
		//////////////////////////////////////////////////////////////////

		gestureDetector = new GestureDetector(new MyGestureDetector(this.getParent()));
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};


		// Touches on the list go to the gesture detector first; its result decides whether the
		// list sees the event as handled.
		mAccountList.setOnTouchListener(gestureListener);


		
		// With notifyForDescendants true, changes under these URIs, including rates written by
		// insertNewRate during refresh, mark the list stale. onDestroy unregisters the observer.
		getContentResolver().registerContentObserver(FinanceDatabase.URI_ACCOUNT, true, mObserver);
		getContentResolver().registerContentObserver(FinanceDatabase.URI_REGISTER, true, mObserver);
		getContentResolver().registerContentObserver(FinanceDatabase.URI_CURRENCY_HISTORY, true, mObserver);

		LinearLayout ll = (LinearLayout)findViewById(R.id.content);
		// Tapping the content area closes the summary drawer.
		ll.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				mSlidingDrawer.animateClose();
			}	
		});

		ImageButton ib = (ImageButton)findViewById(R.id.imageButton2);
		ib.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				Intent act = new Intent(FinanceAccountView.this, FinanceAccountNew.class);
				// An _id of -1 tells the account editor to create a new account instead of editing
				// one.
				act.putExtra("_id", (long)-1);
				act.putExtra("themeId", Finance_androidActivity.mThemeId);
				startActivity(act);
			}

		});
	}


	/**
	 * Stores the reciprocal of rate as the currency's rate. Nothing happens for a zero rate, for
	 * the home currency, or when no row with end_mark=1 exists for the currency. Example: rate 4.0
	 * stores 0.25.
	 */
	void insertNewRate(int currencyId, double rate) {
		if (rate != 0 && currencyId != FinanceUtility.getHomeCurrencyId()) {
			Log.d(TAG,"currencyId:" + currencyId);
			// The row with end_mark=1 is treated as the currency's current rate entry.
			Cursor c = getContentResolver().query(FinanceDatabase.URI_CURRENCY_HISTORY, null, "currency_idx=" + currencyId + " and end_mark=1", null, null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				long time = c.getLong(c.getColumnIndex("time"));

				Date d1 = new Date(time);
				Date now = new Date();

				ContentValues cv = new ContentValues();
				// Same calendar day: the current row is overwritten in place, so one entry per day
				// is kept.
				if (d1.getYear() == now.getYear() && d1.getMonth() == now.getMonth() && d1.getDate() == now.getDate()) {
					cv.put("rate", 1/rate);
					cv.put("time", now.getTime());
					getContentResolver().update(FinanceDatabase.URI_CURRENCY_HISTORY, cv, "_id=" + c.getLong(c.getColumnIndex("_id")), null);
				} else {
					// Another day: the old row loses its end_mark before the new row is inserted
					// as the current one, keeping one end_mark=1 row per currency.
					cv.put("end_mark",0);
					getContentResolver().update(FinanceDatabase.URI_CURRENCY_HISTORY, cv, "_id=" + c.getLong(c.getColumnIndex("_id")), null);
					// The same ContentValues is reused; the earlier end_mark=0 is overwritten
					// before insert.
					cv.put("end_mark",1);
					cv.put("currency_idx", currencyId);
					cv.put("time", now.getTime());
					cv.put("rate", 1/rate);
					getContentResolver().insert(FinanceDatabase.URI_CURRENCY_HISTORY, cv);
				}
			}
			c.close();
		}
	}

	/**
	 * Runs on the refresh task's thread. Column utf3 holds the quote code; an empty code skips the
	 * account. The UI message is posted before the rate is stored, so the header shows the account
	 * name while insertNewRate runs.
	 */
	void updateStockQuote(Cursor c) {
		String code = c.getString(c.getColumnIndex("utf3"));
		if (code.compareTo("") != 0) {
			int currencyId = c.getInt(c.getColumnIndex("currency_idx"));
			// The fetched value goes through insertNewRate, which ignores 0, so a failed fetch
			// that yields 0 writes nothing.
			double rate = FinanceUtility.getStockQuote(code);

			Message msg = new Message();
			msg.what = this.MSG_UPDATE_RATE;
			Bundle data = new Bundle();
			data.putString("info", c.getString(c.getColumnIndex("name")));
			data.putInt("currency_idx",currencyId);
			msg.setData(data);

			handler.sendMessage(msg);
			Log.d(TAG, "rate:" + rate);
			insertNewRate(currencyId, rate);
		}
	}
	/**
	 * Fetches the exchange rate from the home currency to one account's currency. Returns early
	 * when the home code is not a key of the currency map, when the account uses the home
	 * currency, or when the currency row is missing.
	 */
	void updateCurrencyQuote(Cursor c) {
		Set<String> currencySet = FinanceUtility.getCurrencyCodeToCountryMap().keySet();
		int currencyId;

		if (!currencySet.contains(Finance_androidActivity.mHomeCurrencyCode)) {
			Log.w(TAG, "Home currency: " + Finance_androidActivity.mHomeCurrencyCode + " not used standard ISO code");
			return;
		}

		currencyId = c.getInt(c.getColumnIndex("currency_idx"));

		if (currencyId == FinanceUtility.getHomeCurrencyId())
			return;

		// Currency rows are matched by seq; column 0 is name and column 1 is symbol, tried in that
		// order against the map keys.
		Cursor cc = getContentResolver().query(FinanceDatabase.URI_CURRENCY, new String[]{"name","symbol"},"seq="+currencyId,null,null);
		cc.moveToFirst();

		if (cc.getCount() <= 0) {
			Log.e(TAG, "Currency index: " + currencyId + " not existed in database!");
			cc.close();
			return;
		}
		Log.d(TAG,"currency:" + cc.getString(0));
		if (currencySet.contains(cc.getString(0))) {
			Log.d(TAG,"Query " + cc.getString(0));
			Message msg = new Message();
			msg.what = this.MSG_UPDATE_RATE;
			Bundle data = new Bundle();
			data.putString("info", cc.getString(0));
			data.putInt("currency_idx",currencyId);
			msg.setData(data);
			// Sent before the network call so the user sees which currency is being queried.
			handler.sendMessage(msg);

			double rate;
			// A Chinese default locale selects getCurrencyRate; any other locale uses
			// getCurrencyRateUS.
			if (Locale.getDefault().getLanguage().equals("zh")) {
				rate = FinanceUtility.getCurrencyRate(Finance_androidActivity.mHomeCurrencyCode,cc.getString(0));
			}
			else {
				rate = FinanceUtility.getCurrencyRateUS(Finance_androidActivity.mHomeCurrencyCode,cc.getString(0));
			}

			// Only positive rates are stored; 0 or a negative value from a failed lookup leaves
			// history unchanged.
			if (rate > 0) {

				insertNewRate(currencyId, rate);
			}

		} else if (currencySet.contains(cc.getString(1))) {
			Message msg = new Message();
			msg.what=this.MSG_UPDATE_RATE;
			Bundle data = new Bundle();
			data.putString("info", cc.getString(1));
			data.putInt("currency_idx",currencyId);
			msg.setData(data);
			handler.sendMessage(msg);

			double rate;
			if (Locale.getDefault().getLanguage().equals("zh")) 
				rate = FinanceUtility.getCurrencyRate(Finance_androidActivity.mHomeCurrencyCode,cc.getString(1));
			else
				rate = FinanceUtility.getCurrencyRateUS(Finance_androidActivity.mHomeCurrencyCode,cc.getString(1));

			if (rate > 0)
				insertNewRate(currencyId,rate);
		}
		cc.close();
	}
	/**
	 * Walks every account with status=1. Type 5 accounts each get a stock quote; the others get
	 * one currency query per distinct currency_idx, tracked in currencySet, so ten accounts in one
	 * currency cause one lookup.
	 */
	void updateQuote(AsyncTask task) {
		Cursor c = getContentResolver().query(FinanceDatabase.URI_ACCOUNT, null, "status=1", null, null);
		c.moveToFirst();
		HashSet<Integer> currencySet = new HashSet<Integer>();

		// The count test stops an empty cursor from being read; after that the loop ends on the
		// last row via isLast.
		while (c.getCount() > 0) {
			int id;
			switch (c.getInt(c.getColumnIndex("type"))) {			
			case 5:
				updateStockQuote(c);
				break;
			default:
				id = c.getInt(c.getColumnIndex("currency_idx"));
				if (!currencySet.contains(id)) {
					updateCurrencyQuote(c);
					currencySet.add(id);				
				}
				break;
			}

			if (c.isLast())
				break;
			c.moveToNext();
			// Cancellation is checked after each row, so a cancelled refresh still finishes the
			// current network call.
			if (task.isCancelled())
				break;
		}

		c.close();
	}

	@Override
	public void onResume() {
		super.onResume();

		SharedPreferences p = getSharedPreferences(TAG, 0);
		mAccountType = p.getInt(KEY_ACCOUNT_VIEW_SELECTION, 0);
		mSortBy = p.getInt(KEY_ACCOUNT_VIEW_SORT_BY, 0);
		mSortOrder = p.getInt(KEY_ACCOUNT_VIEW_SORT_ORDER, 0);

		if (p.getBoolean(KEY_ACCOUNT_SHOW_SUMMARY, true)) {
			Log.d(TAG,"Sliding drawer now opening!");
			mSlidingDrawer.open();
		} else {
			Log.d(TAG,"Sliding drawer now closing!");
			mSlidingDrawer.close();
		}


		Spinner account = (Spinner) findViewById(R.id.spinner1);
		// Setting the spinner selections can fire their listeners later, which call saveSetting
		// and updateList again; updateList skips the query when nothing changed.
		account.setSelection(mAccountType);

		Spinner sort = (Spinner) findViewById(R.id.spinner2);
		sort.setSelection(mSortBy);

		// Keeps the button in step with mSortOrder: selected means descending.
		mSortButton.setSelected(mSortOrder == 1 ? true:false);

		Log.d(TAG,"onResume called");
		updateList();
		// Read on each resume so a changed preference takes effect without recreating the view.
		mAccountList.setAllowPullDown(FinanceUtility.getAllowPullDownInAccount());
	}


	/**
	 * Scroll state recorded by saveListViewPosition before the adapter is replaced.
	 */
	int mTopRow = 0;
	int mTopPos = 0;


	/**
	 * Records the first visible position and the top offset of child 1; child 0 is skipped, and
	 * the offset stays unchanged when fewer than two children exist.
	 */
	void saveListViewPosition() {
		mTopRow = mAccountList.getFirstVisiblePosition();
		View v = mAccountList.getChildAt(1);
		if (v != null)
			mTopPos = v.getTop(); 
	}

	void restoreListViewPosition() {
	}
	@Override
	public void onPause() {
		// Saving here persists the latest values, since the listeners save before they change
		// their fields.
		super.onPause();
		saveSetting();
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(mObserver);
		super.onDestroy();
	}


	/**
	 * Writes the filter, sort and drawer state under the keys read by onResume. commit writes
	 * synchronously and returns false on failure, which is only logged.
	 */
	void saveSetting() {
		SharedPreferences p = getSharedPreferences(TAG, 0);

		SharedPreferences.Editor e = p.edit();
		e.putInt(KEY_ACCOUNT_VIEW_SELECTION, mAccountType);
		e.putInt(KEY_ACCOUNT_VIEW_SORT_BY,   mSortBy);
		e.putInt(KEY_ACCOUNT_VIEW_SORT_ORDER,mSortOrder);

		if (mSlidingDrawer.isOpened()) {
			e.putBoolean(KEY_ACCOUNT_SHOW_SUMMARY, true);
			Log.d(TAG,"Sliding drawer is opened!");
		} else {
			e.putBoolean(KEY_ACCOUNT_SHOW_SUMMARY, false);
			Log.d(TAG,"Sliding drawer is closed!");
		}

		if(!e.commit())
		{
			Log.e(TAG, "Error on save preferences!");
		}
	}

	/**
	 * Converts an amount to home currency by dividing by the stored rate, truncating toward zero.
	 * Example: 1000 with rate 4.0 gives 250.
	 */
	private long getRatedAmount(long amount, int id) {		
		return (long)((double)amount/FinanceUtility.getRate(id));
	}

	boolean mHighLightItem[];
	/**
	 * Rebuilds the cursor, adapter and summary only when the type, sort column or order differs
	 * from the last run, the data changed, or the hide-closed setting flipped; otherwise it
	 * returns without work.
	 */
	private void updateList() {
		long t1 = new Date().getTime(), t2;

		if (mAccountType != mLastAccountType || 
				mSortBy != mLastSortBy || 
				mSortOrder != mLastSortOrder ||
				mDataChanged || 
				mHideClosed != FinanceUtility.getHideClosedAccount()) {

			mHideClosed = FinanceUtility.getHideClosedAccount();
			Log.d(TAG, "Updating account view list...");

			String selection = "";
			// Spinner position n filters type n-1. Example: position 3 with hide-closed on gives "
			// type=2 and  status=1 ".
			if (mAccountType != 0)
				selection += " type="+(mAccountType-1);

			if (FinanceUtility.getHideClosedAccount()) {
				if (!selection.isEmpty())
					selection += " and ";
				selection += " status=1 ";
			}

			String sort = "";
			// Maps the sort spinner position to a column; unknown positions fall back to name.
			switch(mSortBy) {
			case 0:
				sort =" name"; // sort by name
				break;
			case 1:
				sort =" type";// sort by type
				break;
			case 2:
				sort =" home_balance";		// sort by amount
				break;
			case 3:
				sort =" counts";
				break;
			case 4:
				sort = " s2";
				break;
			default:
				sort =" name"; // sort by name
				break;
			}
			if (mSortOrder == 0)
				sort += " asc"; // asc order
			else
				sort += " desc";// desc order

			// A secondary name sort keeps ties ordered. Example: amount, descending gives "
			// home_balance desc, name asc".
			if (mSortBy != 0)
				sort += ", name asc"; // sub sort by name

			// Totals are reset before the loop below adds each row of the new cursor.
			mCurrentBalance = 0;
			mTotalPostive = 0;
			mTotalNegative = 0;

			// The old cursor is released from activity management and closed before the new query
			// replaces it.
			if (mCursor != null)
			{
				stopManagingCursor(mCursor);
				mCursor.close();
			}
			mCursor = FinanceUtility.myManagedQuery(this, 
						FinanceDatabase.URI_ACCOUNT, 
						FinanceUtility.ACCOUNT_QUERY_SELECTION, 
						selection, null, sort);

			// Several columns drive views unrelated to their names: "status" fills the name text,
			// "seq" drives the percentage bar, and "w1"/"w2" set row backgrounds.
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, 
					R.layout.account_list, mCursor, 
					new String[] {"type","status","counts", "balance", "seq", "home_balance", "w1", "w2"}, 
					new int[] {R.id.linearLayout4, R.id.text_name, R.id.tvRecordCount, R.id.text_balance, R.id.progressBar1, R.id.tvHomeAmount, R.id.linearLayout3, R.id.linearLayoutName});

			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				public boolean setViewValue(View v, Cursor c, int columnIndex) {
					boolean result = false;

					// Balance is shown in the account's own currency; home_balance below shows the
					// converted value.
					if (c.getColumnName(columnIndex).equals("balance")) {
						long amount = c.getLong(columnIndex);
						int currencyId = c.getInt(c.getColumnIndex("currency_idx"));
						FinanceTextView tv = (FinanceTextView)v;

						tv.setText(FinanceUtility.formatAmount(currencyId, amount));
						result = true;
					} else if (c.getColumnName(columnIndex).equals("seq")) {
						ProgressBar pb = (ProgressBar)v;
						// The bar shows this account's share of the positive or negative total.
						// Example: -200 of a -800 negative total gives 25%, red; 300 of 1200 gives
						// 25%, green. A zero balance shows green at 0%.
						if (FinanceUtility.getShowNetworthPercent()) {
							long amount = getRatedAmount(c.getLong(c.getColumnIndex("balance")), c.getInt(c.getColumnIndex("currency_idx")));
							int percent=0;
							if (amount>=0) {
								// A zero total leaves percent at 0 instead of dividing by zero.
								if (mTotalPostive != 0)				    	
									percent = (int) (amount * 100 / mTotalPostive);

								pb.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_green));
							} else {
								if (mTotalNegative != 0)
									percent = (int) (amount *100/ mTotalNegative);

								pb.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_red));
							}
							pb.setMax(100);
							pb.setProgress(percent);						
							pb.setVisibility(View.VISIBLE);
						} else
						{
							pb.setVisibility(View.INVISIBLE);
						}

						result = true;
					} else if (c.getColumnName(columnIndex).equals("home_balance")) {
						FinanceTextView tv = (FinanceTextView)v;
						double d = c.getDouble(c.getColumnIndex("home_balance"));

						// home_balance is read as a double and rounded to the nearest whole unit
						// before formatting.
						tv.setText(FinanceUtility.formatAmountWithSymbol(FinanceUtility.getHomeCurrencyId(),Math.round(d)));
						result = true;
					} else if (c.getColumnName(columnIndex).equals("type")) {
						ImageView ll = (ImageView) v;
						switch (c.getInt(columnIndex)) {
						case 0:
							ll.setImageResource(R.drawable.wallet_icon_selector);		    			
							break;
						case 1:
							ll.setImageResource(R.drawable.bank_icon_selector);
							break;
						case 2:
							ll.setImageResource(R.drawable.creditcard_icon_selector);
							break;
						case 3:
							ll.setImageResource(R.drawable.safe_icon_selector);
							break;
						case 4:
							ll.setImageResource(R.drawable.loan_icon_selector);
							break;
						case 5:
							ll.setImageResource(R.drawable.medal_icon_selector);
							break;
						}
						// Status 3 disables the icon so its selector can show a disabled look.
						if (c.getInt(c.getColumnIndex("status"))==3)
							ll.setEnabled(false);
						else
							ll.setEnabled(true);

						result=true;
					} else if (c.getColumnName(columnIndex).equals("status")) {
						TextView tv = (TextView)v;
						tv.setText(c.getString(c.getColumnIndex("name")));
						result=true;
					} else if (c.getColumnName(columnIndex).equals("counts")) {
						// Returning false lets the adapter set the count text; returning true
						// leaves the view as inflated, hiding the number.
						if (FinanceUtility.getShowRegisterNumbers())
							result = false;
						else
							result = true;
					}else if (c.getColumnName(columnIndex).equals("w1")) {
						int i = c.getPosition();
						// Even cursor positions get the theme's shaded background and odd ones
						// none, giving alternating rows; recycled views need the explicit reset to
						// 0.
						if (i%2 == 0) {
							if (FinanceUtility.getThemeType() == FinanceUtility.THEME_WHITE)
								v.setBackgroundResource(R.drawable.list_item_white);
							else
								v.setBackgroundResource(R.drawable.list_item_black);
						} else
							v.setBackgroundResource(0);
						result = true;			
					} else if (c.getColumnName(columnIndex).equals("w2")) {
						int pos = c.getPosition();

						// Flags are indexed by list position, which is cursor position + 1. The
						// flag is cleared first so the flash plays once per request.
						if (mHighLightItem[pos+1]) {
							mHighLightItem[pos+1] = false;
							LinearLayout ll = (LinearLayout) v;
							TransitionDrawable td = (TransitionDrawable) ll.getBackground();
							// Runs the background transition forward in 200 ms, then back over
							// 1500 ms, giving a brief flash. The layout background must be a
							// TransitionDrawable.
							td.startTransition(200);
							td.reverseTransition(1500);
						}
						result = true;
					}

					return result;
				}
			});

			mAccountList.setEmptyView(findViewById(R.id.empty_list_view));

			saveListViewPosition();
			mAccountList.setAdapter(adapter);
			restoreListViewPosition();


			// Sums the converted balance of each row in the new cursor, so the totals follow the
			// current type and hide-closed filter.
			mCursor.moveToFirst();

			//adjust balance amount
			while (mCursor.getCount() > 0) {
				long amount = getRatedAmount(mCursor.getLong(mCursor.getColumnIndex("balance")), mCursor.getInt(mCursor.getColumnIndex("currency_idx")));			    
				mCurrentBalance += amount;
				// Positive and negative totals are kept apart to scale the green and red bars.
				if (amount > 0)
					mTotalPostive += amount;
				else
					mTotalNegative += amount;

				if (mCursor.isLast())
					break;
				mCursor.moveToNext();
			}

			FinanceTextView cb = (FinanceTextView) findViewById(R.id.current_balance);
			cb.setText(FinanceUtility.formatAmountWithSymbol(FinanceUtility.getHomeCurrencyId(),mCurrentBalance));


			t2 = new Date().getTime();

			// Net worth at the time returned by getNMonthEnd(t2, -1); the difference from the
			// current balance is shown in home currency.
			long preNetworth = prevNetworth(FinanceUtility.getNMonthEnd(t2, -1));
			FinanceTextView tv = (FinanceTextView)findViewById(R.id.TextView02);
			tv.setText(FinanceUtility.formatAmount(FinanceUtility.getHomeCurrencyId(),mCurrentBalance - preNetworth));
			Log.d(TAG,"preNetworth:" + preNetworth);

			double percent = 0;

			// Example: current 1100 and earlier 1000 give 10.0; an earlier value of 0 leaves
			// percent at 0.
			if (preNetworth != 0)
				percent = (mCurrentBalance-preNetworth) * 100.0 / preNetworth;

			Log.d(TAG,"percent:" + percent);

			ImageView iv = (ImageView)findViewById(R.id.imageView1);
			// Up arrow only for a positive change; the down arrow is replaced by no image when the
			// change is exactly 0.
			if (percent > 0)
				iv.setBackgroundResource(R.drawable.navigation_up_green);
			else
				iv.setBackgroundResource(R.drawable.navigation_down_red);

			if (percent == 0) {		    	
				iv.setBackgroundDrawable(null);
			}

			// Shows the magnitude with two decimals; direction comes from the arrow. Example:
			// -3.456 becomes " 3.46%".
			String percentChange = String.format(" %.02f%%",percent > 0 ? percent : -percent);
			FinanceTextView tv1 = (FinanceTextView)findViewById(R.id.TextView03);
			tv1.setText(percentChange);

			// Recording the state that produced this list lets the next call skip the query when
			// nothing has changed.
			mLastAccountType=mAccountType;
			mLastSortBy = mSortBy;
			mLastSortOrder = mSortOrder;

			Log.d(TAG, "Time consumed:[" + (t2-t1) + "]");
			mDataChanged = false;
		}
	}

	/**
	 * Sums each account's register amounts credited to it (to_account equal to its seq) before the
	 * given time, converted at that time's rate and truncated per account. It uses the same type
	 * filter as the list but not the hide-closed filter.
	 */
	private long prevNetworth(long time) {
		String selection = "";
		String[] selectionArgs = null;
		String sort = null;
		Log.d(TAG, new Date(time).toString());
		if (mAccountType != 0)
			selection += " type="+(mAccountType-1);

		Cursor c = this.getContentResolver().query(
				FinanceDatabase.URI_ACCOUNT, 
				new String[] {"type","time","seq", "_id", "currency_idx", "name", "utf3",
						"(select sum(amount) from finance_register a1, finance_account a2 " +
								"where a2.seq=a1.to_account and a2._id = finance_account._id and a1.time < "+time+") balance"},
				selection, 
				selectionArgs, 
				sort);

		long amount=0;
		for (int i=0; i<c.getCount(); i++) {
			c.moveToPosition(i);
			long tmp = (long) (c.getLong(c.getColumnIndex("balance")) / FinanceUtility.getCurrencyRateByDate(time, c.getInt(c.getColumnIndex("currency_idx"))));
			amount += tmp;
		}
		c.close();
		return amount;
	}

	/**
	 * The popup currently open, kept so each action can dismiss it.
	 */
	QuickActions qa = null;

	/**
	 * Builds a popup anchored on the tapped row with open, edit, delete, update balance and new
	 * transaction actions. Each action moves mCursor to mSelectItem when clicked, so the cursor
	 * must still hold the rows shown.
	 */
	void showQuickAction(View v) {
		qa = new QuickActions(v); 
		ActionItem open = new ActionItem(); 		
		open.setTitle(getText(R.string.open).toString());
		open.setIcon(getResources().getDrawable(R.drawable.book_open_bookmark_sticker));
		open.setOnClickListener(new OnClickListener() { 


			@Override
			public void onClick(View v) {
				SharedPreferences p = getSharedPreferences(TAG,0);

				SharedPreferences.Editor e = p.edit();

				// Same path as the plain tap: store the account seq for the register view, request
				// a requery, then switch to tab 1.
				mCursor.moveToPosition(mSelectItem);
				e.putInt("Register-account selected", mCursor.getInt(mCursor.getColumnIndex("seq")));
				if(!e.commit())
				{
					Log.e(TAG, "Error on save preferences!");
				}

				FinanceRegisterView.requestRequery();

				Finance_androidActivity parentAct = (Finance_androidActivity)getParent();
				parentAct.switchTab(1);
				if (qa != null)
					qa.window.dismiss();
			}

		});



		ActionItem edit = new ActionItem(); 
		edit.setTitle(getText(R.string.string_edit).toString());
		edit.setIcon(getResources().getDrawable(R.drawable.document_edit_sticker));
		edit.setOnClickListener(new OnClickListener() { 			

			@Override
			public void onClick(View v) {
				Cursor c = mCursor;
				c.moveToPosition(mSelectItem);
				long id = c.getLong(c.getColumnIndex("_id"));
				int seq = c.getInt(c.getColumnIndex("seq"));

				Intent act = new Intent(FinanceAccountView.this, FinanceAccountNew.class);
				// The editor receives the account's _id; -1 would create a new account.
				act.putExtra("_id", id);
				act.putExtra("themeId", Finance_androidActivity.mThemeId);
				startActivity(act);
				if (qa != null)
					qa.window.dismiss();
			}
		});

		ActionItem del = new ActionItem(); 			
		del.setTitle(getText(R.string.string_delete).toString());
		del.setIcon(getResources().getDrawable(R.drawable.bin_sticker));
		del.setOnClickListener(new OnClickListener() { 

			@Override
			public void onClick(View v) {					    			
				Cursor c = mCursor;
				c.moveToPosition(mSelectItem);
				long id = c.getLong(c.getColumnIndex("_id"));
				int seq = c.getInt(c.getColumnIndex("seq"));

				// Removes the account and every row keyed by its seq in registers, transactions,
				// report filters, memorized transactions and associated registers, so no entries
				// point at the deleted account.
				getContentResolver().delete(FinanceDatabase.URI_ACCOUNT, "_id="+id, null);// delete finance account db entry
				getContentResolver().delete(FinanceDatabase.URI_REGISTER, "to_account="+seq+" or from_account="+seq, null);// delete finance register db entry
				getContentResolver().delete(FinanceDatabase.URI_TRANSACTION, "from_id="+seq+" or to_id="+seq, null);// delete transaction entry
				getContentResolver().delete(FinanceDatabase.URI_REPORT_FILTER, "type='account' and idx="+seq, null);// delete any report filter, which with this account selected
				getContentResolver().delete(FinanceDatabase.URI_REPORT_FILTER, "type='transfer' and idx="+seq, null);// delete any report filter, which with this account selected
				getContentResolver().delete(FinanceDatabase.URI_MEMORIZED_TRANSACTION, "to_account="+seq+" or from_account="+seq, null);// delete any memorized transaction, which involve this account
				getContentResolver().delete(FinanceDatabase.URI_ASSOCIATE_REGISTER, "target_account="+seq+" or account_from="+seq+" or account_to="+seq, null);// delete any associate register, which involve this account
				if (qa != null)
					qa.window.dismiss();
				// Reloads settings and list; the observer also marks the data changed after these
				// deletes.
				onResume(); // update account list
			}
		});

		ActionItem add = new ActionItem(); 			
		add.setTitle(getText(R.string.new_trans).toString());
		add.setIcon(getResources().getDrawable(R.drawable.button_add_sticker));
		add.setOnClickListener(new OnClickListener() { 

			@Override
			public void onClick(View v) {					    			
				Cursor c = mCursor;
				c.moveToPosition(mSelectItem);
				long id = c.getLong(c.getColumnIndex("_id"));
				int seq = c.getInt(c.getColumnIndex("seq"));

				Intent act = new Intent(FinanceAccountView.this, FinanceRegisterEditor.class);					        		        	
				// rowId -1 opens the editor for a new entry on this account.
				act.putExtra("rowId", (long)-1);
				act.putExtra("account_id", seq);						
				act.putExtra("themeId", Finance_androidActivity.mThemeId);
				startActivity(act);
				FinanceRegisterView.requestRequery();

				if (qa != null)
					qa.window.dismiss();
			}
		});

		ActionItem update = new ActionItem(); 			
		update.setTitle(getText(R.string.udpate_balance).toString());
		update.setIcon(getResources().getDrawable(R.drawable.button_synchronize_sticker));
		update.setOnClickListener(new OnClickListener() { 

			@Override
			public void onClick(View v) {					    			
				// The popup is dismissed before the cursor is read and the balance editor starts.
				if (qa != null)
					qa.window.dismiss();
				Cursor c = mCursor;
				c.moveToPosition(mSelectItem);
				int seq = c.getInt(c.getColumnIndex("seq"));
				Intent act = new Intent(FinanceAccountView.this, FinanceUpdateBalance.class);
				act.putExtra("account_id", seq);
				// Passes the balance in the account's own currency as the starting value.
				act.putExtra("balance", c.getLong(c.getColumnIndex("balance")));					        		        	
				act.putExtra("themeId", Finance_androidActivity.mThemeId);
				startActivity(act);
				FinanceRegisterView.requestRequery();					          
			}


		});			

		qa.addActionItem(open);
		qa.addActionItem(edit);
		qa.addActionItem(del);
		qa.addActionItem(update);
		qa.addActionItem(add);		
		qa.setAnimationStyle(QuickActions.ANIM_AUTO);
		qa.show();		  
	}
    /**
     * Menu items map by index: 0 edits, 1 deletes with the same cascade as the quick action, 2
     * adds a register entry. The row is read from mCursor at mSelectItem when an item is clicked.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(getText(R.string.string_actions))
                    .setItems(R.array.account_menu_item, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            	Cursor c = mCursor;
                            	c.moveToPosition(mSelectItem);
                            	long id = c.getLong(c.getColumnIndex("_id"));
                            	int seq = c.getInt(c.getColumnIndex("seq"));
                            	Intent act;
                                    switch (which) {
                                    case 0: //edit account
                                            act = new Intent(FinanceAccountView.this, FinanceAccountNew.class);
                                            act.putExtra("_id", id);
                    						act.putExtra("themeId", Finance_androidActivity.mThemeId);
                                            startActivity(act);
                                            break;
                                    case 1: //delete account
                                            getContentResolver().delete(FinanceDatabase.URI_ACCOUNT, "_id="+id, null);// delete finance account db entry
                                            getContentResolver().delete(FinanceDatabase.URI_REGISTER, "to_account="+seq+" or from_account="+seq, null);// delete finance register db entry
                                            getContentResolver().delete(FinanceDatabase.URI_TRANSACTION, "from_id="+seq+" or to_id="+seq, null);// delete transaction entry
                                            getContentResolver().delete(FinanceDatabase.URI_REPORT_FILTER, "type='account' and idx="+seq, null);// delete any report filter, which with this account selected
                                            getContentResolver().delete(FinanceDatabase.URI_REPORT_FILTER, "type='transfer' and idx="+seq, null);// delete any report filter, which with this account selected
                                            getContentResolver().delete(FinanceDatabase.URI_MEMORIZED_TRANSACTION, "to_account="+seq+" or from_account="+seq, null);// delete any memorized transaction, which involve this account
                                            getContentResolver().delete(FinanceDatabase.URI_ASSOCIATE_REGISTER, "target_account="+seq+" or account_from="+seq+" or account_to="+seq, null);// delete any associate register, which involve this account
                                            onResume(); // update account list
                                            break;
                                    case 2: //add register
                                            act = new Intent(FinanceAccountView.this, FinanceRegisterEditor.class);					        		        	
                                            act.putExtra("rowId", (long)-1);
                                            act.putExtra("account_id", seq);						
                    						act.putExtra("themeId", Finance_androidActivity.mThemeId);
                                            startActivity(act);
                                            break;
                                    }
                            }
                    })
                    .create();
            return dialog;
    }
    
    /**
     * The running refresh task, or null; set in onRefresh and cleared in onPostExecute.
     */
    AsyncTask mATask = null;
    
    @Override
	public void onBackPressed() {		
    	// cancel(true) may interrupt the network call; updateQuote also checks isCancelled between
    	// accounts.
    	if (mATask != null)
    		mATask.cancel(true);
		// Back is handled by the parent activity that hosts the tabs.
		getParent().onBackPressed();
	}

	class myContentObserver extends ContentObserver {

    	public myContentObserver(Handler handler) {
    		super(handler);
    	}

    	@Override
    	public void onChange(boolean selfchange) {
    		super.onChange(selfchange);
    		// Set even when posting is disabled, so the next updateList, for example from
    		// onResume, still re-queries.
    		mDataChanged = true;

    		
    		if (!Finance_androidActivity.mDisableDataObserver)
    		{
    			// Removing any pending message before posting again collapses a burst of changes,
    			// such as the seven deletes of one account, into a single updateList 100 ms after
    			// the last one.
    			handler.removeMessages(MSG_UPDATE_LIST);
    			handler.sendEmptyMessageDelayed(MSG_UPDATE_LIST, 100);
    		}
    		

    	}
    }


    
    /**
     * Created during activity construction on the main thread, so handleMessage runs there and may
     * update views for messages posted from the refresh task or the observer.
     */
    public Handler handler = new Handler() {
    	public void handleMessage(Message msg) {
    		switch(msg.what) {
    		case MSG_UPDATE_RATE:
    		{
    			Bundle data = msg.getData();
    			// Shows which account or currency is being queried in the pull-down header.
    			mAccountList.setLastUpdatedText("Query "+data.getString("info") + "..."); 			
    			int currencyId = data.getInt("currency_idx");

    			// List positions 1..count map to cursor rows 0..count-1, matching the index scheme
    			// of mHighLightItem.
    			for (int i=1;i<=mCursor.getCount(); i++) {
    				Cursor c = (Cursor)mAccountList.getItemAtPosition(i);
    				if (c == null) {
    					Log.e(TAG,"Cursor is null");
    					continue;
    				}
    				if (c.getColumnIndex("currency_idx") < 0) {
    					Log.e(TAG,"currency idx index:"+ c.getColumnIndex("currency_idx"));
    					continue;
    				}
    				if (c.getInt(c.getColumnIndex("currency_idx"))==currencyId) {
    					// invalidate requests a redraw; the flag is consumed when the w2 column is
    					// next bound, which starts the flash.
    					mHighLightItem[i] = true;
    					mAccountList.invalidate();
    				}
    			}
     			break;
     		}
    		case MSG_UPDATE_LIST:
    		{
    			// Runs the rebuild on the main thread; updateList re-queries because the observer
    			// set mDataChanged.
    			updateList();
    			break;
    		}
    		}
    	}

    };
}
