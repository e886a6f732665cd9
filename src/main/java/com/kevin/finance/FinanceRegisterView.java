/*
 * Shows the money register for one account or for all accounts, with an ending balance and day,
 * week, month and year expense totals, and lets the user view, edit, delete or copy single
 * entries. A full reload runs on a background thread in run(): it queries the register provider,
 * turns each row into a string map with registerCursorToMap, adds up the running balance and
 * totals, keeps rows inside the pinned time window, sorts, and then posts MSG_DATA_SET_READY so
 * the handler builds the adapter on the UI thread. startSortThread holds the one-permit semaphore
 * until run() ends, so reloads and re-sorts never overlap. Small changes from the editor or the
 * quick actions skip the reload: their _ids collect in mAddList, mRemoveList and mModifyList, and
 * partialyUpdateResultList patches the list, balances and totals in place. A content observer only
 * sets the requery flag, and onResume acts on that flag.
 */
package com.kevin.finance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pdfjet.Align;
import com.pdfjet.Border;
import com.pdfjet.Cell;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Point;
import com.pdfjet.Table;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Implements Runnable so that the activity itself is the body of the worker thread that
 * startSortThread creates for each reload or re-sort.
 */
public class FinanceRegisterView extends Activity implements Runnable {
	private static final String TAG = "FinanceRegisterView";

	/**
	 * Holds a single permit. startSortThread takes it and run() gives it back after sorting, so a
	 * second sort request waits in the caller until the previous run has finished.
	 */
	protected final Semaphore available = new Semaphore(1);
	/**
	 * Brackets the creation of the adapter, the filtering on each search keystroke and the
	 * filtered-sum pass in MSG_FILTER_CHANGE.
	 */
	protected final Semaphore mAdapterLock = new Semaphore(1);

	/**
	 * These preference keys are read in onCreate and updateAccountSpinner and written in onPause,
	 * all in the "FinanceAccountView" preferences file.
	 */
	public static final String KEY_REGISTER_VIEW_SELECTED_ACCOUNT = "Register-account selected";
	public static final String KEY_REGISTER_VIEW_SORT_BY = "Register-sort by";
	public static final String KEY_REGISTER_VIEW_SORT_ORDER = "Register-sort order";
	public static final String KEY_REGISTER_VIEW_PIN_STATE = "Register-pin state";
	public static final String KEY_REGISTER_VIEW_SHOW_SUMMARY = "Register-show summary";

	public static final String KEY_SELECTION = "Selection";
	public static final String KEY_SORT_BY = "Sort by";
	public static final String KEY_SORT_ORDER = "Sort order";
	public static final String PREFERENCES_FILE = "FinanceRegisterView";

	/**
	 * One fixed file on external storage; viewByPdf writes over it each time an entry is shown as
	 * a PDF.
	 */
	static final String REGISTER_VIEW_PDF_FILE = Environment
			.getExternalStorageDirectory() + "/kafinance//register.pdf";
	/**
	 * Static and true only while run() is working. The progress dialog message is sent with a 300
	 * ms delay and checks this flag, so a sort that ends sooner never shows the dialog.
	 */
	protected static boolean mInSorting = false;

	// Set when the register data has to be queried again,
	// e.g. after related tables changed or the account or time filter changed.
	protected static boolean mRequestRequery = false;

	/**
	 * Static so that the content observer can set it from any thread. onResume reloads only while
	 * it is set, and run() queries the provider only while it is set; otherwise run() just
	 * re-sorts the current list.
	 */
	public static void requestRequery() {
		mRequestRequery = true;
	}

	/**
	 * The sorting progress dialog; it is null whenever no dialog is showing, and
	 * MSG_DATA_SET_READY dismisses it and sets it back to null.
	 */
	protected ProgressDialog pd = null;
	private PositionViewBinderAdapter mResultAdapter;

	// Rows of the register list, one map per register entry.
	protected List<HashMap<String, String>> mResultList;
	/**
	 * Position in the account spinner. Position 0 is the "all accounts" entry whose seq is -1, and
	 * the real accounts follow from position 1.
	 */
	private int mAccountPos = 0;
	private int mSortOrder = 0;
	private int mSortBy = 0;
	/**
	 * Account position of the last completed query; updateList compares it with mAccountPos to
	 * decide whether a reload is needed.
	 */
	private int mLastAccountPos = -1;

	/**
	 * _id of the row that was last tapped or long-pressed; the quick action handlers act on it,
	 * and -1 means no row.
	 */
	private long mClickedId = -1;
	private EditText mEtSearch;
	private SlidingDrawer mSlidingDrawerSearch;
	private SlidingDrawer mSlidingDrawerSummary;
	private ImageButton mBtnSortOrder;

	/**
	 * Index of the first visible row and the top offset of the second child, saved just before the
	 * list gets a new adapter.
	 */
	int mTopRow = 0;
	int mTopPos = 0;

	/**
	 * Pinned time window. run() keeps only rows with mTimeStart <= time < mTimeEnd; the default
	 * MIN/MAX pair keeps every row.
	 */
	long mTimeStart = Long.MIN_VALUE;
	long mTimeEnd = Long.MAX_VALUE;

	/**
	 * seq of the selected account, or -1 for all accounts. It is set by getAccountId and chooses
	 * between the home currency and the account currency when amounts are formatted.
	 */
	protected int mAccountId;

	/**
	 * Computed in run() and then adjusted in partialyUpdateResultList. The expense totals are sums
	 * of negative amounts, so they are zero or negative.
	 */
	protected long mCurrentBalance;
	protected long mCurrentWeekExpense;
	protected long mCurrentDayExpense;
	protected long mCurrentMonthExpense;
	protected long mCurrentYearExpense;
	protected long mCount = 0;

	protected FinancePullDownListView mListViewRegister = null;
	protected Spinner mAccountSpinner = null;
	/**
	 * _ids of register rows added, removed or modified since the last partial update. They are
	 * filled from the editor result or by the quick actions, and partialyUpdateResultList empties
	 * them.
	 */
	List<Long> mAddList = new ArrayList<Long>();
	List<Long> mRemoveList = new ArrayList<Long>();
	List<Long> mModifyList = new ArrayList<Long>();
	QuickActions qa = null;
	/**
	 * Maps each row _id to its index in mResultList; partialyUpdateResultList rebuilds it each
	 * time, before it removes anything.
	 */
	HashMap<Long, Integer> mIdToPosMap;

	/**
	 * Message codes for the handler below: show the delayed progress dialog, publish a finished
	 * list, and recompute the summary after the search text changes.
	 */
	static final int MSG_SHOW_PROGRESS_DIALOG = 0;
	static final int MSG_DATA_SET_READY = 1;
	static final int MSG_FILTER_CHANGE = 2;
	/**
	 * Built in a field initializer with the no-argument constructor, so it is bound to the looper
	 * of the thread that creates the activity, which is the UI thread; the worker thread talks to
	 * the UI only through it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_PROGRESS_DIALOG:
				// Shows the dialog only if none is up and the sort is still running 300 ms after
				// it was requested.
				if (pd == null && mInSorting == true) {
					pd = ProgressDialog
							.show(FinanceRegisterView.this,
									FinanceRegisterView.this
											.getText(R.string.string_sorting_data),
									FinanceRegisterView.this
											.getText(R.string.string_please_wait));
				}
				break;
			case MSG_DATA_SET_READY:
				Log.d(TAG, "Receive Message from:" + msg.what);
				// The fresh data is now in place, so the next onResume will not query again unless
				// the observer or a filter change sets the flag.
				mRequestRequery = false;
				if (pd != null) {
					pd.dismiss();
				}
				pd = null;
				udpateSummary(mCurrentBalance, mCurrentWeekExpense, mCurrentDayExpense,
						mCurrentMonthExpense, mCurrentYearExpense);
				try {
                    // A new adapter is built over the new mResultList on every reload. The column
                    // keys and view ids are paired by their order, and the binder below formats
                    // the fields that need it.
                    mAdapterLock.acquire();
					mResultAdapter = new PositionViewBinderAdapter(
							FinanceRegisterView.this, mResultList,
							R.layout.register_list_item, new String[] {
									"time_unformatted", "payee_idx", "amount",
									"clr_R", "ref", "category_id", "balance",
									"future", "_id" }, new int[] {
									R.id.text_date, R.id.text_payee,
									R.id.text_amount, R.id.text_rc,
									R.id.text_ref, R.id.text_category,
									R.id.text_register_balance, R.id.topView,
									R.id.view1 });
                    mAdapterLock.release();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}

				// Returning true means the binder has set the view itself; returning false leaves
				// the view to the adapter's default binding.
				mResultAdapter.setViewBinder(new PositionViewBinderAdapter.ViewBinder() {
							// Check each data for binding of this view.
							public boolean setViewValue(View view,
									Object data, String textRepresentation, int row) {
								switch (view.getId()) {
								// topView carries the "future" flag. Rows dated later than the
								// time of loading alternate between two green shades, and other
								// rows alternate between a theme drawable and transparent.
								case R.id.topView:
									// Hightlight the row of the future data.
									if (textRepresentation.compareTo("1") == 0) {
										if (row % 2 == 0
												) {
											view.setBackgroundResource(R.color.darkseagreen);
										} else {
											view.setBackgroundResource(R.color.mediumseagreen);
										}
									} else {
										if (row % 2 == 0) {
                                            if(FinanceUtility.getThemeType() == FinanceUtility.THEME_WHITE)
                                                view.setBackgroundResource(R.drawable.list_item_white);
                                            else
											    view.setBackgroundResource(R.drawable.list_item_black);
                                        }
										else {
											view.setBackgroundResource(R.color.transparent);
										}
									}
									return true;
								case R.id.text_date:
									// time_unformatted holds epoch milliseconds as text, and it is
									// formatted only for display.
									long val = Long.valueOf(textRepresentation);
									((TextView) view)
											.setText(FinanceUtility
													.longToDateString(val));
									return true;
								case R.id.text_rc:
									// clr_R holds an integer status. Two specific values get short
									// labels and any other value shows blank.
									int clr = Integer.valueOf(textRepresentation).intValue();
									String clrStr = "";
									switch (clr) {
									case 42:
										clrStr = "clr";
										break;
									case 88:
										clrStr = "R";
										break;
									default:
										break;
									}
									((TextView) view).setText(clrStr);
									return true;
								case R.id.text_amount:
									// "amount" is stored as "to_account,amount" so each row is
									// formatted in its own account's currency; for example
									// "3,-1250" formats -1250 with the currency of account 3.
									String[] amount = textRepresentation.split(",");
									((TextView) view)
											.setText(FinanceUtility
													.formatAmount(
															FinanceUtility
																	.getAccountCurrency(Integer
																			.valueOf(amount[0])),
															Long.valueOf(amount[1])));
									return true;
								case R.id.view1:
									if (FinanceUtility.getShowSubBalance())
										view.setVisibility(View.VISIBLE);
									else
										view.setVisibility(View.GONE);
									return true;
								case R.id.text_register_balance:
									// For all accounts, run() converted the amounts before adding
									// them up, so the running balance is shown in the home
									// currency; for one account it uses that account's currency.
									if (FinanceUtility.getShowSubBalance()) {
										view.setVisibility(View.VISIBLE);
										if (mAccountId == -1)
											((TextView) view)
													.setText(FinanceUtility
															.formatAmount(
																	FinanceUtility
																			.getHomeCurrencyId(),
																	Long.valueOf(textRepresentation)));
										else
											((TextView) view)
													.setText(FinanceUtility
															.formatAmount(
																	FinanceUtility
																			.getAccountCurrency(mAccountId),
																	Long.valueOf(textRepresentation)));
									} else
										view.setVisibility(View.GONE);
									return true;
								}
								return false;
							}
						});
				// The scroll position is saved before the adapter is replaced, because setAdapter
				// puts the list back at the top.
				saveListViewPosition();
				mListViewRegister.setAdapter(mResultAdapter);
				restoreListViewPosition();
				mResultAdapter.notifyDataSetChanged();
				// The current search text is applied again, so the filter still holds after a
				// reload.
				mResultAdapter.getFilter().filter(
						mEtSearch.getText().toString());
				break;
			// Sent one second after each search keystroke. It adds up the rows the adapter now
			// holds to show a balance for the search result.
			case MSG_FILTER_CHANGE:
				try {
					mAdapterLock.acquire();
					List<HashMap<String, String>> list = (List<HashMap<String, String>>) (List) mResultAdapter.getList();
					long balance = 0;
					for (int i = 0; i < list.size(); i++) {
						HashMap<String, String> map = list.get(i);
						long amount = Long.valueOf(map
								.get("amount_unformatted"));
						int toAccount = Integer.valueOf(map
								.get("to_account"));
						// For all accounts each amount is converted by the rate of its own
						// account's currency, the same way run() converts it.
						if (mAccountId == -1)
							balance += getRatedAmount(0, amount, toAccount);
						else
							balance += amount;
					}

					// With no search text the full totals are shown again; otherwise the summary
					// shows the matched rows' sum and zero for every expense period.
					if (mEtSearch.getText().toString().trim().compareTo("") == 0)
						udpateSummary(mCurrentBalance, mCurrentWeekExpense,
								mCurrentDayExpense, mCurrentMonthExpense,
								mCurrentYearExpense);
					else
						udpateSummary(balance, 0, 0, 0, 0);
					mAdapterLock.release();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				break;
			}
		}
	};

	/**
	 * Passes a null handler to its super constructor, so onChange may arrive on any thread; for
	 * that reason it only sets the static requery flag and touches no views.
	 */
	private class MyContentObserver extends ContentObserver {

