/*
 * Lets the user split one transaction amount into rows, each with a category, class, amount and
 * description, and returns the rows to the calling activity. The amount arrives in the
 * "transAmount" extra and any existing rows in "splitList"; each row is held as a map of strings.
 * Every add, remove or bulk edit rebuilds a CompositeAdapter, which copies the row list, so the
 * activity first reads the adapter's list back through getListData before changing it. Row widgets
 * write edits straight into the shared row maps, and a Handler queues add, remove and
 * total-refresh work. OK sends the rows back as ContentValues together with the possibly updated
 * transaction amount.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinanceSplitEditor extends Activity {
	static final String TAG = "FinanceSplitEditor";
	Spinner mSpinnerCategory;
	Spinner mSpinnerClass;
	TextView mTextTotal, mTextRemainder, mTextSplitTotal;
	ListView mListView;
	/**
	 * Defaults to -1 and becomes 1 only for a positive transaction amount. Shown amounts are
	 * multiplied by it, and typed amounts are multiplied by it before they are stored, so a -500
	 * transaction displays as 500 and a typed 200 is stored as -200.
	 */
	int mSign = -1;
	List<ContentValues> mResult = new ArrayList<ContentValues>();
	long mTransAmount = 0;
	/**
	 * Row index whose amount or description field last gained focus. It is set to -1 when a row is
	 * deleted, and Subtract reads it.
	 */
	int mAmountSelectionPos = -1;
	boolean mIsAdd;
	/**
	 * Row maps with the keys category_id, class_id, amount, description and idx, all values kept
	 * as strings.
	 */
	ArrayList<HashMap<String, String>> mListData = new ArrayList<HashMap<String, String>>();
	final static int MSG_REMOVE_LIST_ITEM = 0, MSG_AMOUNT_CHANGED = 1, MSG_ADD_LIST_ITEM = 2;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		setTheme(Finance_androidActivity.mThemeId);
		setContentView(R.layout.split_editor);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getParent() == null) {
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// Both extras are read from the launching intent, so that intent must carry an extras
		// bundle.
		if (extras.containsKey("transAmount")) {
			mTransAmount = extras.getLong("transAmount");
			if (mTransAmount > 0)
				mSign = 1;
			Log.d(TAG, "TransAmount:" + mTransAmount);
		}
		Log.d(TAG, "mSign=" + mSign);
		if (extras.containsKey("splitList")) {
			Parcelable[] list = extras.getParcelableArray("splitList");
			Log.d(TAG, "splitList size:" + list.length);
			mListData.clear();
			// Each ContentValues is turned into string values so the adapter can bind them. Loaded
			// rows get no "idx" entry.
			for (Parcelable v: list) {
				ContentValues cv = (ContentValues)v;
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("category_id", "" + cv.getAsInteger("category_id"));
				map.put("class_id", "" + cv.getAsInteger("class_id"));
				map.put("amount", "" + cv.getAsLong("amount"));
				map.put("description", "" + cv.getAsString("description"));
				mListData.add(map);
			}
		}

		
		mListView = (ListView) findViewById(R.id.listView1);
		
		Button btn = (Button) findViewById(R.id.button2);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		mTextTotal = (TextView) findViewById(R.id.tvTotal);
		mTextSplitTotal = (TextView) findViewById(R.id.tvSplitTotal);
		mTextRemainder = (TextView) findViewById(R.id.tvRemainder);
		mTextTotal.setText(FinanceUtility.formatAmount(mTransAmount * mSign));
		// OK button
		btn = (Button) findViewById(R.id.button1);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rows added or removed live only in the adapter's copy of the list, so that copy
				// is the one that gets returned.
				mListData = getListData();
				mResult.clear();
				for (int i = 0; i < mListData.size(); ++i) {
					Map<String, String> map = mListData.get(i);
					ContentValues cv = new ContentValues();
					cv.put("category_id", Integer.valueOf(map.get("category_id")));
					cv.put("amount", Long.valueOf(map.get("amount")));
					cv.put("class_id", Integer.valueOf(map.get("class_id")));
					cv.put("description", map.get("description"));
					mResult.add(cv);
				}
				Intent intent = new Intent();
				// putExtra needs a Parcelable array, so the list is copied into one.
				Parcelable [] parcelable = new Parcelable[mResult.size()];
				for (int i = 0; i < mResult.size(); ++i) {
					parcelable[i] = mResult.get(i);
				}
				intent.putExtra("result", parcelable);
				// Returned because Update Sum can replace the transaction amount with the sum of
				// the rows.
				intent.putExtra("transAmount", mTransAmount);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		// Update Sum button
		Button btnUpdateSum = (Button) findViewById(R.id.button5);
		btnUpdateSum.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Makes the transaction amount equal to the sum of the rows, so the remainder
				// always shows zero afterwards.
				long total = getSplitTotal();
				mTransAmount = total;
				mTextSplitTotal.setText(FinanceUtility.formatAmount(mSign*total));
				mTextTotal.setText(FinanceUtility.formatAmount(mTransAmount * mSign));
				mTextRemainder.setText(FinanceUtility.formatAmount((mTransAmount - total)* mSign));
			}
			
		});
		
		// Distribute button
		Button btnDistribute = (Button) findViewById(R.id.button4);
		btnDistribute.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListData.size() == 0)
					return;
				// Integer division drops the remainder. For example, 1000 split over 3 rows gives
				// 333 each, a split total of 999 and a remainder of 1.
				long val = mTransAmount / mListData.size();
				mListData = getListData();
				for (HashMap<String, String> map: mListData) {
					map.put("amount", "" + val);
				}
				updateAdapter();
			}
			
		});
		// Substract button
		Button btnSubstract = (Button) findViewById(R.id.button3);
		btnSubstract.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Selection:" + mAmountSelectionPos);
				mListData = getListData();
				// Works only when a row other than the first is selected. Its amount is taken off
				// row 0: if row 0 holds 1000 and row 2 holds 300, row 0 becomes 700.
				if (mListData.size() > 1 && mAmountSelectionPos > 0 && mAmountSelectionPos < mListData.size()) {
					long amount = Long.valueOf(mListData.get(mAmountSelectionPos).get("amount")); 
					HashMap<String, String> map = mListData.get(0);
					long val = Long.valueOf(map.get("amount"));
					map.put("amount", "" + (val - amount));
					updateAdapter();
				}
			}
		});
		
		ImageView iv = (ImageView) findViewById(R.id.imageView1);
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Queued through the handler so the new row is built in the same way as the other
				// list changes.
				mHandler.sendEmptyMessage(MSG_ADD_LIST_ITEM);
			}
		});
		loadData();
	}

	void loadData() {
		updateAdapter();
	}
	
	@Override
	public void onDestroy() {
		// Runs after finish, so a result already set by OK has been delivered by this point.
		setResult(RESULT_CANCELED);
		super.onDestroy();
	}
	
	/**
	 * Sums the stored amounts, which already carry mSign, from the adapter's list. Callers
	 * multiply by mSign again for display.
	 */
	long getSplitTotal() {
		ArrayList<HashMap<String, String>> list = getListData();
		long total = 0;
		for (int i = 0; i < list.size(); ++i)
			total += Long.valueOf(list.get(i).get("amount"));
		return total;
	}
	
	/**
	 * Needs an adapter to be set already, which loadData does at the end of onCreate.
	 */
	ArrayList<HashMap<String, String>> getListData() {
		CompositeAdapter adapter = (CompositeAdapter) mListView.getAdapter();
		return adapter.getListData();
	}
	
	/**
	 * Created on the main thread, so the queued work runs there once the current listener or click
	 * handler has returned.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_REMOVE_LIST_ITEM:
				int pos = msg.arg1;
				// The row position comes from the delete button's tag. Rows are then renumbered
				// from 1 so the shown indexes stay in a row without gaps.
				mListData = getListData();
				mListData.remove(pos);
				for (int i = 0; i < mListData.size(); ++i) {
					HashMap<String, String> map = mListData.get(i);
					map.put("idx", "" + (i+1));
				}
				updateAdapter();
				break;
			case MSG_AMOUNT_CHANGED:
				updateSplitRemainderTotal();
				break;
			case MSG_ADD_LIST_ITEM:
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("category_id", "-1");
				// The first row starts with the whole transaction amount and every later row
				// starts with 0, so the remainder stays unchanged when a row is added.
				if (mListData.size() == 0)
					map.put("amount", "" + mTransAmount);
				else
					map.put("amount", "0");
				map.put("class_id", "-1");
				map.put("description", "");
				map.put("idx", "" + (mListData.size() + 1));
				mListData = getListData();
				mListData.add(map);
				updateAdapter();
				// Scrolls to the end so the new row is visible.
				mListView.setSelection(mListData.size());
				break;
			}
		}
	};
	
	@SuppressWarnings("unchecked")
	void updateAdapter() {
		// setAdapter resets the scroll position, so the first visible position and its top offset
		// are saved here and put back after the new adapter is set.
		int y = 0;
		if (mListView.getChildAt(0) != null)
			y = mListView.getChildAt(0).getTop();
		int pos = mListView.getFirstVisiblePosition();
		
		CompositeAdapter adapter = new CompositeAdapter(this, mListData, R.layout.split_editor_list_item, new String[] {"category_id", "amount", "class_id", "description", "idx" }, 
				new int [] { R.id.spinnerCategory, R.id.etAmount, R.id.spinnerClass, R.id.etDesc, R.id.tvIdx});
		mListView.setAdapter(adapter);
		mListView.setSelectionFromTop(pos, y);
		updateSplitRemainderTotal();
	}
	
	void updateSplitRemainderTotal() {
		mTextSplitTotal.setText(FinanceUtility.formatAmount(getSplitTotal()*mSign));
		mTextRemainder.setText(FinanceUtility.formatAmount((mTransAmount - getSplitTotal())* mSign));
		mTextTotal.setText(FinanceUtility.formatAmount(mTransAmount * mSign));
	}

	/**
	 * Builds its own row views instead of using SimpleAdapter's binding, and keeps its own list of
	 * the row maps. The spinners in each row find their map by the position stored in their tags,
	 * while the text fields keep a reference to their own row map.
	 */
	class CompositeAdapter extends SimpleAdapter {
	    private ArrayList<HashMap<String, String>> mData;
	    private int mResource;
	    private String [] mFrom;
	    private LayoutInflater mInflater;

	    public CompositeAdapter(Context ctx, List<? extends Map<String, ?>> data,
	    							int resource, String[] from, int[] to) {
	        super(ctx, data, resource, from, to);
	        // Copies only the list: the maps themselves are shared, so field edits reach mListData
	        // but adding or removing rows does not.
	        mData = new ArrayList<HashMap<String, String>>((ArrayList<HashMap<String, String>>) data);
	        mResource = resource;
	        mFrom = from;
	        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        Map<String, String> map = mData.get(position);
	        boolean createNew = false;

	        // rebuild the row unless the recycled view was made for this same position
	        if (convertView == null) {
	        	createNew = true;
	        } else {
	        	// The delete button's tag holds the position the row was built for.
	        	ViewHolder vh = (ViewHolder)convertView.getTag();
	        	int pos = (Integer) vh.imageBtn.getTag();
	        	if (pos != position)
	        		createNew = true;
	        }
        	if (createNew) {
        		Log.d(TAG, "convertView is null position: " + position);
        		convertView = mInflater.inflate(mResource, null);
        		
        		ViewHolder holder = new ViewHolder(); 
		        holder.tvIndex = (TextView) convertView.findViewById(R.id.tvIdx);
		        holder.spinnerCategory = (Spinner) convertView.findViewById(R.id.spinnerCategory);
		        holder.spinnerCategory.setTag(position);
		        holder.spinnerClass = (Spinner) convertView.findViewById(R.id.spinnerClass);
		        holder.spinnerClass.setTag(position);
		    	// Converts the selected spinner position into a class seq and stores it in the row
		    	// map for the tagged position.
		    	holder.spinnerClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						int seq = FinanceUtility.getClassSeqByPos(arg2);
						int pos = (Integer) arg0.getTag();
						HashMap<String, String> map = mData.get(pos);
						map.put("class_id", "" + seq);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						
					}
		    	});
		        holder.spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Does the same for the category spinner, storing the seq under
						// category_id.
						int seq = FinanceUtility.getCategorySeqByPos(arg2);
						int pos = (Integer) arg0.getTag();
						HashMap<String, String> map = mData.get(pos);
						map.put("category_id", "" + seq);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						
					}
		        	
		        });
		        holder.etAmount = (EditText) convertView.findViewById(R.id.etAmount);
		        holder.etAmount.setTag(position);
		        final Map<String, String> rowMap = map;
		        holder.etAmount.clearFocus();
		        holder.etAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						int pos = (Integer) v.getTag();
						// When focus is lost, the text is parsed, given the transaction's sign and
						// stored. The refresh message is handled only after this listener returns,
						// so the recomputed totals include the new value.
						if (hasFocus == false) {
							EditText et = (EditText) v;
							mHandler.sendEmptyMessage(MSG_AMOUNT_CHANGED);
							long val = FinanceUtility.getFormatNumber(et.getText().toString());
							val *= mSign;
							// Stored in this row's own map, which stays the same when rows shift.
							rowMap.put("amount", "" + val);
						} else {
							// Gaining focus records the row for the Subtract button.
							mAmountSelectionPos = pos;
						}
					}
				});

		        holder.etDesc = (EditText) convertView.findViewById(R.id.etDesc);
		        holder.etDesc.setTag(position);
		        holder.etDesc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						int pos = (Integer) v.getTag();
						if (hasFocus == false) {
							EditText et = (EditText) v;
							// Changing a description sends the same refresh message as changing an
							// amount.
							mHandler.sendEmptyMessage(MSG_AMOUNT_CHANGED);
							rowMap.put("description", et.getText().toString());
						} else {
							mAmountSelectionPos = pos;
						}
					}
				});
		        
				holder.imageBtn = (ImageView) convertView.findViewById(R.id.btnDelete);
				holder.imageBtn.setTag(position);
				holder.imageBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The removal is posted to the handler rather than done here, so the
						// adapter is replaced after this click has been handled.
						mAmountSelectionPos = -1;
						Message msg = new Message();
						msg.what = MSG_REMOVE_LIST_ITEM;
						msg.arg1 = (Integer) v.getTag();
						mHandler.sendMessage(msg);
					}
				});
				LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.layoutBackground);
				// Odd positions get a light gray background and even positions have theirs
				// cleared, so rows alternate in colour.
				if (position % 2 == 1)
					ll.setBackgroundColor(Color.LTGRAY);
				else
					ll.setBackgroundResource(0);
				// Stored ids are seqs, so they are mapped to spinner positions with
				// getCategoryPosBySeq and getClassPosBySeq.
				int id = Integer.valueOf(map.get("category_id"));
				AnyPosFilterAdapter adapter = new AnyPosFilterAdapter(FinanceSplitEditor.this, FinanceUtility.getCategoryList(), 
						R.layout.my_simple_spinner_item, new String [] { "name", "income_expense" }, new int [] { R.id.text1, R.id.imageView1 } );
				adapter.setDropDownViewResource(R.layout.category_dropdown_list_item);

				adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

					@Override
					public boolean setViewValue(View view, Object data,
							String textRepresentation) {
						// Only the icon view is bound here: an income_expense value of "0" shows
						// green, "1" shows red and anything else shows yellow. Returning false
						// lets SimpleAdapter bind the name text itself.
						if (view.getId() == R.id.imageView1) {
					        if(textRepresentation.compareTo("0") == 0)
					         	view.setBackgroundResource(R.drawable.inbox_green);
					        else if(textRepresentation.compareTo("1") == 0)
					         	view.setBackgroundResource(R.drawable.outbox_red);
					        else
					        	view.setBackgroundResource(R.drawable.button_shuffle_yellow);
					        return true;
						}
						return false;
					}
				});
				holder.spinnerCategory.setAdapter(adapter);

				holder.spinnerCategory.setSelection(FinanceUtility.getCategoryPosBySeq(id));

				SimpleAdapter sa = new SimpleAdapter(FinanceSplitEditor.this, FinanceUtility.getClassList(), 
						R.layout.my_simple_spinner_item, new String [] { "name"}, new int [] { R.id.text1 });
				holder.spinnerClass.setAdapter(sa);
				id = Integer.valueOf(map.get("class_id"));
				holder.spinnerClass.setSelection(FinanceUtility.getClassPosBySeq(id));

				// Indexes into mFrom rely on the key order passed in updateAdapter: 1 is amount, 3
				// is description and 4 is idx.
				long val = Long.valueOf(map.get(mFrom[1])); 
				Log.d(TAG, "val=" + val);
				holder.etAmount.setText(FinanceUtility.formatAmount(mSign*val));
				holder.etDesc.setText(map.get(mFrom[3]));
				holder.tvIndex.setText(map.get(mFrom[4])); 
				
				// Stored on the view so a recycled view can be matched to its position later.
				convertView.setTag(holder);
        	} else {
        		// A view recycled for the same position is returned as it is, without binding its
        		// values again.
        		Log.d(TAG, "return view holder position: " + position);
        		ViewHolder holder = (ViewHolder)convertView.getTag();
            	int pos = (Integer) holder.imageBtn.getTag();
            	Log.d(TAG, "pos: " + pos);
        	}
			
	        return convertView;
	    }
	    
	    class ViewHolder {
	    	public Spinner spinnerCategory, spinnerClass;
	    	public TextView tvIndex;
	    	public EditText etAmount, etDesc;
	    	public ImageView imageBtn;
	    }
	    
	    /**
	     * Returns the live list, so callers that change it change this adapter's rows directly.
	     */
	    public ArrayList<HashMap<String, String>> getListData() {
	    	return mData;
	    }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// The home button opens a calculator dialog instead of navigating up, and every menu item
		// is reported as handled.
		case android.R.id.home:
			// app icon in action bar clicked; open the calculator
	    	CalculatorDialog calculatorDlg = new CalculatorDialog(this);
			calculatorDlg.show();
	        break;
		}
		return true;
	}
}
