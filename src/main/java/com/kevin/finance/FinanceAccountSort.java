/*
 * Shows the user's accounts in their stored custom order and lets them reorder them by dragging,
 * saving each account's position in its "s2" column. mCustomSortList holds account ids in display
 * order. A drop moves one id inside that list, and updatePositionBySortList then writes the new
 * index into "s2" for every account whose stored value no longer matches. The reset button
 * rebuilds the list in name order on a worker thread. Handler messages show and hide a progress
 * dialog around that work, so MSG_SHOW_PROGRESS must come before MSG_HIDE_PROGRESS.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

public class FinanceAccountSort extends Activity {

	/**
	 * Cursor over the shown accounts in "s2" order, created once in onCreate and bound to a single
	 * adapter that every onResume sets on the list again.
	 */
	private Cursor mCursor = null;
	SimpleCursorAdapter mAdapter;
	ProgressDialog pd;
	
	DragSortListView mListView;
	/**
	 * Account ids in display order: index i holds the id that should get s2 = i. It is rebuilt by
	 * updateCustomSortList and edited in place by drops.
	 */
	ArrayList<Long> mCustomSortList;

	final static int MSG_DRAG_EVENT = 0;
	final static int MSG_SHOW_PROGRESS = 1;
	final static int MSG_HIDE_PROGRESS = 2;

	final static String TAG = "FinanceAccountSort";


    /**
     * Handles messages on the thread that builds the activity, so dialog work runs on the UI
     * thread even when the reset thread sends the message.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DRAG_EVENT: 
                	int from = msg.arg1;
                	int to = msg.arg2;
                	Log.d(TAG, "Receive message from:"+from+" to:"+to);
                	
		        	// The adapter returns its cursor already moved to row "from", so the id read
		        	// below is the dragged account.
		        	Cursor c = (Cursor)mAdapter.getItem(from);

		        	if (mCustomSortList != null && from < mCustomSortList.size() && to < mCustomSortList.size()) {
		
						long id = c.getLong(c.getColumnIndex("_id"));
						mCustomSortList.remove(from);
						mCustomSortList.add(to, Long.valueOf(id));
						updatePositionBySortList();
		        	}
		    		// Rebinds the list so the new order is shown.
		    		onResume();
                	break;
        		case MSG_SHOW_PROGRESS:
        			// A new dialog is made for each show and kept in pd, which MSG_HIDE_PROGRESS
        			// dismisses; a hide sent before any show would find pd null.
        			pd = new ProgressDialog(FinanceAccountSort.this);
        			pd.setIcon(R.drawable.exclamation_48px);
        			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        			pd.setMessage(getText(R.string.string_please_wait));
        			pd.show();
        			break;
        		case MSG_HIDE_PROGRESS:
        			if (pd.isShowing()) {
        				pd.dismiss();
        			}
        			break;	
            }
        }
    };

	
	
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Finance_androidActivity.mThemeId);
        setContentView(R.layout.account_sort);
		if (Build.VERSION.SDK_INT >=
			Build.VERSION_CODES.HONEYCOMB) {			
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		
		
		mListView = (DragSortListView) findViewById(R.id.listView1);
		
		
		DragSortController controller = new DragSortController(mListView);
        controller.setDragHandleId(R.id.drag_handle);
        controller.setDragInitMode(DragSortController.ON_DOWN);
        
        mListView.setFloatViewManager(new MyFloatViewManger());
        
        mListView.setOnTouchListener(controller);
        mListView.setDragEnabled(true);
        
        mListView.setDropListener(new MyDragListener());
	
		// Only active accounts when closed accounts are hidden
		String account_status_filter = "";
		// When closed accounts are hidden, only rows with status 1 are listed, and positions are
		// numbered within that subset.
		if (FinanceUtility.getHideClosedAccount() == true) {
			account_status_filter = "status=1";
		}

		mCursor = FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_ACCOUNT, null, 
				account_status_filter, null, "s2 asc");

		// Builds the id list from the same filter and "s2" order as mCursor, so list indices match
		// the rows on screen.
		updateCustomSortList("s2");

        ImageButton ivBtn = (ImageButton) findViewById(R.id.btnResetSort);
        ivBtn.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		new AlertDialog.Builder(FinanceAccountSort.this)
        		.setTitle(R.string.warning)
        		.setMessage(R.string.reset_custom_sort)
        		.setIcon(R.drawable.exclamation_48px)
        		.setPositiveButton(android.R.string.ok, 
                                   new DialogInterface.OnClickListener() {
        				@Override
        				public void onClick(DialogInterface dialog, int which) {
        					mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
        		        	// The reset runs off the UI thread and ends by sending
        		        	// MSG_HIDE_PROGRESS.
        		        	Thread t = new Thread(null, new ResetCustomSort(), "");
        		    		t.start();
        				}
        			})
        		.setNegativeButton(android.R.string.cancel, null)
        		.show();
        	}
        });

	}
	
    @Override
    public void onResume() {
    	super.onResume();

		if (mAdapter == null) {
			mAdapter = new SimpleCursorAdapter(this, R.layout.account_sort_item, mCursor,
					new String[] {"name", "type"}, 
					new int[] {R.id.tvMsg, R.id.linearLayout4});
		}

		// Binds only the "type" column, as an icon. Returning false for "name" leaves it to the
		// default text binding.
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean state = false;

				if (cursor.getColumnName(columnIndex).equals("type")) {
					ImageView ll = (ImageView) view;

		            // Icon by account type
		            switch (cursor.getInt(columnIndex)) {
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

		            // Status 3 shows the icon disabled; every other status enables it.
		            if (cursor.getInt(cursor.getColumnIndex(
        	        		"status")) == 3) {
		            	ll.setEnabled(false);
		            } else {
		            	ll.setEnabled(true);
		            }
					state = true;
				}
				return state;
			}
		});
		
		// Saves the first visible row and its pixel offset before setAdapter resets the scroll,
		// then restores them so the list does not jump after a drop.
		int mTopRow = mListView.getFirstVisiblePosition();
		
		View v = mListView.getChildAt(0);
		int mTopPos = (v == null) ? 0 : v.getTop();
		
		mListView.setAdapter(mAdapter);
		mListView.setSelectionFromTop(mTopRow, mTopPos);
    }

    @Override
    public void onPause() {
    	super.onPause();
    	// Rebuilds FinanceUtility's account lists when leaving, after any reordering done on this
    	// screen.
    	FinanceUtility.buildAccountList();
    	FinanceUtility.buildCategoryAccountList();
    }

    void dumpSortList() {
    	for (int i=0; i < mCustomSortList.size(); i++) {
    		Log.d(TAG, "pos:"+i+" Id:"+String.valueOf(mCustomSortList.get(i)));
    	}
    }

    /**
     * Reads the accounts in their current "s2" order and compares each one's stored position with
     * its index in mCustomSortList. Example: ids [7,3,9] stored at s2 0,1,2; after dropping from 0
     * to 2 the list is [3,9,7]. Account 7 at s2 0 finds 3 there, searches, and gets s2 = 2.
     * Account 3 gets 0 and account 9 gets 1. Only rows that differ are written.
     */
    void updatePositionBySortList() {
		String account_status_filter = "";
		if (FinanceUtility.getHideClosedAccount() == true) {
			account_status_filter = "status=1";
		}
 
		Cursor c = getContentResolver().query(FinanceDatabase.URI_ACCOUNT,  
				null, account_status_filter, null, "s2 asc");

    	// The flag stays raised for the whole batch of updates and is cleared once the cursor is
    	// closed.
    	Finance_androidActivity.mDisableDataObserver = true;
    	for (int i=0; i < c.getCount(); i++) {
    		c.moveToPosition(i);
    		long id = c.getLong(c.getColumnIndex("_id"));
    		
    		int orgPos = c.getInt(c.getColumnIndex("s2"));

    		// Found a difference
    		if (orgPos < 0 || orgPos >= mCustomSortList.size()
    			|| mCustomSortList.get(orgPos).longValue() != id) {
    			
				// Stays 0 if the id is not in the list.
				int newPos = 0;
				for (int j=0; j < mCustomSortList.size(); j++) {
					if (id == mCustomSortList.get(j).longValue()) {
						newPos = j;
						break;
					}
				}

    			ContentValues cv = new ContentValues();
    			cv.put("s2", (short)newPos);
    			getContentResolver().update(FinanceDatabase.URI_ACCOUNT, cv, 
    				"_id="+id, null);
    		}
    	}
		c.close();
    	Finance_androidActivity.mDisableDataObserver = false;
    }

    /**
     * Replaces mCustomSortList with the shown accounts' ids ordered by the given column, for
     * example "s2" for the saved order or "name" for a reset.
     */
    void updateCustomSortList(String KeySort) {
		mCustomSortList = new ArrayList<Long>();
    	String account_status_filter = "";

		if (FinanceUtility.getHideClosedAccount() == true) {
			account_status_filter = "status=1";
    	}
    	
    	Cursor c = getContentResolver().query(FinanceDatabase.URI_ACCOUNT,  
    			null, account_status_filter, null, KeySort + " asc");
		for (int i=0; i < c.getCount(); i++) {
    		c.moveToPosition(i);
    		mCustomSortList.add(Long.valueOf(c.getLong(c.getColumnIndex("_id")))); 
    	}
    	c.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	// The home button opens a calculator dialog instead of leaving. Every menu item is
            	// reported as handled.
            	CalculatorDialog dialog = new CalculatorDialog(this);
            	dialog.show();
            	break;
        }
        return true;
    }
	
	
	
	/**
	 * Applies a finished drag: from and to are list positions.
	 */
	class MyDragListener implements DragSortListView.DropListener
	{
	    @Override
	    public void drop(int from, int to) {
	    	Message msg = new Message(); 
	    	msg.what = MSG_DRAG_EVENT;
	    	msg.arg1 = from;
	    	msg.arg2 = to;
	    	
        	// Read before the list changes, so the cursor still points at the dragged row.
        	Cursor c = (Cursor)mAdapter.getItem(from);

        	// Only upper bounds are checked, so a drop outside the list's size changes nothing but
        	// the rebind.
        	if (mCustomSortList != null && from < mCustomSortList.size() && to < mCustomSortList.size()) {
				long id = c.getLong(c.getColumnIndex("_id"));
				mCustomSortList.remove(from);
				mCustomSortList.add(to, Long.valueOf(id));
				updatePositionBySortList();
        	}
    		onResume();
	    }
	}

	/**
	 * Controls drag behavior
	 *
	 */
	class MyFloatViewManger implements DragSortListView.FloatViewManager {

		/**
		 * Return the floating View for item at <code>position</code>:
		 * a fresh item view from the adapter with its drag handle selected.
		 * 
		 * @param position Position of ListView item
		 */
		@Override
		public View onCreateFloatView(int position) {
        	// Passing no convertView makes a new row view rather than reusing one shown in the
        	// list.
        	View v = mAdapter.getView(position, null, mListView);
            ImageView iv = (ImageView)v.findViewById(R.id.drag_handle);
            if (iv != null) {
            	iv.setSelected(true);
            }
        	return v;
		}

        /**
         * Called whenever the float View is dragged. Float View
         * motion is *not* restricted to ListView bounds. 
         * 
         * @param floatView The floating View.
         * @param floatPoint The float View's new top-left corner, 
         * 					 expressed in absolute coordinates (which could be negative) 
         * @param touch      The touch-point coordinates, in absolute coordinates.
         */
		@Override
		public void onDragFloatView(View floatView, Point floatPoint,
				Point touch) {
			// do nothing
		}

		/**
		 * Called when the float View is no longer needed.
		 * 
		 * @param floatView The floating View.
		 */
		@Override
		public void onDestroyFloatView(View floatView) {
		}
	}
	

    
    
    /**
     * Resets the custom order to alphabetical: the id list is rebuilt in "name" order and each
     * index is written to "s2". Progress is hidden only after all writes are done.
     */
    class ResetCustomSort implements Runnable {
		
		@Override
		public void run() {
			updateCustomSortList("name");
			updatePositionBySortList();
			mHandler.sendEmptyMessage(MSG_HIDE_PROGRESS);
		}
	}
}