		public MyContentObserver() {
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			FinanceRegisterView.requestRequery();
		}

	}

	/**
	 * Builds the spinner list with the "all accounts" entry (seq -1) first, then the accounts
	 * sorted by name. Each account's list index is its cursor position plus one.
	 */
	private void updateAccountSpinner() {
		// Read the last selected account id, so user can choose the same
		// account next time.
		SharedPreferences p = getSharedPreferences(
				"FinanceAccountView",
				Context.MODE_PRIVATE);
		// seq of the account that was selected last time; 0 when nothing has been stored yet.
		int seq = p.getInt(KEY_REGISTER_VIEW_SELECTED_ACCOUNT, 0);
		String selection = "";
		if (FinanceUtility.getHideClosedAccount()) {
			// Do not include closed account.
			// status = 1 mean the account is not closed.
			selection = " status=1 ";
		}
		Cursor c = FinanceUtility.myManagedQuery(this,
				FinanceDatabase.URI_ACCOUNT, null, selection, null, "name asc");
		c.moveToFirst();

		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("seq", "-1");
		map.put("name", getText(R.string.string_all_account).toString());
		list.add(map);

		int i = 1;
		// An empty cursor skips the loop, so only the "all accounts" entry is left; otherwise the
		// isLast check ends the loop after the final row.
		while (c.getCount() > 0) {
			map = new HashMap<String, String>();

			int seq_id = c.getInt(c.getColumnIndex("seq"));
			String name = c.getString(c.getColumnIndex("name"));

			map.put("seq", "" + seq_id);
			map.put("name", name);
			list.add(map);

			// For example, if the stored seq belongs to the third account by name, mAccountPos
			// becomes 3 and the selected account index becomes 2. If no account matches,
			// mAccountPos keeps its current value.
			if (seq_id == seq) {
				mAccountPos = i;
				FinanceUtility.setSelectedAccount(mAccountPos - 1);
			}

			if (c.isLast())
				break;

			c.moveToNext();
			i++;
		}
		Log.d(TAG, "Account pos " + mAccountPos);
		SimpleAdapter adapter = new SimpleAdapter(FinanceRegisterView.this,
				list, R.layout.my_simple_spinner_item, new String[] { "name" },
				new int[] { R.id.text1 });
		adapter.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);
		mAccountSpinner.setAdapter(adapter);
	}

	/**
	 * The first selected pin button picks today, this week, this month or this year, each computed
	 * around the current time. With no pin selected the window is left as it was, so callers reset
	 * it to the full range first.
	 */
	void setTimeDuration() {
		long now = new Date().getTime();
		for (int i = 0; i < mBtnPin.length; i++) {
			if (mBtnPin[i].isSelected()) {
				switch (i) {
				case 0:
					mTimeStart = FinanceUtility.getNDayStart(now, 0);
					mTimeEnd = FinanceUtility.getNDayEnd(now, 0);
					break;
				case 1:
					mTimeStart = FinanceUtility.getNWeekStart(now, 0);
					mTimeEnd = FinanceUtility.getNWeekEnd(now, 0);
					break;
				case 2:
					mTimeStart = FinanceUtility.getNMonthStart(now, 0);
					mTimeEnd = FinanceUtility.getNMonthEnd(now, 0);
					break;
				case 3:
					mTimeStart = FinanceUtility.getNYearStart(now, 0);
					mTimeEnd = FinanceUtility.getNYearEnd(now, 0);
					break;
				default:
					mTimeStart = Long.MIN_VALUE;
					mTimeEnd = Long.MAX_VALUE;
					break;
				}
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "FinanceRegisterView onCreated!");
		// Forces the first onResume to load the spinner and the list.
		mRequestRequery = true;
		mInSorting = false;
		requestRequery();
		// The theme has to be set before setContentView so that the layout is inflated with it.
		setTheme(Finance_androidActivity.mThemeId); 
		setContentView(R.layout.register_layout);
		mTvPadding = (TextView) findViewById(R.id.text_date);
		mObserver = new MyContentObserver();
		// Changes to accounts, payees, categories, currencies and rate history alter names or
		// converted amounts in the rows, so they request a full reload. The register table is not
		// observed here; its changes reach the list through the add, remove and modify lists.
		getContentResolver().registerContentObserver(
				FinanceDatabase.URI_ACCOUNT, true, mObserver);
		getContentResolver().registerContentObserver(
				FinanceDatabase.URI_PAYEE, true, mObserver);
		getContentResolver().registerContentObserver(
				FinanceDatabase.URI_CATEGORY, true, mObserver);
		getContentResolver().registerContentObserver(
				FinanceDatabase.URI_CURRENCY, true, mObserver);
		getContentResolver().registerContentObserver(
				FinanceDatabase.URI_CURRENCY_HISTORY, true,
				mObserver);

		mEtSearch = (EditText) findViewById(R.id.editText1);
		mEtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each keystroke filters at once and queues one more delayed summary message, so
				// fast typing can queue several MSG_FILTER_CHANGE messages.
				if (mResultAdapter != null) {
					try {
					    mAdapterLock.acquire();
					mResultAdapter.getFilter().filter(s);
					handler.sendEmptyMessageDelayed(MSG_FILTER_CHANGE, 1000);
					mAdapterLock.release();
					} catch (Exception e) {
						Log.e(TAG, e.toString());
					}
				} else
					Log.e(TAG, "mResultAdapter is null!!");
			}

		});

		mSlidingDrawerSummary = (SlidingDrawer) findViewById(R.id.slidingDrawer1);
		SharedPreferences p = getSharedPreferences(
				"FinanceAccountView", Context.MODE_PRIVATE);
		// Sort settings and the summary drawer state are restored from the same preferences file
		// that onPause writes.
		mSortBy = p.getInt(KEY_REGISTER_VIEW_SORT_BY, 0);
		mSortOrder = p.getInt(KEY_REGISTER_VIEW_SORT_ORDER, 0);
		if (p.getBoolean(KEY_REGISTER_VIEW_SHOW_SUMMARY, true))
			mSlidingDrawerSummary.open();
		else
			mSlidingDrawerSummary.close();
		mSlidingDrawerSearch = (SlidingDrawer) findViewById(R.id.slidingDrawer2);
		mSlidingDrawerSearch
				.setOnDrawerOpenListener(new OnDrawerOpenListener() {
					public void onDrawerOpened() {
						mEtSearch.requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(mEtSearch, 0);
					}
				});
		mSlidingDrawerSearch
				.setOnDrawerCloseListener(new OnDrawerCloseListener() {
					public void onDrawerClosed() {
						mEtSearch.clearFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						 imm.hideSoftInputFromWindow(mEtSearch.getWindowToken(), 0);
					}
				});
		mBtnSortOrder = (ImageButton) findViewById(R.id.imageButton1);
		// Toggles between 0 (ascending) and 1 (descending) and re-sorts on the worker thread.
		mBtnSortOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.isSelected()) {
					v.setSelected(false);
					mSortOrder = 0;
					startSortThread();
				} else {
					v.setSelected(true);
					mSortOrder = 1;
					startSortThread();
				}
			}
		});
		mBtnSortOrder.setSelected(mSortOrder == 1);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.register_sort_type, R.layout.my_simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);

		mAccountSpinner = (Spinner) findViewById(R.id.spinner1);
		Spinner sort = (Spinner) findViewById(R.id.spinner2);
		Log.d(TAG, "Set initial sort by:" + mSortBy);
		mAccountSpinner.setPrompt(getText(R.string.string_select_account));
		sort.setAdapter(adapter);
		sort.setSelection(mSortBy);
		Log.d(TAG, "account seq:" + mAccountPos);

		mAccountSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Saves the seq of the chosen spinner item as the selected account, which
						// the add button later passes to the editor.
						FinanceUtility
								.setSelectedAccount(Integer
										.valueOf(((HashMap<String, String>) mAccountSpinner
												.getAdapter().getItem(position))
												.get("seq")));
						// Only a real change of position triggers a reload. onResume sets the
						// selection to mAccountPos, which already matches, so that call does not
						// reload a second time.
						if (mAccountPos != position) {
							mAccountPos = position;
							mRequestRequery = true;
							updateList(true);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		sort.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG, "sort by spinner position:" + position
						+ " mSortBy:" + mSortBy);
				// The spinner position is the mSortBy code that sort() reads: 0 is time, 1 ref, 2
				// payee, 3 status, 4 amount and 5 category.
				if (mSortBy != position) {
					mSortBy = position;
					startSortThread();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		mListViewRegister = (FinancePullDownListView) findViewById(R.id.lvRegisterList);
		mListViewRegister.setCacheColorHint(0);
		mListViewRegister.setTipText(
				getText(R.string.pull_down_to_add).toString(),
				"",
				getText(R.string.release_to_add).toString());
		mListViewRegister.setProgressBarVisible(false);
		mListViewRegister.setLastUpdatedText("");
		mListViewRegister.setEmptyView(findViewById(R.id.empty_list_view));
		mListViewRegister.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The list position is one more than the adapter index, so arg2 - 1 picks the map
				// of the row that was tapped.
				HashMap<String, String> map = (HashMap<String, String>) mResultAdapter
						.getItem(arg2 - 1);
				mClickedId = Long.valueOf(map
						.get("_id"));
                // When the long-click menu is on, a tap runs the default action (0 is the PDF
                // view, any other value the editor) and a long press opens the quick actions. When
                // it is off, a tap opens the quick actions, but only while tab 1 is current.
                if(FinanceUtility.getLongClickShowMenu()) {
                    if (FinanceUtility.getDefActRegView() == 0)
                        viewByPdf(mClickedId);
                    else {
                        Intent act = new Intent(FinanceRegisterView.this,
						FinanceRegisterEditor.class);
                        act.putExtra("rowId", mClickedId);
                        act.putExtra("themeId", Finance_androidActivity.mThemeId);
                        startActivityForResult(act, 0);
                    }
                }
                else {
                    if(Finance_androidActivity.getTabHost().getCurrentTab() == 1) {
                        showQuickAction(arg1);
                    }
                }
			}

		});
        if(FinanceUtility.getLongClickShowMenu()) {
            mListViewRegister
                    .setOnItemLongClickListener(new OnItemLongClickListener() {

                        @Override
                        public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                                       int arg2, long arg3) {
                            if (Finance_androidActivity.getTabHost().getCurrentTab()
                                    == 1) {
                                HashMap<String, String> map = (HashMap<String, String>) mResultAdapter
                                        .getItem(arg2 - 1);
                                long id = Long.valueOf(map.get("_id"));
                                mClickedId = id;
                                showQuickAction(arg1);
                            }
                            return true;
                        }

                    });
        }
		mListViewRegister
				.setonRefreshListener(new FinancePullDownListView.OnRefreshListener() {
					public void onRefresh() {
						// The short background pause lets onPostExecute run on the UI thread after
						// the pull-down gesture, where it ends the refresh state and opens the
						// editor.
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								try {
									Thread.sleep(10);
								} catch (Exception e) {
									e.printStackTrace();
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								mListViewRegister.onRefreshComplete();

								// Open the editor for a new entry in the selected account.
								Intent act = new Intent(
										FinanceRegisterView.this,
										FinanceRegisterEditor.class);
								// rowId -1 asks the editor for a new entry, and the account is the
								// seq of the current spinner item, which is -1 for all accounts.
								act.putExtra("rowId", -1L);
								SimpleAdapter adapter = (SimpleAdapter) mAccountSpinner
										.getAdapter();
								act.putExtra(
										"account_id",
										Integer.valueOf(((HashMap<String, String>) adapter
												.getItem(mAccountSpinner
														.getSelectedItemPosition()))
												.get("seq")));
								act.putExtra("themeId", Finance_androidActivity.mThemeId);
								startActivityForResult(act, 0);
							}
						}.execute(null, null, null);
					}

				});
		// Touches on the list go to a gesture detector built with the parent activity.
		gestureDetector = new GestureDetector(new MyGestureDetector(getParent()));
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		mListViewRegister.setOnTouchListener(gestureListener);
		LinearLayout ll = (LinearLayout) findViewById(R.id.content1);
		ll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mSlidingDrawerSummary.animateClose();
			}

		});
		ImageButton ib = (ImageButton) findViewById(R.id.imageButton2);
		ib.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new entry is only offered when at least one account exists; otherwise a
				// warning toast is shown.
				Cursor c = FinanceRegisterView.this.getContentResolver().query(
						FinanceDatabase.URI_ACCOUNT, null, null, null, null);
				c.moveToFirst();
				if (c.getCount() == 0)
					Toast.makeText(
							FinanceRegisterView.this,
							FinanceRegisterView.this.getText(
									R.string.warn_no_account).toString(),
							Toast.LENGTH_SHORT).show();
				else {
					Intent act = new Intent(FinanceRegisterView.this,
							FinanceRegisterEditor.class);
					act.putExtra("rowId", -1L);
					act.putExtra("account_id",
							FinanceUtility.getSelectedAccount());
                    act.putExtra("themeId", Finance_androidActivity.mThemeId);
					startActivityForResult(act, 0);
				}
				c.close();
			}
		});
		mImageBtnPin1 = (ImageButton) findViewById(R.id.imageBtnPin1);
		mImageBtnPin2 = (ImageButton) findViewById(R.id.imageBtnPin2);
		mImageBtnPin3 = (ImageButton) findViewById(R.id.imageBtnPin3);
		mImageBtnPin4 = (ImageButton) findViewById(R.id.imageBtnPin4);
		mImageBtnPin1.setTag(0);
		mImageBtnPin2.setTag(1);
		mImageBtnPin3.setTag(2);
		mImageBtnPin4.setTag(3);

		mBtnPin = new ImageButton[4];
		mBtnPin[0] = mImageBtnPin1;
		mBtnPin[1] = mImageBtnPin2;
		mBtnPin[2] = mImageBtnPin3;
		mBtnPin[3] = mImageBtnPin4;
		// Stored index of the selected pin, or -1 when none is selected.
		int pin = p.getInt(KEY_REGISTER_VIEW_PIN_STATE, -1);

		mPin1 = (LinearLayout) findViewById(R.id.LinearLayoutS1);
		mPin2 = (LinearLayout) findViewById(R.id.LinearLayoutS2);
		mPin3 = (LinearLayout) findViewById(R.id.LinearLayoutS3);
		mPin4 = (LinearLayout) findViewById(R.id.LinearLayoutS4);
		mPinLayout = new LinearLayout[4];
		mPin1.setTag(0);
		mPin2.setTag(1);
		mPin3.setTag(2);
		mPin4.setTag(3);
		mPinLayout[0] = mPin1;
		mPinLayout[1] = mPin2;
		mPinLayout[2] = mPin3;
		mPinLayout[3] = mPin4;
		mPin1.setOnClickListener(new PinButtonOnClickListener());
		mPin2.setOnClickListener(new PinButtonOnClickListener());
		mPin3.setOnClickListener(new PinButtonOnClickListener());
		mPin4.setOnClickListener(new PinButtonOnClickListener());

		mTextView = new TextView[4];
		mTextView[0] = (TextView) findViewById(R.id.TextView01);
		mTextView[1] = (TextView) findViewById(R.id.TextView02);
		mTextView[2] = (TextView) findViewById(R.id.TextView03);
		mTextView[3] = (TextView) findViewById(R.id.TextView04);
		// Values outside 0..3 are ignored, so a bad stored value just means no pin.
		if (pin >= 0 && pin < mBtnPin.length) {
			mBtnPin[pin].setSelected(true);
			mPinLayout[pin].setSelected(true);
		}
		// Works out the time window from the restored pin before onResume runs the first query.
		setTimeDuration();
	}

	/**
	 * Attached to the four pin layouts, whose tags are their indexes. Tapping the selected pin
	 * clears them all and shows every date; tapping another pin selects only that one. For
	 * example, with week pinned, tapping month clears week and limits the rows to this month.
	 */
	class PinButtonOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			int tag = (Integer) v.getTag();
			boolean selected = v.isSelected();
			for (int i = 0; i < mBtnPin.length; i++) {
				mBtnPin[i].setSelected(false);
				mPinLayout[i].setSelected(false);
			}
			if (selected == false) {
				mBtnPin[tag].setSelected(true);
				v.setSelected(true);
			}
			// The window is reset first because setTimeDuration leaves it unchanged when no pin is
			// selected.
			mTimeStart = Long.MIN_VALUE;
			mTimeEnd = Long.MAX_VALUE;
			setTimeDuration();
			mRequestRequery = true;
			updateList(true);
		}
	}

	/**
	 * Writes the entry to the fixed PDF file and asks the system for an ACTION_VIEW handler. If no
	 * viewer exists, a dialog offers the app store page; if the store is missing as well, a toast
	 * appears and the default tap action switches to 1, the editor. Any other failure is only
	 * printed.
	 */
	void viewByPdf(long id) {
		try {
			createTransactionPdf(id, REGISTER_VIEW_PDF_FILE);
			File f = new File(REGISTER_VIEW_PDF_FILE);
			Uri uri = Uri.fromFile(f);
			Intent act = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(act);
		} catch (android.content.ActivityNotFoundException e1) {
			Dialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.information)
					.setIcon(R.drawable.exclamation_48px)
					.setMessage(R.string.no_pdf_viewer)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface p1,
										int p2) {
									try {
										Intent goToMarket = new Intent(
												Intent.ACTION_VIEW)
												.setData(Uri
														.parse("market://details?id=com.adobe.reader"));
										startActivity(goToMarket);
									} catch (ActivityNotFoundException e) {
										Toast.makeText(
												FinanceRegisterView.this,
												"Market not installed!",
												Toast.LENGTH_SHORT).show();
										FinanceUtility.setDefActRegView(1);
									}
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface p1,
										int p2) {
								}
							}).create();
			dialog.show();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Returns one second after the latest entry on the same day as time, or the day's start plus
	 * one second when that day has no entries. For example, if the latest entry is at 18:30:00,
	 * the copy gets 18:30:01, so a copied entry lands after that day's existing entries.
	 */
	long getLastTimeInDay(long time) {
		long lastTime = FinanceUtility.getNDayStart(time, 0) + 1000;

		long timeStart = FinanceUtility.getNDayStart(time, 0);
		long timeEnd = FinanceUtility.getNDayEnd(time, 0);
		Cursor c = getContentResolver().query(FinanceDatabase.URI_REGISTER,
				new String[] { "time" },
				"time >= " + timeStart + " and time <=" + timeEnd, null,
				"time desc");
		if (c.moveToFirst() && c.getCount() > 0) {
			lastTime = c.getLong(0) + 1000;
		}
		c.close();
		return lastTime;
	}

	/**
	 * Builds the popup for the row in mClickedId with four actions, titled from register_menu_item
	 * in the order view, edit, delete and copy; each action closes the popup after it runs.
	 */
	void showQuickAction(View v) {
		qa = new QuickActions(v);
		String[] item = getResources().getStringArray(R.array.register_menu_item);
		ActionItem view = new ActionItem();
		view.setTitle(item[0]);
		view.setIcon(getResources().getDrawable(R.drawable.document_file_sticker));
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewByPdf(mClickedId);
				if (qa != null)
					qa.window.dismiss();
			}
		});

		ActionItem edit = new ActionItem();
		edit.setTitle(item[1]);
		edit.setIcon(getResources().getDrawable(R.drawable.document_edit_sticker));
		edit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent act = new Intent(FinanceRegisterView.this,
						FinanceRegisterEditor.class);
				act.putExtra("rowId", mClickedId);
				act.putExtra("themeId", Finance_androidActivity.mThemeId);
				startActivityForResult(act, 0);
				if (qa != null)
					qa.window.dismiss();
			}
		});

		ActionItem del = new ActionItem();

		del.setTitle(item[2]);
		del.setIcon(getResources().getDrawable(R.drawable.bin_sticker));

		// set listener for action item clicked
		del.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deleting follows this order: read the entry's seq and from_account, delete its
				// split rows, remove the transfer peer and both transaction rows if it is a
				// transfer, and finally delete the entry itself.
				if (mClickedId != -1) {
					// Need to check whether this is a transfer.
					Cursor c = getContentResolver().query(
							FinanceDatabase.URI_REGISTER, null,
							"_id" + "=" + mClickedId,
							null, null);
					c.moveToFirst();
					int fromAccount = c.getInt(c
							.getColumnIndex("from_account"));
					int seq = c.getInt(c.getColumnIndex("seq"));
					c.close();
					// Delete the split records of this entry.
					getContentResolver().delete(FinanceDatabase.URI_SPLIT,
										"register_seq"
												+ "=" + seq, null);
					// A from_account other than -1 marks the entry as one side of a transfer.
					if (fromAccount != -1) {
						c = getContentResolver().query(FinanceDatabase.URI_TRANSACTION, null,
								"from_id" + "=" + seq,
								null, null);
						c.moveToFirst();

						if(c.getCount() > 0) {
							// Now get the transaction peer
							int peerSeq = c.getInt(c.getColumnIndex("to_id"));

							// Delete the peer record.
							Cursor cc = getContentResolver().query(
									FinanceDatabase.URI_REGISTER, null,
									"seq"
											+ "=" + peerSeq,
									null, null);
							if(cc.getCount() > 0) {
								cc.moveToFirst();
								// A peer with a positive w6 value stops the delete with a warning,
								// and neither the peer nor the clicked entry is deleted by this
								// handler.
								if(cc.getInt(cc.getColumnIndex("w6")) > 0) {
									// The peer record is a split transfer,
									// so nothing is deleted; just show a message and exit.
									Toast.makeText(FinanceRegisterView.this,
											getText(R.string.warn_delete_split_transaction).toString(),
                                            Toast.LENGTH_LONG).show();
									cc.close();
									c.close();
									return;
								}

								// delete the peer record!
								getContentResolver().delete(
										FinanceDatabase.URI_REGISTER,
										"seq" + "="
												+ peerSeq, null);
                                // The peer's _id is queued too, so the partial update removes both
                                // sides of the transfer from the list.
                                long id = cc.getLong(cc.getColumnIndex("_id"));
                                mRemoveList.add(id);
							}
							cc.close();

							// Eventually remove the transaction pair!
							getContentResolver()
									.delete(FinanceDatabase.URI_TRANSACTION,
											"from_id"
													+ "=" + seq
													+ " or "
													+ "to_id"
													+ "=" + seq, null);
						} else {
							// This is a problem.
							// Normal a transaction record should be paired.
							Log.e(TAG, " Transaction record without peer record!!");
						}
						c.close();
					}
					getContentResolver().delete(FinanceDatabase.URI_REGISTER,
							"_id" + " = "
									+ mClickedId, null);
                    mRemoveList.add(mClickedId);
					// Patches the shown list from mRemoveList instead of running a full reload.
					partialyUpdateResultList();
				}
				if (qa != null)
					qa.window.dismiss();
			}
		});

		ActionItem copy = new ActionItem();
		copy.setTitle(item[3]);
		copy.setIcon(getResources().getDrawable(R.drawable.documents_sticker));
		copy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Copy the current selected record.
				Cursor c = FinanceUtility.myManagedQuery(
						FinanceRegisterView.this,
						FinanceDatabase.URI_REGISTER, null,
						"_id" + "=" + mClickedId,
						null, null);
				// Copies the entry with a fresh seq and a time just after the last entry of its
				// day. A split entry also gets copies of its split rows under the new seq, and a
				// transfer gets a new peer and transaction pair.
				if (c.moveToFirst()) {
					ContentValues cv = FinanceDatabase.getContentValues(c,
							FinanceDatabase.register_list);
					cv.put("time",
							getLastTimeInDay(cv
									.getAsLong("time")));
					// The original seq is kept so the split rows of the source entry can still be
					// found after cv gets the new seq.
					int orgSeq = cv.getAsInteger("seq");
					int seq = FinanceUtility
							.getNextRegisterSeq(getApplicationContext());
					cv.put("seq", seq);

					// Update the cursor and the mResultList
					Uri uri = getContentResolver().insert(
							FinanceDatabase.URI_REGISTER, cv);
					try {
						// The new row's _id is the last path segment of the returned uri. If it
						// cannot be read, the row is simply left out of the list until the next
						// full reload.
						long id = Long.valueOf(uri.getLastPathSegment());
						mAddList.add(id);
					} catch (Exception e) {
					}
					if (cv.getAsInteger("w6") > 0) {
						// For a split transaction, copy all its split records too.
						Cursor cc = getContentResolver().query(FinanceDatabase.URI_SPLIT, null, "register_seq" + "=" + orgSeq, null, null);

						for(int i = 0; i < cc.getCount(); i++) {
							cc.moveToPosition(i);
							ContentValues cv2 = FinanceDatabase.getContentValues(cc, FinanceDatabase.split_list);
							cv2.put("register_seq", seq);
							getContentResolver().insert(FinanceDatabase.URI_SPLIT, cv2);
						}
						cc.close();
					}
					if (cv.getAsInteger("from_account") != -1) {
						// createTransaction rewrites the values it receives, so it gets a copy of
						// cv.
						ContentValues tcv = new ContentValues(cv);
						createTransaction(tcv);
					}

					partialyUpdateResultList();
				}

				if (qa != null)
					qa.window.dismiss();
			}
		});

		qa.addActionItem(view);
		qa.addActionItem(edit);
		qa.addActionItem(del);
		qa.addActionItem(copy);

		qa.setAnimationStyle(QuickActions.ANIM_AUTO);
		qa.show();
	}

	TextView mTvPadding;
	private MyContentObserver mObserver;
    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "FinanceRegisterView onResume!");

        String s = FinanceUtility.longToDateString(new Date(2013, 11, 31).getTime());
		mTvPadding.setText(s);
		mTvPadding.invalidate();
		LinearLayout ll = (LinearLayout) findViewById(R.id.register_view);
		ll.invalidate();
		// The pull-down to add an entry follows the current setting each time the screen is
		// resumed.
		mListViewRegister.setAllowPullDown(FinanceUtility
				.getAllowPullDownInRegister());
		// Reloads the spinner and the list only when requested, which happens on the first resume,
		// after observed table changes, and after account or pin changes.
		if (mRequestRequery) {
			updateAccountSpinner();
			SimpleAdapter adapter = (SimpleAdapter) mAccountSpinner.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			// The selection equals mAccountPos, so the spinner listener does not reload;
			// updateList(true) does the single reload.
			mAccountSpinner.setSelection(mAccountPos);
			updateList(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the seq of the selected account (not its spinner position), the sort settings,
		// the drawer state and the pin index. Nothing is saved when the spinner has no item at
		// mAccountPos.
		SharedPreferences p = getSharedPreferences(
				"FinanceAccountView",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit();
		SimpleAdapter adapter = (SimpleAdapter) mAccountSpinner.getAdapter();
		if (adapter.getCount() > mAccountPos) {
			int i = Integer.valueOf(((HashMap<String, String>) adapter
					.getItem(mAccountPos)).get("seq"));
			e.putInt(KEY_REGISTER_VIEW_SELECTED_ACCOUNT, i);
			e.putInt(KEY_REGISTER_VIEW_SORT_BY, mSortBy);
			e.putInt(KEY_REGISTER_VIEW_SORT_ORDER, mSortOrder);
			if (mSlidingDrawerSummary.isOpened())
				e.putBoolean(KEY_REGISTER_VIEW_SHOW_SUMMARY, true);
			else
				e.putBoolean(KEY_REGISTER_VIEW_SHOW_SUMMARY, false);
			int pin = -1;
			for (i = 0; i < mBtnPin.length; i++) {
				if (mBtnPin[i].isSelected()) {
					pin = i;
					break;
				}
			}
			e.putInt(KEY_REGISTER_VIEW_PIN_STATE, pin);
			e.commit();
		} else
			return;
	}

	@Override
	protected void onDestroy() {
		// One unregister call covers all five URIs, because the same observer was registered for
		// each of them.
		getContentResolver().unregisterContentObserver(mObserver);
		super.onDestroy();
	}

	/**
	 * Orders rows by _id ascending; the comparators below use it to break ties.
	 */
	int compareIdAsc(HashMap<String, String> lhs,
			HashMap<String, String> rhs) {
		long l1 = Long.valueOf(lhs.get("_id"));
		long l2 = Long.valueOf(rhs.get("_id"));
		return l1 > l2 ? 1 : -1;
	}

	int compareIdDsc(HashMap<String, String> lhs,
			HashMap<String, String> rhs) {
		long l1 = Long.valueOf(lhs.get("_id"));
		long l2 = Long.valueOf(rhs.get("_id"));
		return l1 < l2 ? 1 : -1;
	}

	/**
	 * In each pair of text comparators, missing values go last when ascending and first when
	 * descending, and ties fall back to _id in the same direction. The comparison is on the text,
	 * so for example ref "10" sorts before "9".
	 */
	class SortPayeeAsc implements Comparator<HashMap<String, String>> {
		@Override
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			String s1 = lhs.get("payee_idx");
			String s2 = rhs.get("payee_idx");
			if (s1 == null && s2 == null)
				return 0;
			if (s1 == null)
				return 1;
			if (s2 == null)
				return -1;
			int res = s1.compareTo(s2);
			if (res == 0)
				res = compareIdAsc(lhs, rhs);
			return res;
		}
	}

	class SortPayeeDsc implements Comparator<HashMap<String, String>> {
		@Override
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			String s1 = lhs.get("payee_idx");
			String s2 = rhs.get("payee_idx");
			if (s1 == null && s2 == null)
				return 0;
			if (s1 == null)
				return -1;
			if (s2 == null)
				return 1;
			int res = s2.compareTo(s1);
			if (res == 0)
				res = compareIdDsc(lhs, rhs);
			return res;
		}
	}

	class SortRefAsc implements Comparator<HashMap<String, String>> {
		@Override
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			String s1 = lhs.get("ref");
			String s2 = rhs.get("ref");
			if (s1 == null && s2 == null)
				return 0;
			if (s1 == null)
				return 1;
			if (s2 == null)
				return -1;
			int res = s1.compareTo(s2);
			if (res == 0)
				res = compareIdAsc(lhs, rhs);
			return res;
		}
	}

	class SortRefDsc implements Comparator<HashMap<String, String>> {
		@Override
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			String s1 = lhs.get("ref");
			String s2 = rhs.get("ref");
			if (s1 == null && s2 == null)
				return 0;
			if (s1 == null)
				return -1;
			if (s2 == null)
				return 1;
			int res = s2.compareTo(s1);
			if (res == 0)
				res = compareIdDsc(lhs, rhs);
			return res;
		}
	}

	/**
	 * category_id holds the display label built in registerCursorToMap (category, transfer text or
	 * split marker), so this sorts by what the row shows, not by a numeric id.
	 */
	class SortCategoryAsc implements Comparator<HashMap<String, String>> {
		@Override
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			String s1 = lhs.get("category_id");
			String s2 = rhs.get("category_id");
			if (s1 == null && s2 == null)
				return 0;
			if (s1 == null)
				return 1;
			if (s2 == null)
				return -1;
			int res = s1.compareTo(s2);
			if (res == 0)
				res = compareIdAsc(lhs, rhs);
			return res;
		}
	}

	class SortCategoryDsc implements Comparator<HashMap<String, String>> {
		@Override
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			String s1 = lhs.get("category_id");
			String s2 = rhs.get("category_id");
			if (s1 == null && s2 == null)
				return 0;
			if (s1 == null)
				return -1;
			if (s2 == null)
				return 1;
			int res = s2.compareTo(s1);
			if (res == 0)
				res = compareIdDsc(lhs, rhs);
			return res;
		}
	}

	class SortClrAsc implements Comparator<HashMap<String, String>> {
		@Override
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			String s1 = lhs.get("clr_R");
			String s2 = rhs.get("clr_R");
			if (s1 == null && s2 == null)
				return 0;
			if (s1 == null)
				return 1;
			if (s2 == null)
				return -1;
			int res = s1.compareTo(s2);
			if (res == 0)
				res = compareIdAsc(lhs, rhs);
			return res;
		}
	}

	class SortClrDsc implements Comparator<HashMap<String, String>> {
		@Override
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			String s1 = lhs.get("clr_R");
			String s2 = rhs.get("clr_R");
			if (s1 == null && s2 == null)
				return 0;
			if (s1 == null)
				return -1;
			if (s2 == null)
				return 1;
			int res = s2.compareTo(s1);
			if (res == 0)
				res = compareIdDsc(lhs, rhs);
			return res;
		}
	}

	/**
	 * Amounts are compared as numbers, for example -500 sorts before 20, with _id breaking ties.
	 */
	class SortAmountAsc implements Comparator<HashMap<String, String>> {
		@Override
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			String s1 = lhs.get("amount_unformatted");
			String s2 = rhs.get("amount_unformatted");

			long d1 = Long.valueOf(s1);
			long d2 = Long.valueOf(s2);
			if (d1 == d2) {
				return compareIdAsc(lhs, rhs);
			}
			return d1 > d2 ? 1 : -1;
		}
	}

	class SortAmountDsc implements Comparator<HashMap<String, String>> {
		@Override
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			String s1 = lhs.get("amount_unformatted");
			String s2 = rhs.get("amount_unformatted");

			long d1 = Long.valueOf(s1);
			long d2 = Long.valueOf(s2);
			if (d1 == d2) {
				return compareIdDsc(lhs, rhs);
			}
			return d1 < d2 ? 1 : -1;
		}
	}

	/**
	 * Time order in epoch milliseconds; partialyUpdateResultList also relies on it to rebuild the
	 * running balance.
	 */
	class SortTimeAsc implements Comparator<HashMap<String, String>> {
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			String s1 = lhs.get("time_unformatted");
			String s2 = rhs.get("time_unformatted");

			long v1 = Long.valueOf(s1);
			long v2 = Long.valueOf(s2);

			if (v1 == v2) {
				return compareIdAsc(lhs, rhs);
			}

			return v1 > v2 ? 1 : -1;

		}
	}

	class SortTimeDsc implements Comparator<HashMap<String, String>> {
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			String s1 = lhs.get("time_unformatted");
			String s2 = rhs.get("time_unformatted");

			long v1 = Long.valueOf(s1);
			long v2 = Long.valueOf(s2);

			if (v1 == v2) {
				return compareIdDsc(lhs, rhs);
			}

			return v1 < v2 ? 1 : -1;
		}
	}

	private void startSortThread() {
        try {
        	Log.d(TAG, "Before semaphore");
        	// Blocks the UI thread until any earlier run() has released the permit.
        	available.acquire();
        	Log.d(TAG, "After semaphore");
        	// The dialog is only requested, with a 300 ms delay; the handler shows it only if the
        	// sort is still running by then.
        	handler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS_DIALOG, 300);
			Thread thread = new Thread(this);
			thread.start();
        } catch (InterruptedException e) {
        	Log.e(TAG, "Can't acquire semaphore");
        }
	}

	/**
	 * Sorts mResultList in place by mSortBy and mSortOrder. Any code other than 1 to 5, including
	 * 0, sorts by time.
	 */
	private void sort() {
		long t1 = System.currentTimeMillis();
		Log.d(TAG, "Sort by:" + mSortBy);
		if (mResultList != null) {
			switch (mSortBy) {
			case 1:
				if (mSortOrder == 0)
					Collections.sort(mResultList, new SortRefAsc());
				else
					Collections.sort(mResultList, new SortRefDsc());
				break;
			case 2:
				if (mSortOrder == 0)
					Collections.sort(mResultList, new SortPayeeAsc());
				else
					Collections.sort(mResultList, new SortPayeeDsc());
				break;
			case 3:
				if (mSortOrder == 0)
					Collections.sort(mResultList, new SortClrAsc());
				else
					Collections.sort(mResultList, new SortClrDsc());
				break;
			case 4:
				if (mSortOrder == 0)
					Collections.sort(mResultList, new SortAmountAsc());
				else
					Collections.sort(mResultList, new SortAmountDsc());
				break;
			case 5:
				if (mSortOrder == 0)
					Collections.sort(mResultList, new SortCategoryAsc());
				else
					Collections.sort(mResultList, new SortCategoryDsc());
				break;
			default:
				if (mSortOrder == 0)
					Collections.sort(mResultList, new SortTimeAsc());
				else
					Collections.sort(mResultList, new SortTimeDsc());
				break;
			}
			Log.d(TAG, "sort finished. time consumed:["
					+ (System.currentTimeMillis() - t1) + "]");
		}
	}

	int getMonth(long time) {
		Date d = new Date(time);
		return d.getMonth();
	}

	private void updateList(boolean force) {
		// With force false, the list is reloaded only after an account change; every caller shown
		// passes true.
		if (mAccountPos != mLastAccountPos || force) {
			startSortThread();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult requestCode:" + requestCode
				+ " resultCode:" + resultCode);

		switch (requestCode) {
		case 0:
			if (resultCode == Activity.RESULT_OK) {
				// The editor returns space-separated _id lists for added, removed and modified
				// rows, for example "12 15" becomes [12, 15]. Tokens that are not numbers are
				// skipped by the empty catch blocks.
				String[] add = data.getStringExtra("add").trim().split("\\s");
				mAddList.clear();
				for (int i = 0; i < add.length; i++) {
					try {
						mAddList.add(Long.valueOf(add[i]));
						Log.d(TAG, "add:" + Long.valueOf(add[i]));
					} catch (Exception e) {
					}
				}
				String[] remove = data.getStringExtra("remove").trim()
						.split("\\s");
				mRemoveList.clear();
				for (int i = 0; i < remove.length; i++) {
					try {
						mRemoveList.add(Long.valueOf(remove[i]));
						Log.d(TAG, "remove:" + Long.valueOf(remove[i]));
					} catch (Exception e) {
					}
				}
				String[] modify = data.getStringExtra("modify").trim()
						.split("\\s");
				mModifyList.clear();
				for (int i = 0; i < modify.length; i++) {
					try {
						mModifyList.add(Long.valueOf(modify[i]));
						Log.d(TAG, "modify:" + Long.valueOf(modify[i]));
					} catch (Exception e) {
					}
				}
				// Applies the three lists to the shown data without a full reload.
				partialyUpdateResultList();
			}
			break;
		}
	}

	/**
	 * Reads the seq of the spinner item at mAccountPos and caches it in mAccountId. It returns -1
	 * for the "all accounts" item or when the adapter has no such position, and then leaves
	 * mAccountId unchanged.
	 */
	int getAccountId() {
		int account_id = -1;

		if (mAccountPos != -1) {
			SimpleAdapter adapter = (SimpleAdapter) mAccountSpinner
					.getAdapter();
			if (adapter.getCount() > mAccountPos) {
				account_id = Integer.valueOf(((HashMap<String, String>) adapter
						.getItem(mAccountPos)).get("seq"));
				mAccountId = account_id;
			}
		}
		return account_id;
	}

	@Override
	public void run() {
		mInSorting = true;
		// A full query runs only when requested; otherwise the thread only copies and re-sorts the
		// existing list.
		if (mRequestRequery) {
			Log.d(TAG, "Register query start..");

			int account_id = getAccountId();
			// Main query happen here.
            Looper.prepare();
			long t1;
			Cursor c;
			t1 = System.currentTimeMillis();
			// Rows come in time order, then _id order, so the running balance builds up in date
			// order.
			if (account_id == -1)
				c = getContentResolver().query(FinanceDatabase.URI_REGISTER,
						null, null, null, "time asc, _id asc");
			else
				c = getContentResolver().query(FinanceDatabase.URI_REGISTER,
						null,
						"to_account" + "=" + account_id,
						null, "time asc, _id asc");
			Log.d(TAG, "query consume [" + (System.currentTimeMillis() - t1)
					+ " ms]");
			Log.d(TAG, "Register query end..");
			mResultList = new ArrayList<HashMap<String, String>>(
					c.getCount());
			// Running total passed into registerCursorToMap, so each row's balance includes that
			// row. For example, amounts 100 and -30 give balances 100 and 70.
			long current_balance = 0;

			long now = new Date().getTime();

			// Here get the time-related long value
			long lastWeekTime = FinanceUtility.getNWeekEnd(now, -1);
			long lastMonthTime = FinanceUtility.getNMonthEnd(now, -1);
			long currentMonthEnd = FinanceUtility.getNMonthEnd(now, 0);
			long currentYearStart = FinanceUtility.getNYearStart(now, 0);
			long currentYearEnd = FinanceUtility.getNYearEnd(now, 0);
			long dayStart = FinanceUtility.getNDayStart(now, 0);
			long dayEnd = FinanceUtility.getNDayEnd(now, 0);
			mCurrentMonthExpense = 0;
			mCurrentWeekExpense = 0;
			mCurrentYearExpense = 0;
			mCurrentDayExpense = 0;

			t1 = System.currentTimeMillis();
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				HashMap<String, String> map = registerCursorToMap(c,
						current_balance, account_id, now);
				if (map != null) {
					int from_account = c.getInt(c
							.getColumnIndex("from_account"));
					long time = c.getLong(c
							.getColumnIndex("time"));
					long convertedAmount = Long.valueOf(map.get("converted_amount"));
					current_balance = current_balance + convertedAmount;
					// Only non-transfer rows with a negative converted amount count as expenses.
					// The week total takes every row after the end of last week, the month total
					// rows from the end of last month up to the end of this month, and the day and
					// year totals the current day and year.
					if (from_account == -1 && convertedAmount < 0) {
						if (time >= lastWeekTime) {
							mCurrentWeekExpense += convertedAmount;
						}
						if (time >= lastMonthTime && time < currentMonthEnd)
							mCurrentMonthExpense += convertedAmount;
						if (time >= dayStart && time < dayEnd)
							mCurrentDayExpense += convertedAmount;

						if (time >= currentYearStart && time < currentYearEnd)
							mCurrentYearExpense += convertedAmount;
					}

					// The balance and the totals include every row, but only rows inside the
					// pinned window are listed, so the first listed balance already includes the
					// earlier rows.
					if(time >= mTimeStart && time < mTimeEnd)
						mResultList.add(map);
				}
			}
			Log.d(TAG, "Add data consume [" + (System.currentTimeMillis() - t1)
					+ " ms]");
			mLastAccountPos = mAccountPos;
			mCurrentBalance = current_balance;
			c.close();
		}
		// The adapter from the last MSG_DATA_SET_READY holds the old list object, so the sort
		// below works on a new copy and leaves the list it is showing in its current order.
		if (mResultList != null)
			mResultList = new ArrayList<HashMap<String, String>>(mResultList);
		sort();

		// This is the end of this thread.
		// Let the other thread to do action.
		available.release();
        mInSorting = false;
		handler.sendEmptyMessage(MSG_DATA_SET_READY);
	}

	void saveListViewPosition() {
		// Stores the first visible position and the top offset of the child at index 1, when that
		// child exists.
		mTopRow = mListViewRegister.getFirstVisiblePosition();
		View v = mListViewRegister.getChildAt(1);
		if (v != null)
			mTopPos = v.getTop();
	}

	void restoreListViewPosition() {
	}

	// Updates the ending balance and the expense summary.
	private void udpateSummary(long balance, long thisWk, long thisDay, long thisMon, long lastMon) {
		// The last parameter receives the year total from every caller and is shown in
		// FinanceTextView04. The ending balance uses the home currency for all accounts and the
		// account currency otherwise.
		TextView tv = (TextView) findViewById(R.id.register_ending_balance);
		if (mAccountId == -1)
			tv.setText(FinanceUtility.formatAmountWithSymbol(
					FinanceUtility.getHomeCurrencyId(),
					balance));
		else
			tv.setText(FinanceUtility.formatAmountWithSymbol(
					FinanceUtility.getAccountCurrency(mAccountId),
					balance));
		TextView tvThisWk = (TextView) findViewById(R.id.FinanceTextView03);
		TextView tvThisMonth = (TextView) findViewById(R.id.FinanceTextView02);
		TextView tvThisDay = (TextView) findViewById(R.id.FinanceTextView01);
		TextView tvThisMonthDiff = (TextView) findViewById(R.id.FinanceTextView04);
		if (mAccountId == -1) {
			int home_id = FinanceUtility.getHomeCurrencyId();
			tvThisWk.setText(FinanceUtility.formatAmount(home_id, thisWk));
			tvThisMonth.setText(FinanceUtility.formatAmount(home_id, thisMon));
			tvThisDay.setText(FinanceUtility.formatAmount(home_id, thisDay));
			tvThisMonthDiff.setText(FinanceUtility.formatAmount(home_id, lastMon));
		} else {
			tvThisWk.setText(FinanceUtility.formatAmount(FinanceUtility
					.getAccountCurrency(mAccountId), thisWk));
			tvThisMonth.setText(FinanceUtility.formatAmount(
					FinanceUtility.getAccountCurrency(mAccountId), thisMon));
			tvThisDay.setText(FinanceUtility.formatAmount(FinanceUtility
					.getAccountCurrency(mAccountId), thisDay));
			tvThisMonthDiff.setText(FinanceUtility
					.formatAmount(FinanceUtility.getAccountCurrency(mAccountId),
							lastMon));
		}
	}

	@Override
	public void onBackPressed() {
		// Hands back presses to the parent activity that hosts this screen.
		getParent().onBackPressed();
	}

	ImageButton mImageBtnPin1;
	ImageButton mImageBtnPin2;
	ImageButton mImageBtnPin3;
	ImageButton mImageBtnPin4;
	ImageButton mBtnPin[];
	LinearLayout mPin1;
	LinearLayout mPin2;
	LinearLayout mPin3;
	LinearLayout mPin4;
	LinearLayout mPinLayout[];
	TextView mTextView[];

	// Creates the peer record and the transaction pair for a transfer.
	void createTransaction(ContentValues cv) {
		// Builds the other side of a transfer from the source entry's values. The accounts are
		// swapped, the amount is negated and converted when the two currencies differ, the peer
		// takes seq + 1, and two transaction rows link seq and seq + 1 in both directions.
		int toAccount = cv.getAsInteger("to_account");
		int fromAccount = cv.getAsInteger("from_account");
		int seq = cv.getAsInteger("seq");
		long amount = cv.getAsLong("amount");

		// Set new From_account to to_account field.
		cv.put("from_account", toAccount);

		// Set new to_account to from_account field.
		cv.put("to_account", fromAccount);

		int c1 = FinanceUtility.getAccountCurrency(fromAccount);
		int c2 = FinanceUtility.getAccountCurrency(toAccount);
		amount = -1L * amount;
		if (c1 != c2) {
			double d1 = FinanceUtility.getRate(c1);
			double d2 = FinanceUtility.getRate(c2);
			// The amount is scaled by the ratio of the source rate to the target rate. Then a
			// remainder of 50 or more rounds up to the next hundred: for example 12375 becomes
			// 12400 and 12330 stays the same. A negative amount has a negative remainder, so it is
			// not rounded.
			amount = (long) (amount * (d1 / d2));
			Log.d(TAG, "amount: " + amount + " round:" + Math.round(amount / 100));
			int tmp = (int) (amount % 100);
			if (tmp >= 50)
				amount += (100 - tmp);
			Log.d(TAG, "conveted amount: " + amount);
		}
		cv.put("amount", amount);

		// The peer takes the seq right after the source entry's seq.
		cv.put("seq", seq + 1);
		Uri uri = getContentResolver().insert(FinanceDatabase.URI_REGISTER, cv);

		try {
			long id = Long.valueOf(uri.getLastPathSegment());
			mAddList.add(id);
		} catch (Exception e) {
		}
		ContentValues cvTransaction = new ContentValues();

		// One transaction record for each direction.
		cvTransaction.put("from_id", seq);
		// One row for each direction, so a lookup by from_id finds the peer from either side; the
		// delete action depends on this.
		cvTransaction.put("to_id", seq + 1);
		getContentResolver().insert(FinanceDatabase.URI_TRANSACTION,
				cvTransaction);

		cvTransaction.put("to_id", seq);
		cvTransaction.put("from_id", seq + 1);
		getContentResolver().insert(FinanceDatabase.URI_TRANSACTION,
				cvTransaction);
	}

	/**
	 * Builds a page one third the display size with a title bar table and a label/value table,
	 * adding pages while the table has more rows. It writes the file only when exactly one row
	 * matches id; otherwise it shows a toast.
	 */
	void createTransactionPdf(long id, String filename) throws Exception {
		Cursor c = FinanceUtility.myManagedQuery(this,
				FinanceDatabase.URI_REGISTER, null, "_id=" + id,
				null, null);
		if (c.moveToFirst() && c.getCount() == 1) {
			int height = FinanceUtility.getDisplayHeight() / 3;
			int width = FinanceUtility.getDisplayWidth() / 3;

			FileOutputStream fos = new FileOutputStream(filename);
			try {
			PDF pdf = null;
			pdf = new PDF(fos);
			Page page = new Page(pdf, new float[] { width, height });
			// f1 is the main font for the cells, f2 the fallback, and f3 a bold fallback for
			// highlighted values.
			Font f1 = new Font(pdf, "AdobeMingStd", -1);
			Font f2 = new Font(pdf, CoreFont.TIMES_ROMAN);
			Font f3 = new Font(pdf, CoreFont.TIMES_BOLD);
			f1.setSize(width / 18);
			f2.setSize(width / 18);
			f3.setSize(width / 18);
			// Each row is twice the taller of the two font heights, and the vertical padding
			// centres the text within that height.
			double cellHeight = ((f1.getHeight() > f2.getHeight()) ? f1.getHeight()
					: f2.getHeight()) * 2.0;

			Table table = new Table();
			String title = getText(R.string.transaction_detail).toString();
			Cell cell = new Cell(f1);
			cell.setFallbackFont(f2);
			cell.setPadding((float) (cellHeight - f2.getBodyHeight()) / 2);
			cell.setBrushColor(0xFFFFFF);
			cell.setBgColor(0x000000);
			cell.setText(title);
			// Centered text.
			cell.setTextAlignment(Align.CENTER);
			cell.setNoBorders();
			List<Cell> row = new ArrayList<Cell>();
			row.add(cell);
			List<List<Cell>> tableData = new ArrayList<List<Cell>>();

			tableData.add(row);
			table.setPosition(width * 0.1, height * 0.15);
			table.setData(tableData);
			table.setColumnWidth(0, width * 0.8f);

			Point point = table.drawOn(page);

			Table table1 = new Table();
			tableData = buildTableData(getRegisterData(c), f1, f2,
					f3, cellHeight);
			table1.setData(tableData);
			table1.setNoCellBorders();
			table1.setPosition(width * 0.1, point.getY());
			table1.setColumnWidth(0, width * 0.3f);
			table1.setColumnWidth(1, width * 0.5f);

			table1.wrapAroundCellText();
			// The number of rows; the last row is the amount row from getRegisterData, so it gets
			// the bottom border and a colour: dark red if its text contains a minus sign, dark
			// green otherwise.
			int count = table1.getColumn(0).size();
			// Bottom border under the last row.
			setTableBorder(table1.getRow(count - 1), Border.BOTTOM, 0x000000,
					1.2f);
			Cell cell1 = table1.getRow(count - 1).get(1);
			if (cell1.getText().contains("-"))
				cell1.setBrushColor(0x8B0000);
			else
				cell1.setBrushColor(0x006400);
			cell1.setFallbackFont(f3);

			// Rows keep the height set by the vertical padding; the cell padding goes left and right.
			for (int i = 0; i < count; i++)
				for (Cell pc : table1.getRow(i)) {
					pc.setLeftPadding(width * 0.02f);
					pc.setRightPadding(width * 0.02f);
				}
			for (;;) {
				table1.drawOn(page);
				if (table1.hasMoreData()) {
					page = new Page(pdf, new float[] { width, height });
					table1.setPosition(width * 0.1, height * 0.1);
				} else {
					break;
				}
			}

			pdf.flush();
			} finally {
				fos.close();
			}
		} else {
			Toast.makeText(this, "No data!", Toast.LENGTH_SHORT).show();
			Log.e(TAG, "No data!");
		}
	}

	/**
	 * Returns eight label/value rows in the order date, account, payee, category or transfer
	 * target, class, ref, memo and amount. A missing value is shown as a single space.
	 */
	List<List<String>> getRegisterData(Cursor c) {
		List<List<String>> list = new ArrayList<List<String>>();

		List<String> row = new ArrayList<String>();
		row.add(getText(R.string.string_date).toString());
		row.add(FinanceUtility
				.longToDateTimeString(c.getLong(c
						.getColumnIndex("time"))));
		list.add(row);

		row = new ArrayList<String>();
		row.add(getText(R.string.string_account).toString());
		row.add(FinanceUtility.getAccountName(c.getInt(c
				.getColumnIndex("to_account"))));
		list.add(row);

		row = new ArrayList<String>();
		int payee_id = c.getInt(c
				.getColumnIndex("payee_idx"));
		row.add(getText(R.string.string_payee).toString());
		if (payee_id >= 0)
			row.add(FinanceUtility.getPayeeStringById(payee_id));
		else
			row.add(" ");
		list.add(row);

		row = new ArrayList<String>();
		int id = c.getInt(c
				.getColumnIndex("category_id"));
		// A category of -1 marks a transfer, so the row shows the other account's name instead of
		// a category.
		if (id != -1) {
			row.add(getText(R.string.string_category).toString());
			row.add(FinanceUtility.getCategoryStringBySeq(id));
		} else {
			row.add(getText(R.string.transfer_to).toString());
			row.add(FinanceUtility.getAccountName(c.getInt(c
					.getColumnIndex("from_account"))));
		}
		list.add(row);

		row = new ArrayList<String>();
		row.add(getText(R.string.string_class).toString());
		int class_id = c.getInt(c
				.getColumnIndex("class_id"));
		if (class_id >= 0)
			row.add(FinanceUtility.getClassStringById(class_id));
		else
			row.add(" ");
		list.add(row);

		row = new ArrayList<String>();
		row.add(getText(R.string.string_ref).toString());
		String s = c
				.getString(c.getColumnIndex("ref"));
		if (s == null || s.trim().compareTo("") == 0)
			row.add(" ");
		else
			row.add(s);
		list.add(row);

		row = new ArrayList<String>();
		row.add(getText(R.string.string_memo).toString());
		s = c.getString(c.getColumnIndex("note"));
		if (s == null || s.trim().compareTo("") == 0)
			row.add(" ");
		else
			row.add(s);
		list.add(row);

		row = new ArrayList<String>();
		row.add(getText(R.string.string_amount).toString());
		row.add("  "
				+ FinanceUtility.formatAmount(c.getLong(c
						.getColumnIndex("amount")))
				+ "  ");
		list.add(row);

		return list;
	}

	/**
	 * Makes one cell per string, with labels in column 0 aligned left and values in column 1
	 * aligned right. Odd rows are shaded, and the first row's value is drawn dark blue in the bold
	 * fallback font.
	 */
	List<List<Cell>> buildTableData(List<List<String>> list,
			Font f1, Font f2, Font f3, double height) {
		List<List<Cell>> tableData = new ArrayList<List<Cell>>();
		for (int i = 0; i < list.size(); i++) {
			List<Cell> row = new ArrayList<Cell>();
			List<String> l = list.get(i);

			for (int j = 0; j < l.size(); j++) {
				Cell c = new Cell(f1);
				c.setFallbackFont(f2);
				c.setPadding((float) (height - f2.getBodyHeight()) / 2);
				c.setText(l.get(j));
				// Values right aligned, labels left aligned.
				if (j == 1)
					c.setTextAlignment(Align.RIGHT);
				else
					c.setTextAlignment(Align.LEFT);

				if (i % 2 == 1)
					c.setBgColor(0xF5DEB3);
				if (i == 0 && j == 1) {
					c.setBrushColor(0x00008B);
					c.setFallbackFont(f3);
				}
				row.add(c);
			}
			tableData.add(row);
		}
		return tableData;
	}

	/**
	 * Sets line width, pen colour and the given border side on every cell of one row.
	 */
	void setTableBorder(List<Cell> row, int boarder, int color, float width) {
		for (int i = 0; i < row.size(); i++) {
			Cell c = row.get(i);
			c.setLineWidth(width);
			c.setPenColor(color);
			c.setBorder(boarder, true);
		}
	}

	/**
	 * Applies mRemoveList, mModifyList and mAddList to mResultList: removes rows by position,
	 * inserts fresh rows from the provider in time order, recalculates running balances from the
	 * first changed position, adjusts the balance and expense totals by the rows taken away and
	 * added, and then re-sorts by the user's choice.
	 */
	void partialyUpdateResultList() {
		long t1 = System.currentTimeMillis();
		// keep the add/remove record for calculate current_balance.
		List<HashMap<String, String>> removedList = new ArrayList<HashMap<String, String>>();
		List<HashMap<String, String>> addedList = new ArrayList<HashMap<String, String>>();

        // All data is sorted by time ascending in background,
        // but not necessary to be sorted in UI...
		Collections.sort(mResultList, new SortTimeAsc());
		// Balance before the first listed row; rows before a pinned period are in it.
		long startBalance = 0;
		if (FinanceUtility.getShowSubBalance() && mResultList.size() > 0) {
			HashMap<String, String> first = mResultList.get(0);
			// The balance before the first row is its balance minus its converted amount; for
			// example a balance of 500 with an amount of 200 gives 300.
			startBalance = Long.valueOf(first.get("balance"))
					- Long.valueOf(first.get("converted_amount"));
		}
		// Positions are recorded before anything is removed, so they refer to the list as it stood
		// at that point.
		mIdToPosMap = new HashMap<Long, Integer>();
		for (int i = 0; i < mResultList.size(); i++) {
			HashMap<String, String> map = mResultList.get(i);
			long id = Long.valueOf(map.get("_id"));
			mIdToPosMap.put(id, i);
		}

		// The smallest index of the result list from which
		// the balance has to be recalculated.
		int recalculationPos = Integer.MAX_VALUE;

		List<Integer> removeList = new ArrayList<Integer>();
		for (int i = 0; i < mRemoveList.size(); i++)
			if (mIdToPosMap.containsKey(mRemoveList.get(i)))
				removeList.add(mIdToPosMap.get(mRemoveList.get(i)));

		// A modified row is removed here and then read again from the provider below, so its new
		// time decides where it goes.
		for (int i = 0; i < mModifyList.size(); i++)
			if (mIdToPosMap.containsKey(mModifyList.get(i)))
				removeList.add(mIdToPosMap.get(mModifyList.get(i)));

        // Remove from the highest position first so the lower positions stay valid.
		Collections.sort(removeList, Collections.reverseOrder());
		for (int i = 0; i < removeList.size(); i++) {
			int pos = removeList.get(i);
			removedList.add(mResultList.get(pos));
			Log.d(TAG, "remove list at:" + pos);
			mResultList.remove(pos);
			if (recalculationPos > pos)
				recalculationPos = pos;
		}

		List<Long> addList = new ArrayList<Long>();
		for (int i = 0; i < mAddList.size(); i++)
			addList.add(mAddList.get(i));

		for (int i = 0; i < mModifyList.size(); i++)
			addList.add(mModifyList.get(i));

		if (addList.size() != 0) {
			// Create cursor to get all modify/add row here.
			String cursorIds = "_id" + " in (";
			// Builds an IN clause such as "_id in (7,9)" from [7, 9], then strips the trailing
			// comma.
			for (int i = 0; i < addList.size(); i++)
				cursorIds += addList.get(i) + ",";
			if (cursorIds.length() > 1)
				cursorIds = cursorIds.substring(0, cursorIds.length() - 1);
			cursorIds += ")";
			Log.d(TAG, "ids:" + cursorIds);
			Cursor c = getContentResolver().query(
					FinanceDatabase.URI_REGISTER, null, cursorIds, null,
					null);

			// Will insert the record according to the date.
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				// In a single-account view, rows that belong to other accounts are skipped.
				if (getAccountId() != -1) {
					if (getAccountId() != c.getInt(c
							.getColumnIndex("to_account")))
						continue;
				}
				int pos = insertList(mResultList, c);
				Log.d(TAG, "inserted at:" + pos);
				addedList.add(mResultList.get(pos));
				// An insert at position p only shifts rows at p or above, so the smallest position
				// seen is still the first one whose balance may be wrong.
				if (recalculationPos > pos)
					recalculationPos = pos;
			}
			c.close();
		}

		// Update summary and ending balance
		long balance = startBalance;

		// Continues from the balance of the row just before the first changed position. Position 0
		// starts from the balance before the first listed row.
		if (FinanceUtility.getShowSubBalance() && recalculationPos != 0
				&& recalculationPos < mResultList.size()) {
			HashMap<String, String> m = mResultList.get(recalculationPos - 1);
			balance = Long.valueOf(m.get("balance"));
		}
		Log.d(TAG, "balance:" + balance);
		Log.d(TAG, "recalculationPos:" + recalculationPos);
		for (int i = recalculationPos; i < mResultList.size(); i++) {
			HashMap<String, String> map = mResultList.get(i);
			long amount = Long.valueOf(map
					.get("amount_unformatted"));
			if (getAccountId() == -1) {
				int account = Integer.valueOf(map
						.get("to_account"));
				amount = getRatedAmount(0, amount, account);
			}

			if (FinanceUtility.getShowSubBalance()) {
				balance += amount;
				map.put("balance", "" + balance);
			}
		}

		long now = new Date().getTime();

		// Here get the time-related long value
		long lastWeekTime = FinanceUtility.getNWeekEnd(now, -1);
		long lastMonthTime = FinanceUtility.getNMonthEnd(now, -1);
		long currentMonthEnd = FinanceUtility.getNMonthEnd(now, 0);
		long currentYearStart = FinanceUtility.getNYearStart(now, 0);
		long currentYearEnd = FinanceUtility.getNYearEnd(now, 0);
		long dayStart = FinanceUtility.getNDayStart(now, 0);
		long dayEnd = FinanceUtility.getNDayEnd(now, 0);

		// Here update the balance and the expense totals.
		for (int i = 0; i < removedList.size(); i++) {
			HashMap<String, String> map = removedList.get(i);
			long time = Long.valueOf(map
					.get("time_unformatted"));
			long amount = Long.valueOf(map
					.get("amount_unformatted"));
			int from_account = Integer.valueOf(map
					.get("from_account"));
			int to_account = Integer.valueOf(map
					.get("to_account"));
			long convertedAmount = amount;
			if (getAccountId() == -1)
				convertedAmount = getRatedAmount(0, amount, to_account);

			if (from_account == -1 && amount < 0) {
				if (time >= lastWeekTime) {
					mCurrentWeekExpense -= convertedAmount;
				}

				if (time >= lastMonthTime && time < currentMonthEnd)
					mCurrentMonthExpense -= convertedAmount;

				if (time >= dayStart && time < dayEnd)
					mCurrentDayExpense -= convertedAmount;

				if (time >= currentYearStart && time < currentYearEnd)
					mCurrentYearExpense -= convertedAmount;
			}
			mCurrentBalance -= convertedAmount;
		}

		for (int i = 0; i < addedList.size(); i++) {
			HashMap<String, String> map = addedList.get(i);
			long time = Long.valueOf(map
					.get("time_unformatted"));
			long amount = Long.valueOf(map
					.get("amount_unformatted"));
			int from_account = Integer.valueOf(map
					.get("from_account"));
			int to_account = Integer.valueOf(map
					.get("to_account"));
			long convertedAmount = amount;
			if (getAccountId() == -1)
				convertedAmount = getRatedAmount(0, amount, to_account);

			if (from_account == -1 && amount < 0) {
				if (time >= lastWeekTime) {
					mCurrentWeekExpense += convertedAmount;
				}

				if (time >= lastMonthTime && time < currentMonthEnd)
					mCurrentMonthExpense += convertedAmount;

				if (time >= dayStart && time < dayEnd)
					mCurrentDayExpense += convertedAmount;

				if (time >= currentYearStart && time < currentYearEnd)
					mCurrentYearExpense += convertedAmount;
			}
			mCurrentBalance += convertedAmount;
		}

			udpateSummary(mCurrentBalance, mCurrentWeekExpense,
					mCurrentDayExpense, mCurrentMonthExpense,
					mCurrentYearExpense);

		// The lists are emptied so that the next editor result or quick action starts from
		// nothing.
		mAddList.clear();
		mRemoveList.clear();
		mModifyList.clear();

		// Puts back the user's chosen order before the adapter refreshes.
		sort();
		mResultAdapter.notifyDataSetChanged(); 
		logTimeConsumed("partialyUpdateResultList", t1);
	}

	/**
	 * Divides the amount by the rate of the account's currency, cutting off any fraction; for
	 * example 1000 at rate 0.5 gives 2000.
	 */
	private long getRatedAmount(long time, long amount, int accountId) {
		// Get current account's currency id
		int currencyId = FinanceUtility.getAccountCurrency(accountId);
		double d;
		d = FinanceUtility.getRate(currencyId);
		long res = (long) ((double) amount / d);
		return res;
	}

	/**
	 * Scans from the end and inserts after the last entry whose time is not later than the new
	 * one, so equal times go after the existing rows; for example the new time 20 in [10, 20, 20,
	 * 30] goes to index 3. The inserted index is returned.
	 */
	int insertList(List<HashMap<String, String>> list, Cursor c) {
		long cTime = c
				.getLong(c.getColumnIndex("time"));
		int accountId = getAccountId();
		long now = new Date().getTime();
		// The list is sorted by time; insert after the last entry
		// whose time is not later than the new one.
		for (int i = list.size() - 1; i >= 0; i--) {
			HashMap<String, String> map = list.get(i);
			long lTime = Long.valueOf(map.get("time_unformatted"));

			if (cTime >= lTime) {
				// The new map's balance is only its own amount; partialyUpdateResultList then
				// recalculates the balances from this position onward.
				map = registerCursorToMap(c, 0, accountId, now);
				list.add(i + 1, map);
				return i + 1;
			}
		}

		// Now insert to the head, at (pos = 0).
		HashMap<String, String> map = registerCursorToMap(c, 0, accountId, now);
		list.add(0, map);
		return 0;
	}

	// Register columns are read by their fixed index in the register table.
	HashMap<String, String> registerCursorToMap(Cursor c, long current_balance,
			int account_id, long now) {
		// Fixed indexes used below: 0 _id, 1 status, 4 amount, 5 to_account, 6 category, 8
		// from_account, 11 ref, 14 time, 15 split flag and 19 payee.
		HashMap<String, String> map = new HashMap<String, String>();
		long time = c.getLong(14);
		int to_account = c
				.getInt(5);
		// When the closed account is hidden, and the account
		// is closed, then we skip to add this record.
		if (FinanceUtility.isAccountClosed(to_account)
				&& FinanceUtility.getHideClosedAccount())
			return null;

		long amount = c
				.getLong(4);
		long convertedAmount = amount;
		int from_account = c
				.getInt(8);

		if (account_id == -1) {
			convertedAmount = getRatedAmount(time, amount, to_account);
		}

		long l;
		l = current_balance + convertedAmount;

		map = new HashMap<String, String>();
		map.put("to_account", "" + to_account);
		map.put("from_account", "" + from_account);
		map.put("time_unformatted", "" + time);

		// Rows dated after now get "future" = 1, which the view binder shows in green.
		if (time > now) {
			map.put("future", "1");
		} else {
			map.put("future", "0");
		}

		map.put("payee_idx",
				FinanceUtility.getPayeeStringById(c
						.getInt(19)));
		map.put("amount_unformatted", "" + amount);
		// Combines the account and the amount so the binder can choose the currency when it
		// formats the amount.
		map.put("amount",
				"" + to_account + "," + amount);
		map.put("_id", ""
				+ c.getLong(0));
		map.put("clr_R", ""
				+ c.getInt(1));
		// The balance field exists only when the sub-balance setting is on, and readers of
		// "balance" check the same setting first.
		if (FinanceUtility.getShowSubBalance())
			map.put("balance", "" + l);
		String category = " ";
		int id = c.getInt(6);
		map.put("converted_amount", "" + convertedAmount);
		// For a category, tablets show "Parent:Child" when the category has a different top-level
		// parent.
		if (id >= 0) {
			int parentId = FinanceUtility.getCategoryTopParentSeq(FinanceUtility
							.getCategoryIdxBySeq(id));
			category = FinanceUtility.getCategoryStringBySeq(id);
			if (parentId != -1 && parentId != id && FinanceUtility.isTablet(getApplicationContext())) {
				category = FinanceUtility.getCategoryStringBySeq(parentId)
						+ ":" + category;
			}
		} else {
			// For a transfer, the all-accounts view shows "[From->To]" by account name; a
			// single-account view shows the other account in brackets after the default single
			// space.
			id = c.getInt(8);
			if (id >= 0) {
					if (mAccountSpinner.getSelectedItemPosition() == 0)
						category = "[" + FinanceUtility.getAccountName(to_account) + "->"
							+ FinanceUtility.getAccountName(id) + "]";
					else
						category += "[" + FinanceUtility.getAccountName(id) + "]";

			}
		}
		// A non-zero split flag replaces any category or transfer label with the split marker.
		if(c.getInt(15) != 0) {
			category = "- " + getText(R.string.split).toString() + " -";
		}
		map.put("category_id", category);

		map.put(
				"ref", c
						.getString(11) == null ? " " : c.getString(11));

		return map;
	}

    /**
     * Logs the milliseconds that have passed since the start time given.
     */
    void logTimeConsumed(String s, long value) {
		long t = System.currentTimeMillis();
		Log.d(TAG, s + "Time consumed [" + (t - value) + " ms]");
	}
}
