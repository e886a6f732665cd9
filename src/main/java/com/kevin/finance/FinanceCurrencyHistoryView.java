/*
 * Shows the exchange-rate history of one currency as a list, newest first, and lets the user add,
 * edit or delete rate entries. onCreate reads the currency index from the launching intent and
 * sets up the header and the add button. onResume requeries the history each time the screen
 * returns, so edits made in FinanceCurrencyRateEditor appear. A row tap or long tap stores the row
 * position in mItemPos, which the quick-action popup and menu dialog then read to find the row's
 * id. Deleting the row that carries end_mark moves that mark to the row with the latest time.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FinanceCurrencyHistoryView extends Activity {
	private static final String TAG = "FinanceCurrencyHistoryView";
	/**
	 * Rebuilt on every onResume; edit and delete handlers read row maps back from it by position,
	 * so positions refer to the reversed, newest-first list.
	 */
	private SimpleAdapter mAdapter;
	private int mCurrencyIdx;

	/**
	 * Shared between the click listeners and the edit and delete handlers; it must be set before
	 * showQuickAction or showMenuDialog runs.
	 */
	private int mItemPos;

	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// The launching intent must carry extras, since containsKey and getInt are called on them
		// without a null check.
		Bundle b = getIntent().getExtras();
        if (b.containsKey("themeId")) {
        	setTheme(b.getInt("themeId"));
        }
		
        setContentView(R.layout.category_viewer);
        
        if(Build.VERSION.SDK_INT >= 11 ) {
            // The action bar is changed only when this activity is not embedded in a parent
            // activity.
            if ( getParent() == null ) {
                getActionBar().setDisplayShowTitleEnabled(false);
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }		
		
		// Bundle.getInt yields 0 when the key is missing, so a caller must always pass
		// currency_idx.
		mCurrencyIdx = b.getInt("currency_idx");

		Cursor c = FinanceUtility.myManagedQuery(this, 
				FinanceDatabase.URI_CURRENCY, 
				new String[] { "name", "symbol"}, 
				"seq=" + mCurrencyIdx, null, null);
		c.moveToFirst();

		TextView tv = (TextView) findViewById(R.id.tvMsg);
		// The projection puts name at column 0 and symbol at column 1, so the header reads like
		// "label : (symbol) name".
		tv.setText(this.getText(R.string.string_rate_history) + " : " + "(" + c.getString(1) + ") " + c.getString(0));
		
		ImageButton btn = (ImageButton) findViewById(R.id.btnNew);

		LayoutInflater inflater = LayoutInflater.from(this.getBaseContext());
		LinearLayout test = (LinearLayout) inflater.inflate(R.layout.currency_history_view_item, null);
		
		test.setMinimumHeight(50);
	
		// The home currency gets no new-rate button; it stays visible but disabled.
		if (mCurrencyIdx != FinanceUtility.getHomeCurrencyId()) {
			btn.setOnClickListener(new View.OnClickListener () {
	            @Override
	            public void onClick(View v) {
	            	Intent act = new Intent(FinanceCurrencyHistoryView.this, FinanceCurrencyRateEditor.class);
	            	// An _id of -1 asks the editor to create a new entry rather than load an
	            	// existing one.
	            	act.putExtra("_id", (long) -1);			
	            	act.putExtra("currency_idx", mCurrencyIdx);
	  			
		  			Bundle b = FinanceCurrencyHistoryView.this.getIntent().getExtras();
		  	        if (b.containsKey("themeId")) {
		  	        	act.putExtra("themeId", b.getInt("themeId"));
		  	        }	  			
	            	
	  	        	startActivity(act);
	            }
			});
		} else {
			btn.setEnabled(false);
		}
	}
	
	/**
	 * Returns a new list in reverse order without changing the input; for [a, b, c], i=0 takes
	 * index sz-0-1=2, giving [c, b, a]. An empty list yields an empty list.
	 */
	List< HashMap<String, String> > invertList(List< HashMap<String, String> > list) {
		List< HashMap<String, String> > tmpList = new ArrayList<HashMap<String, String>>();
		int sz = list.size();
		for (int i = 0; i < sz; i++) {
			tmpList.add(list.get(sz - i - 1));
		}
		
		return tmpList;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		List< HashMap<String, String> > list = new ArrayList<HashMap<String, String>>();
		
		// Sorted by time ascending here; invertList later flips it so the newest rate is shown on
		// top.
		Cursor c = FinanceUtility.myManagedQuery(this, 
				FinanceDatabase.URI_CURRENCY_HISTORY,
				null, 
				"currency_idx=" + mCurrencyIdx, null, "time asc");
		
		c.moveToFirst();
		
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			HashMap<String, String> map = new HashMap<String, String>();
			
			// Column 0 is stored as the row id that the edit and delete actions send on.
			map.put("_id", c.getLong(0) + "");
			
			long timeVal = c.getLong(c.getColumnIndex("time"));
			String timeStr;
			
			// Either of these two fixed timestamps marks the initial rate row, which is labelled
			// with the initial string instead of a date; showQuickAction and showMenuDialog
			// compare against that label to forbid deleting it.
			if (timeVal == FinanceDatabase.CURRENCY_GUEST_MARK || timeVal == FinanceDatabase.CURRENCY_HOME_MARK) {
				timeStr = this.getText(R.string.string_initial).toString();
			} else {
				timeStr = FinanceUtility.longToDateString(timeVal);
			}
			
			map.put("time",  timeStr);
			double value = c.getDouble(c.getColumnIndex("rate"));
			// Up to four decimals with grouping, so 1234.56789 formats as "1,234.5679".
			DecimalFormat myFormat = new DecimalFormat("###,###,###,##0.####");
			map.put("rate", myFormat.format(value));
			
			// The inverse rate is 1/rate; a zero rate is left as 0 to avoid dividing by zero. For
			// a rate of 1250 the inverse 0.0008 formats as "0.0008".
			if (value != 0) {
				value = (double)(1)/value;
			}
			
			map.put("rate_inv", myFormat.format(value));
			
			// Kept in the row map, though not displayed, so delete can tell whether the removed
			// row held the end mark.
			map.put("end_mark", c.getInt(c.getColumnIndex("end_mark")) + "");

			list.add(map);
		}
		
		ListView lv = (ListView) findViewById(R.id.listView1);
		mAdapter = new SimpleAdapter(this,
				invertList(list),					/*data*/
				R.layout.currency_history_view_item,	/*resource*/
				new String[] {"time", "rate", "rate_inv"},	/*from*/
				new int[] {R.id.tvMsg, R.id.textView2, R.id.textView3}	/*to*/
				);
		
		lv.setAdapter(mAdapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long pos_id) {
				// With the long-click setting on, a short tap opens the editor directly and a long
				// tap shows the actions; with it off, a short tap shows the actions.
				if (FinanceUtility.getLongClickShowMenu())
		        {
	                // Looks up the id through the adapter rather than pos_id, since the map holds
	                // the database _id as a string.
	                long rid = Long.valueOf(((HashMap<String, String>) mAdapter.getItem(position)).get("_id"));
	    			Intent act = new Intent(FinanceCurrencyHistoryView.this, FinanceCurrencyRateEditor.class);
	            	act.putExtra("_id", rid);			
	            	act.putExtra("currency_idx", mCurrencyIdx);
	  			
		  			Bundle b = FinanceCurrencyHistoryView.this.getIntent().getExtras();
		  	        if (b.containsKey("themeId")) {
		  	        	act.putExtra("themeId", b.getInt("themeId"));
		  	        }	  			
	            	
	  	        	startActivity(act);
		        }
				else
				{
					//Do something for short click...
					mItemPos = position;
					showQuickAction(view);
				}
			}
		});
		
		if (FinanceUtility.getLongClickShowMenu())
        {
			// The long-click listener is registered only in that mode; listeners set on earlier
			// onResume calls are replaced by these.
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
	                    View view, final int position, long id) {
					mItemPos = position;
					showQuickAction(view);
					return true;
				}
	
			});
        }
		
	}
	
	/**
	 * Holds the popup currently shown so the edit and delete handlers can dismiss it after acting.
	 */
	QuickActions qa = null;
	
	/**
	 * Builds a popup anchored at the tapped row with an edit action and, unless the row is the
	 * initial one, a delete action; both act on the row at mItemPos.
	 */
	void showQuickAction(View v)
	{
		qa = new QuickActions(v);
		
		ActionItem edit = new ActionItem();
		edit.setTitle(this.getText(R.string.string_edit).toString());
		edit.setIcon(FinanceCurrencyHistoryView.this.getResources().getDrawable(R.drawable.document_edit_sticker));
		edit.setOnClickListener(new View.OnClickListener () {
	            @Override
	            public void onClick(View view) {
	    			long rid = Long.valueOf(((HashMap<String, String>) mAdapter.getItem(mItemPos)).get("_id"));
	    			Intent act = new Intent(FinanceCurrencyHistoryView.this, FinanceCurrencyRateEditor.class);
	            	act.putExtra("_id", rid);			
	            	act.putExtra("currency_idx", mCurrencyIdx);
	  			
		  			Bundle b = FinanceCurrencyHistoryView.this.getIntent().getExtras();
		  	        if (b.containsKey("themeId")) {
		  	        	act.putExtra("themeId", b.getInt("themeId"));
		  	        }	  			
	            	
	  	        	startActivity(act);
	
	  	        	if (qa != null)
	  	        		qa.window.dismiss();
	            }
			});

		ActionItem del = new ActionItem();
		del.setTitle(this.getText(R.string.string_delete).toString());
		del.setIcon(FinanceCurrencyHistoryView.this.getResources().getDrawable(R.drawable.bin_sticker));
		del.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View view) {
	                long rid;
	
	                HashMap<String, String> map = ((HashMap<String, String>) mAdapter.getItem(mItemPos));
	
					rid = Long.valueOf(map.get("_id"));
					
					// Removes the row first so the following max(time) query picks the latest
					// remaining row.
					FinanceCurrencyHistoryView.this.getContentResolver().delete(FinanceDatabase.URI_CURRENCY_HISTORY, "_id=" + rid, null);
					
					// When the deleted row held end_mark=1, every row of this currency is cleared,
					// then the row returned by the max(time) query is marked, so the mark passes
					// to the newest remaining entry.
					if (Integer.valueOf(map.get("end_mark")) == 1) {
	
						ContentValues cv = new ContentValues();
						cv.put("end_mark", 0);
						
						FinanceCurrencyHistoryView.this.getContentResolver().update(FinanceDatabase.URI_CURRENCY_HISTORY, 
								cv,
								"currency_idx=" + mCurrencyIdx, null);
						
	
						Cursor c = FinanceUtility.myManagedQuery(FinanceCurrencyHistoryView.this, 
								FinanceDatabase.URI_CURRENCY_HISTORY,
								new String[] { "_id", "max(time)"},
								"currency_idx=" + mCurrencyIdx, null, null);
						
						c.moveToFirst();
						
						long idx_val = c.getLong(0);
	
						cv = new ContentValues();
						cv.put("end_mark", 1);
						FinanceCurrencyHistoryView.this.getContentResolver().update(FinanceDatabase.URI_CURRENCY_HISTORY, 
									cv, 
									"_id=" + idx_val, null);			
					}
	
					
					// Called directly to requery and rebuild the adapter so the deleted row
					// disappears and positions match the new data.
					onResume();
	
					if (qa != null)
	        		qa.window.dismiss();
			}
		});		
		
		
		String time = ((HashMap<String, String>) mAdapter.getItem(mItemPos)).get("time");

		qa.addActionItem(edit);

		// Delete is offered only when the row's time label differs from the initial label, so the
		// initial rate row can only be edited.
		if (time.compareTo(FinanceCurrencyHistoryView.this.getText(R.string.string_initial).toString()) != 0)
			qa.addActionItem(del);
		
		qa.setAnimationStyle(QuickActions.ANIM_AUTO);
		qa.show(); 
	 
	}
	
	/**
	 * Dialog variant of the same edit and delete actions; the item index which maps 0 to edit and
	 * 1 to delete, and the initial row gets only the edit item.
	 */
	private void showMenuDialog() {

		String[] actionItems = null;
		
		String time = ((HashMap<String, String>) mAdapter.getItem(mItemPos)).get("time");

		if (time.compareTo(this.getText(R.string.string_initial).toString()) == 0)
			actionItems = new String[] {FinanceCurrencyHistoryView.this.getText(R.string.string_edit).toString()};
		else				
		actionItems = new String[] {FinanceCurrencyHistoryView.this.getText(R.string.string_edit).toString(), FinanceCurrencyHistoryView.this.getText(R.string.string_delete).toString()};
		
        new AlertDialog.Builder(this)
        .setTitle(this.getText(R.string.string_select_action))
        .setItems(actionItems, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		long rid;
        		
                HashMap<String, String> map;
        		
        		switch (which) {
        		case 0:

        			rid = Long.valueOf(((HashMap<String, String>) mAdapter.getItem(mItemPos)).get("_id"));
        			Intent act = new Intent(FinanceCurrencyHistoryView.this, FinanceCurrencyRateEditor.class);
                	act.putExtra("_id", rid);			
                	act.putExtra("currency_idx", mCurrencyIdx);
		  			
		  			Bundle b = FinanceCurrencyHistoryView.this.getIntent().getExtras();
		  	        if (b.containsKey("themeId")) {
		  	        	act.putExtra("themeId", b.getInt("themeId"));
		  	        }	  			
                	
		  	        startActivity(act);
	
        			break;
        		case 1:
        			map = ((HashMap<String, String>) mAdapter.getItem(mItemPos));
        			
        			rid = Long.valueOf(map.get("_id"));
        			
        			FinanceCurrencyHistoryView.this.getContentResolver().delete(FinanceDatabase.URI_CURRENCY_HISTORY, "_id=" + rid, null);
        			
        			// Same end-mark handover as the popup's delete: clear all marks for the
        			// currency, then mark the row with the latest time.
        			if (Integer.valueOf(map.get("end_mark")) == 1) {
	
						ContentValues cv = new ContentValues();
						cv.put("end_mark", 0);
						
						FinanceCurrencyHistoryView.this.getContentResolver().update(FinanceDatabase.URI_CURRENCY_HISTORY, 
								cv,
								"currency_idx=" + mCurrencyIdx, null);
						
	
						Cursor c = FinanceUtility.myManagedQuery(FinanceCurrencyHistoryView.this, 
								FinanceDatabase.URI_CURRENCY_HISTORY,
								new String[] { "_id", "max(time)"},
								"currency_idx=" + mCurrencyIdx, null, null);
						
						c.moveToFirst();
						
						long idx_val = c.getLong(0);
	
						cv = new ContentValues();
						cv.put("end_mark", 1);
						FinanceCurrencyHistoryView.this.getContentResolver().update(FinanceDatabase.URI_CURRENCY_HISTORY, 
									cv, 
									"_id=" + idx_val, null);			
					}
        				
					onResume();
        			break;        			
        		}
        	}
        })
        .create().show();	             
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        // The home/up button opens a calculator dialog instead of navigating back.
	        case android.R.id.home: {
				CalculatorDialog cal = new CalculatorDialog(this);
				cal.show();
	        	} break;
	        default:
	            break;
	
	        }
	
	    // Returns true for every item, so no menu selection is passed on to the superclass.
	    return true;
	}
}
