/*
 * Shows a dialog with three linked wheels: entry kind (expense, income or transfer), a first-level
 * category or account, and a second-level subcategory. The constructor sorts the category table
 * into per-kind lists, and a change listener rebuilds each lower wheel whenever a higher one
 * moves. A preselected item is restored one wheel at a time through delayed handler messages, each
 * step waiting for the previous wheel's rebuild. Pressing OK posts the chosen seq to the parent
 * handler, flagged as account or category.
 */
package com.kevin.finance;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class FinanceCategoryPickerDialog extends Dialog {
	static final String TAG = "FinanceCategoryPickerDialog";
	public static final int MSG_CATEGORY_DIALOG_SELECTION = R.layout.category_wheel_dialog;
	Context mCtx;
	WheelView mWvType, mWvMain, mWvSub;
	Button mBtnOK, mBtnCancel;
	
	Handler mParentHandler;
	final int TEXT_SIZE = 15;
	static final int MAX_VISIBLE_ITEMS = 7;
	
	//semaphore
	Semaphore mLock1 = new Semaphore(1);
	Semaphore mLock2 = new Semaphore(1);
	
	//restore the preselected item wheel by wheel
	final static int MSG_SET_TYPE_WHEEL_VIEW = 0;
	/**
	 * Steps of the preselection restore, run in order: type, then main, then sub. MSG_DELAY is in
	 * milliseconds.
	 */
	final static int MSG_SET_MAIN_WHEEL_VIEW = 1;
	final static int MSG_SET_SUB_WHEEL_VIEW = 2;
	final static int MSG_DELAY = 50;
	/**
	 * Target positions for the restore; mLoadSub stays -1 when there is no subcategory to select.
	 * mLoadingMode is true from the start of a restore until its last wheel is set.
	 */
	int mLoadType, mLoadMain, mLoadSub;
	boolean mLoadingMode = false;
	
	MyOnWheelChangedListener mChangedListener = new MyOnWheelChangedListener();
	/**
	 * First-level lists are keyed by position on the main wheel. Second-level lists are keyed by
	 * the parent's "idx" and each starts with a blank placeholder.
	 */
	List<HashMap<String, String>> mL1IncomeList, mL1ExpenseList, mL1AccountList;
	SparseArray<ArrayList<HashMap<String, String>>> mL2IncomeList, mL2ExpenseList;
	
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SET_TYPE_WHEEL_VIEW:
				Log.d(TAG, "MSG_SET_TYPE_WHEEL_VIEW arg1:" + mLoadType);
				mWvType.setCurrentItem(mLoadType, false);
				// The main step is queued here and also by the change listener while loading. This
				// keeps the main position from being applied before the main wheel has its new
				// adapter.
				if (mWvType.getCurrentItem() == mLoadType)
					myHandler.sendEmptyMessageDelayed(MSG_SET_MAIN_WHEEL_VIEW, MSG_DELAY);
				break;
			case MSG_SET_MAIN_WHEEL_VIEW:
				Log.d(TAG, "MSG_SET_MAIN_WHEEL_VIEW arg1:" + mLoadMain);
				mWvMain.setCurrentItem(mLoadMain, false);
				// A level-0 category or an account has mLoadSub == -1, so the restore ends here
				// without touching the sub wheel.
				if (mWvMain.getCurrentItem() == mLoadMain) {
					if (mLoadSub != -1)
						myHandler.sendEmptyMessageDelayed(MSG_SET_SUB_WHEEL_VIEW, MSG_DELAY);
					else
						mLoadingMode = false;
				}
				break;
			case MSG_SET_SUB_WHEEL_VIEW:
				Log.d(TAG, "MSG_SET_SUB_WHEEL_VIEW arg1:" + mLoadSub);
				if (mLoadSub != -1)
					mWvSub.setCurrentItem(mLoadSub, false);
				mLoadingMode = false;
				break;
			}
		}
	};

	public FinanceCategoryPickerDialog(Context context, Handler parentHandler, HashMap<String, String> selected) {
		super(context);
		mCtx = context; mParentHandler = parentHandler;
		setContentView(R.layout.category_wheel_dialog);
		setTitle(R.string.string_select_category);
		
		List<HashMap<String, String>> table = FinanceUtility.getCategoryList();
		mL1IncomeList = new ArrayList<HashMap<String, String>>();
		mL1ExpenseList = new ArrayList<HashMap<String, String>>();;
		mL2IncomeList = new SparseArray<ArrayList<HashMap<String, String>>>();
		mL2ExpenseList = new SparseArray<ArrayList<HashMap<String, String>>>();
		mL1AccountList = FinanceUtility.getAccountOpnedList();
		
		// make wheel view
		mWvType = (WheelView) findViewById(R.id.wheelViewType);
		mWvMain = (WheelView) findViewById(R.id.wheelViewMain);
		mWvSub = (WheelView) findViewById(R.id.wheelViewSub);
		
		ArrayWheelAdapter<String> typeAdapter = new ArrayWheelAdapter<String>(context, new String[] {
				context.getText(R.string.string_expense).toString(),
				context.getText(R.string.string_income).toString(),
				context.getText(R.string.string_transfer).toString()
			});
		mWvType.setViewAdapter(typeAdapter);
		
		initWheelView(mWvType, typeAdapter);
		mWvType.addChangingListener(mChangedListener);
		
		// The adapter keeps a reference to mL1ExpenseList, which is still empty here. Entries
		// added by the loop below show up on the wheel without a new adapter.
		MapArrayWheelAdapter l1adapter = new MapArrayWheelAdapter(mCtx, mL1ExpenseList);
		initWheelView(mWvMain, l1adapter);
		mWvMain.addChangingListener(mChangedListener);
		
		// mL2ExpenseList is empty at this point, so get(0) is null and the sub wheel shows nothing
		// until updateCategoryL2WheelView runs after the loop.
		MapArrayWheelAdapter l2adapter = new MapArrayWheelAdapter(mCtx, mL2ExpenseList.get(0));
		initWheelView(mWvSub, l2adapter);
		mWvSub.addChangingListener(mChangedListener);
		
		for (int i = 0 ; i < table.size() ; i ++) {
			HashMap<String, String> map = table.get(i);
			
			// Level "0" rows are first-level categories and level "1" rows are children grouped by
			// parent_idx. An income_expense of "0" means income, and any other value means
			// expense.
			if (map.get("level").compareTo("0") == 0) {
				if (map.get("income_expense").compareTo("0") == 0) {
					mL1IncomeList.add(map);
				} else {
					mL1ExpenseList.add(map);
				}
			} else if (map.get("level").compareTo("1") == 0) {
				int key = Integer.valueOf(map.get("parent_idx"));
				if (map.get("income_expense").compareTo("0") == 0) {
					ArrayList<HashMap<String, String>> l = mL2IncomeList.get(key);
					if (l == null) {
						l = new ArrayList<HashMap<String, String>>();
						// Each new group gets a blank entry with seq "-2" at position 0. Sub
						// position 0 therefore means "no subcategory", and sendResultMessage falls
						// back to the main item for it.
						HashMap<String, String> empty_map = new HashMap<String, String>();
						empty_map.put("name", "");
						empty_map.put("seq", "-2");
						l.add(empty_map);
					}
					
					l.add(map);
					mL2IncomeList.append(key, l);
				} else {
					ArrayList<HashMap<String, String>> l = mL2ExpenseList.get(key);
					if (l == null) {
						l = new ArrayList<HashMap<String, String>>();
						HashMap<String, String> empty_map = new HashMap<String, String>();
						empty_map.put("name", "");
						empty_map.put("seq", "-2");
						l.add(empty_map);
					}
					
					l.add(map);
					mL2ExpenseList.append(key, l);
				}
			}
		}
		
		updateCategoryL2WheelView();
		
		mBtnOK = (Button)findViewById(R.id.button1);
		mBtnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendResultMessage();
				FinanceCategoryPickerDialog.this.dismiss();
			}
		});
		mBtnCancel = (Button)findViewById(R.id.button2);
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FinanceCategoryPickerDialog.this.dismiss();
			}
		});
		
		if (selected != null) {
			int type = -1;
			int main = -1;
			int sub = -1;
			// Maps the selection to wheel positions. A type of "0" is a category on wheel 1
			// (income) or wheel 0 (expense), and any other type is an account on wheel 2. A level
			// other than "0" or "1" skips the restore.
			int seq = Integer.valueOf(selected.get("seq"));
			
			if (selected.get("type").compareTo("0") == 0) {
				if (selected.get("income_expense").compareTo("0") == 0) {
					type = 1;
				} else {
					type = 0;
				}
				
				if (selected.get("level").compareTo("0") == 0) {
					if (type == 0)
						main = getPosBySeq(mL1ExpenseList, seq);
					else
						main = getPosBySeq(mL1IncomeList, seq);
				} else if (selected.get("level").compareTo("1") == 0) {
					int parent_idx = Integer.valueOf(selected.get("parent_idx"));
					int parent_seq = FinanceUtility.getCategorySeqByIdx(parent_idx);
					
					if (type == 0) {
						main = getPosBySeq(mL1ExpenseList, parent_seq);
						// Because of the placeholder, the first real child of a parent is at sub
						// position 1.
						sub = getPosBySeq(mL2ExpenseList.get(parent_idx), seq);
					} else {
						main = getPosBySeq(mL1IncomeList, parent_seq);
						sub = getPosBySeq(mL2IncomeList.get(parent_idx), seq);
					}
				} else {
					return;
				}
			} else {
				type = 2;
				main = getPosBySeq(mL1AccountList, seq);
			}
			
			mLoadType = type;
			mLoadMain = main;
			mLoadSub = sub;
			mLoadingMode = true;
			myHandler.sendEmptyMessageDelayed(MSG_SET_TYPE_WHEEL_VIEW, MSG_DELAY);
		}
	}
	
	void sendResultMessage() {
		int type = mWvType.getCurrentItem();
		int main = mWvMain.getCurrentItem();
		int subview = mWvSub.getCurrentItem();
		HashMap<String, String> map = null;
		
		Log.d(TAG, "type:" + type + " main:" + main + " sub:" + subview);
		
		// Sub position 0 (the placeholder) or below falls back to the main wheel's item. For
		// example, type 0, main 3, sub 0 sends the seq of the fourth expense category, while sub 2
		// sends the second child's seq.
		if (subview <= 0) {
			MapArrayWheelAdapter adapter = (MapArrayWheelAdapter)mWvMain.getViewAdapter();
			map = adapter.getItem(main);
		} else {
			MapArrayWheelAdapter adapter = (MapArrayWheelAdapter)mWvSub.getViewAdapter();
			if (adapter != null && subview < adapter.getItemsCount()) {
				map = adapter.getItem(subview);
			}
		}

		Message msg = new Message();
		msg.what = MSG_CATEGORY_DIALOG_SELECTION;
		// arg1 is 1 for accounts and 0 for categories. arg2 is the item's seq and stays 0 when no
		// seq could be read.
		msg.arg1 = type == 2 ? 1 : 0; //accounts : categories
		try {
			if (map != null && map.containsKey("seq")) {
				msg.arg2 = Integer.valueOf(map.get("seq"));
			} else {
				Log.e(TAG, "Map is null or not contain with seq");
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		mParentHandler.sendMessageDelayed(msg, 100);
	}
	
	/**
	 * Returns the index of the first entry whose "seq" equals seq, or 0 if none matches. For seqs
	 * [5, 9, 12], seq 9 gives 1 and seq 7 gives 0, which selects the first row.
	 */
	int getPosBySeq(List<HashMap<String, String>> src, int seq) {
		int res = 0;
		int i = 0;
		
		for (i = 0 ; i < src.size() ; i++) {
			int item_seq = Integer.valueOf(src.get(i).get("seq"));
			
			if (item_seq == seq) {
				res = i;
				break;
			}
		}
		
		return res;
	}
	
	
	void updateCategoryL1WheelView() {
		try {
			// mLock1 is released on both the normal path and the exception path, so a failed
			// rebuild does not leave it held.
			mLock1.acquire();
			int idx = mWvType.getCurrentItem();
			
			List<HashMap<String, String>> srclist = null;
			// Picks the list from the type wheel: 0 is expense, 1 is income and 2 is accounts. Any
			// other index falls back to expense.
			switch (idx) {
			case 0:
				srclist = mL1ExpenseList;
				break;
			case 1:
				srclist = mL1IncomeList;
				break;
			case 2:
				srclist = mL1AccountList;
				break;
			default:
				srclist = mL1ExpenseList;
				break;
			}
			
			MapArrayWheelAdapter adapter = new MapArrayWheelAdapter(mCtx, srclist);
			initWheelView(mWvMain, adapter);
			// Keeps the main wheel inside the new list. For example, position 8 becomes 0 when
			// switching to a list of 5 items.
			if (mWvMain.getCurrentItem() >= adapter.getItemsCount())
				mWvMain.setCurrentItem(0, false);
			mWvMain.addChangingListener(mChangedListener);
			
			// The sub wheel depends on the main selection, so it is rebuilt after every main-list
			// change.
			updateCategoryL2WheelView();
			mLock1.release();
		} catch (Exception e) {
			Log.d(TAG, "updateCategoryL1WheelView");
			Log.e(TAG, e.toString());
			mLock1.release();
		}
	}
	
	void updateCategoryL2WheelView() {
		try {
			mLock2.acquire();
			
			MapArrayWheelAdapter adapter;
			ArrayList<HashMap<String, String>> srclist;
			int dataType = mWvType.getCurrentItem();
			
			// Accounts have no second level, so the sub wheel is left without an adapter.
			if (dataType == 2) { //accounts
				mWvSub.setViewAdapter(null);
			} else {
				if (dataType == 0) { // expense
					// The current main entry's "idx" selects its children. A parent without
					// children gets null from the SparseArray, which gives an adapter with zero
					// items.
					int idx = Integer.valueOf(
							mL1ExpenseList.get(mWvMain.getCurrentItem()).get("idx")
						);
					srclist = mL2ExpenseList.get(idx);
					adapter = new MapArrayWheelAdapter(mCtx, srclist);
				} else { //income
					int idx = Integer.valueOf(
							mL1IncomeList.get(mWvMain.getCurrentItem()).get("idx")
						);
					srclist = mL2IncomeList.get(idx);
					adapter = new MapArrayWheelAdapter(mCtx, srclist);
				}
				initWheelView(mWvSub, adapter);
			}
			
			mLock2.release();
		} catch (Exception e) {
			Log.d(TAG, "updateCategoryL2WheelView");
			Log.e(TAG, e.toString());
			mLock2.release();
		}
	}
	
	void initWheelView(WheelView wv, AbstractWheelTextAdapter adapter) {
		adapter.setItemResource(R.layout.wheel_view_item);
		adapter.setItemTextResource(R.id.text1);
		wv.setViewAdapter(adapter);
		wv.setVisibleItems(MAX_VISIBLE_ITEMS);
	}
	
	/**
	 * Wheel adapter over a list of maps that keeps the caller's list by reference. It shows each
	 * entry's trimmed "name". A null list counts as zero items, and an index at or past the end
	 * returns null.
	 */
	class MapArrayWheelAdapter extends AbstractWheelTextAdapter {
		List<HashMap<String, String>> mItems = null;
		
		public MapArrayWheelAdapter(Context context, List<HashMap<String, String>> mapList) {
			super(context);
			mItems = mapList;
		}

		@Override
		public int getItemsCount() {
			return mItems == null ? 0 : mItems.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			return (mItems != null && index < mItems.size()) ? mItems.get(index).get("name").trim() : null;
		}
		
		public HashMap<String, String> getItem(int idx) {
			return (mItems != null && idx < mItems.size()) ? mItems.get(idx) : null;
		}
	}
	
	class MyOnWheelChangedListener implements OnWheelChangedListener {
		/**
		 * A type change rebuilds the main and sub wheels, a main change rebuilds only the sub
		 * wheel, and any sub change ends a restore. During a restore, each rebuild queues the next
		 * restore step.
		 */
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (wheel == mWvType) {
				updateCategoryL1WheelView();
				if (mLoadingMode)
					myHandler.sendEmptyMessageDelayed(MSG_SET_MAIN_WHEEL_VIEW, MSG_DELAY);
			} else if (wheel == mWvMain) {
				updateCategoryL2WheelView();
				if (mLoadingMode) {
					if (mLoadSub != -1)
						myHandler.sendEmptyMessageDelayed(MSG_SET_SUB_WHEEL_VIEW, MSG_DELAY);
					else
						mLoadingMode = false;
				}
			} else if (wheel == mWvSub) {
				mLoadingMode = false;
			}
		}
	}
}
